// Stand-in for the Google Mobile Ads SDK: an Ad Manager interstitial. load() delivers a
// placeholder ad on the main thread (or "invalid request" for an empty ad unit id); show() puts
// a plain overlay with a close button over the activity and reports the full-screen events.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAdsInternal;

public class AdManagerInterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private AdManagerInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdManagerAdRequest request,
                            final AdManagerInterstitialAdLoadCallback callback) {
        if (context == null || request == null || callback == null) {
            throw new IllegalArgumentException("context, request and callback must not be null");
        }
        MobileAdsInternal.post(new Runnable() {
            @Override
            public void run() {
                if (!MobileAdsInternal.isValidAdUnitId(adUnitId)) {
                    callback.onAdFailedToLoad(MobileAdsInternal.invalidAdUnitError());
                } else {
                    // Any non-blank ad unit id gives a loaded ad at once, and the request is
                    // ignored; the real SDK asks the ad server and can report no fill or a network
                    // error instead.
                    callback.onAdLoaded(new AdManagerInterstitialAd(adUnitId));
                }
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        if (shown) {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(
                        new AdError(1, "The ad has already been shown.", MobileAdsInternal.DOMAIN));
            }
            return;
        }
        shown = MobileAdsInternal.showFullScreen(activity, "広告 (Interstitial)\n" + adUnitId,
                new MobileAdsInternal.CallbackSource() {
                    @Override
                    public FullScreenContentCallback currentCallback() {
                        return fullScreenContentCallback;
                    }
                });
    }
}
