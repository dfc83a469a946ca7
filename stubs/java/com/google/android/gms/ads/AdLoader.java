// Stand-in for the Google Mobile Ads SDK: loads native ads. With a native-ad listener set, a
// load delivers a placeholder NativeAd (headline/body text, no video) on the main thread;
// without one, or for an empty ad unit id, the AdListener gets a failed load.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;
    private final NativeAdOptions nativeAdOptions;
    private int pending;

    private AdLoader(Builder b) {
        this.context = b.context;
        this.adUnitId = b.adUnitId;
        this.nativeAdListener = b.nativeAdListener;
        this.adListener = b.adListener;
        this.nativeAdOptions = b.nativeAdOptions;
    }

    public boolean isLoading() {
        return pending > 0;
    }

    public void loadAd(AdRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        pending++;
        MobileAdsInternal.post(new Runnable() {
            @Override
            public void run() {
                pending--;
                if (!MobileAdsInternal.isValidAdUnitId(adUnitId)) {
                    if (adListener != null) adListener.onAdFailedToLoad(MobileAdsInternal.invalidAdUnitError());
                } else if (nativeAdListener == null) {
                    if (adListener != null) adListener.onAdFailedToLoad(MobileAdsInternal.noFillError());
                } else {
                    // Every load with a non-blank ad unit id succeeds with a placeholder built
                    // here, and the request is ignored, so no-fill or network errors never occur;
                    // the real SDK fetches the ad over the network, where such failures can
                    // happen.
                    nativeAdListener.onNativeAdLoaded(NativeAd.placeholder(context, adUnitId, nativeAdOptions, adListener));
                }
            }
        });
    }

    public static class Builder {
        final Context context;
        final String adUnitId;
        NativeAd.OnNativeAdLoadedListener nativeAdListener;
        AdListener adListener;
        NativeAdOptions nativeAdOptions;

        public Builder(Context context, String adUnitId) {
            if (context == null) {
                throw new IllegalArgumentException("context must not be null");
            }
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.nativeAdOptions = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
