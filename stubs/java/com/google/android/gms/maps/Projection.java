// Stand-in for the Google Maps SDK: converts between screen pixels and LatLng for one camera
// position, using the Web Mercator projection (256dp world tile at zoom 0, doubling per level)
// with the camera target at the centre of the map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLng target;
    private final float zoom;
    private final int width;
    private final int height;
    private final float density;

    /**
     * Only target and zoom reach this projection, so camera tilt and bearing are never applied,
     * unlike the SDK, whose Projection follows the tilted and rotated camera.
     */
    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    /** Web Mercator position in [0,1] x [0,1] (x east, y south). */
    static double[] normalized(LatLng latLng) {
        double x = (latLng.longitude + 180.0) / 360.0;
        double siny = Math.sin(Math.toRadians(latLng.latitude));
        siny = Math.min(Math.max(siny, -0.9999), 0.9999);
        double y = 0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI);
        return new double[]{x, y};
    }

    static LatLng fromNormalized(double x, double y) {
        double lng = x * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    static double worldSizePx(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double size = worldSizePx(zoom, density);
        double[] c = normalized(target);
        double[] p = normalized(location);
        double dx = p[0] - c[0];
        if (dx > 0.5) dx -= 1.0;
        if (dx < -0.5) dx += 1.0;
        return new Point((int) Math.round(dx * size + width / 2.0),
                (int) Math.round((p[1] - c[1]) * size + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSizePx(zoom, density);
        double[] c = normalized(target);
        double x = c[0] + (point.x - width / 2.0) / size;
        double y = c[1] + (point.y - height / 2.0) / size;
        y = Math.min(Math.max(y, 0.0), 1.0);
        return fromNormalized(x, y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(nearLeft.latitude, nearLeft.longitude),
                new LatLng(farRight.latitude, farRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
