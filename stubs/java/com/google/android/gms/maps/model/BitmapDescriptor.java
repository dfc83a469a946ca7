// Stand-in for the Google Maps SDK: a marker image. It holds a bitmap, a drawable resource id
// (decoded when the map draws it) or a hue for the default pin.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private final float hue;
    private Bitmap decoded;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** Stand-in only: the bitmap to draw, or null for the default pin (see getHue()). */
    public Bitmap getBitmap(Context context) {
        if (bitmap != null) {
            return bitmap;
        }
        if (resourceId != 0 && decoded == null && context != null) {
            decoded = BitmapFactory.decodeResource(context.getResources(), resourceId);
        }
        return decoded;
    }

    /** Stand-in only: the hue of a default pin (0..360). */
    public float getHue() {
        return hue;
    }
}
