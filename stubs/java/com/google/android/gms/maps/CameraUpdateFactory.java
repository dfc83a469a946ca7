// Stand-in for the Google Maps SDK: makes CameraUpdates (target and/or zoom changes, bounds).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Only newLatLng and newLatLngZoom exist in this stub, and unlike the Maps SDK these need no map
 * or MapsInitializer call before use.
 */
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
}
