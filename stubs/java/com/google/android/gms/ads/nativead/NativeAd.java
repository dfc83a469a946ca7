// Stand-in for the Google Mobile Ads SDK: a native ad. The only ads here are placeholders made
// by AdLoader: plain headline/body/call-to-action text, a grey image, no video. Impressions and
// clicks recorded on it are reported to the loader's AdListener.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;

import java.util.Collections;
import java.util.List;

/**
 * Declares the native ad interface; placeholder is the only source of instances here, each a text
 * ad with one grey image shared as icon, images and main media image.
 */
public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();

        public abstract double getScale();
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract Image getIcon();

    public abstract List<Image> getImages();

    public abstract Double getStarRating();

    public abstract String getStore();

    public abstract String getPrice();

    public abstract MediaContent getMediaContent();

    public abstract Bundle getExtras();

    public abstract void performClick(Bundle clickData);

    public abstract boolean recordImpression(Bundle impressionData);

    public abstract void destroy();

    /** Stand-in only: the placeholder ad that AdLoader delivers. */
    public static NativeAd placeholder(Context context, String adUnitId, NativeAdOptions options, AdListener listener) {
        // Context and options are ignored; each call makes a new ad with its own impression and
        // destroy state.
        return new PlaceholderNativeAd(adUnitId, listener);
    }

    private static final class PlaceholderImage extends Image {
        private final Drawable drawable = new ColorDrawable(Color.LTGRAY);

        @Override
        public Drawable getDrawable() {
            return drawable;
        }

        @Override
        public Uri getUri() {
            return Uri.EMPTY;
        }

        @Override
        public double getScale() {
            return 1.0;
        }
    }

    private static final class PlaceholderNativeAd extends NativeAd {
        private final String adUnitId;
        private final AdListener listener;
        private final Image image = new PlaceholderImage();
        private final Bundle extras = new Bundle();
        private boolean impressionRecorded;
        private boolean destroyed;

        PlaceholderNativeAd(String adUnitId, AdListener listener) {
            this.adUnitId = adUnitId;
            this.listener = listener;
            extras.putString("ad_unit_id", adUnitId);
        }

        @Override public String getHeadline() { return "広告"; }
        @Override public String getBody() { return "広告枠 " + adUnitId; }
        @Override public String getCallToAction() { return "詳細"; }
        @Override public String getAdvertiser() { return "placeholder"; }
        @Override public Image getIcon() { return image; }
        @Override public List<Image> getImages() { return Collections.singletonList(image); }
        @Override public Double getStarRating() { return null; }
        @Override public String getStore() { return null; }
        @Override public String getPrice() { return null; }
        @Override public Bundle getExtras() { return extras; }

        @Override
        public MediaContent getMediaContent() {
            return new MediaContent() {
                @Override public boolean hasVideoContent() { return false; }
                @Override public float getAspectRatio() { return 1.0f; }
                @Override public float getDuration() { return 0f; }
                @Override public Drawable getMainImage() { return image.getDrawable(); }
            };
        }

        @Override
        public void performClick(Bundle clickData) {
            if (!destroyed && listener != null) {
                listener.onAdClicked();
                listener.onAdOpened();
            }
        }

        @Override
        public boolean recordImpression(Bundle impressionData) {
            // Only the first impression before destroy fires onAdImpression and returns true;
            // performClick fires clicked then opened on every call until destroy.
            if (destroyed || impressionRecorded) {
                return false;
            }
            impressionRecorded = true;
            if (listener != null) listener.onAdImpression();
            return true;
        }

        @Override
        public void destroy() {
            destroyed = true;
        }
    }
}
