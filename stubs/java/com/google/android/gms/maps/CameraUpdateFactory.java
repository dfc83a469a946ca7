// Stand-in for the Google Maps SDK: makes CameraUpdates (target and/or zoom changes, bounds).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, GoogleMap map) {
                return new CameraPosition(latLng, zoom, c.tilt, c.bearing);
            }
        });
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, GoogleMap map) {
                return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing);
            }
        });
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, GoogleMap map) {
                return position;
            }
        });
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, GoogleMap map) {
                return new CameraPosition(c.target, zoom, c.tilt, c.bearing);
            }
        });
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, GoogleMap map) {
                return new CameraPosition(c.target, c.zoom + amount, c.tilt, c.bearing);
            }
        });
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1f);
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padded view. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, GoogleMap map) {
                int w = Math.max(1, map.viewportWidth() - 2 * padding);
                int h = Math.max(1, map.viewportHeight() - 2 * padding);
                double[] sw = Projection.normalized(bounds.southwest);
                double[] ne = Projection.normalized(bounds.northeast);
                double dx = ne[0] - sw[0];
                if (dx < 0) dx += 1.0;
                double dy = Math.abs(sw[1] - ne[1]);
                double unit = Projection.worldSizePx(0, map.density());
                double zx = dx <= 0 ? GoogleMap.MAX_ZOOM : Math.log(w / (dx * unit)) / Math.log(2);
                double zy = dy <= 0 ? GoogleMap.MAX_ZOOM : Math.log(h / (dy * unit)) / Math.log(2);
                return new CameraPosition(bounds.getCenter(), (float) Math.min(zx, zy), c.tilt, c.bearing);
            }
        });
    }
}
