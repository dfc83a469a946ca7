// Stand-in for the Google Maps SDK: makes BitmapDescriptors from resources or bitmaps.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Works before any map exists, unlike the Maps SDK, which throws until initialised.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId, HUE_RED);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image, 0, HUE_RED);
    }
}
