// Stand-in for the Google Mobile Ads SDK: a banner size in dp. The adaptive sizes are computed
// here with a plain rule (height about 15% of the width for anchored banners, clamped to 50..90dp;
// for inline banners the width-based height capped at the given maximum).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final AdSize INVALID = new AdSize(0, 0);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getWidthInPixels(Context context) {
        return dpToPx(context, width);
    }

    public int getHeightInPixels(Context context) {
        return dpToPx(context, height);
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        if (width <= 0) {
            return INVALID;
        }
        int h = Math.round(width * 0.15f);
        return new AdSize(width, Math.max(50, Math.min(90, h)));
    }

    public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
        if (width <= 0) {
            return INVALID;
        }
        int h = Math.max(50, Math.round(width * 0.5f));
        if (maxHeight > 0) {
            h = Math.min(h, maxHeight);
        }
        return new AdSize(width, h);
    }

    private static int dpToPx(Context context, int dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dp == FULL_WIDTH) {
            return dm.widthPixels;
        }
        return Math.round(dp * dm.density);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdSize && ((AdSize) o).width == width && ((AdSize) o).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
