// Stand-in for the Google Mobile Ads SDK: an app open ad. load() delivers a placeholder ad on
// the main thread (or "invalid request" for an empty ad unit id); show() puts a plain overlay
// with a close button over the activity and reports the full-screen events.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAdsInternal;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final int orientation, final AppOpenAdLoadCallback callback) {
        if (context == null || request == null || callback == null) {
            throw new IllegalArgumentException("context, request and callback must not be null");
        }
        MobileAdsInternal.post(new Runnable() {
            @Override
            public void run() {
                if (!MobileAdsInternal.isValidAdUnitId(adUnitId)) {
                    callback.onAdFailedToLoad(MobileAdsInternal.invalidAdUnitError());
                } else {
                    // The orientation argument is ignored, and any non-blank ad unit id loads,
                    // whatever the request holds; the real SDK passes the orientation on to pick a
                    // fitting ad, and it can fail with no fill or a network error.
                    callback.onAdLoaded(new AppOpenAd(adUnitId));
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
        shown = MobileAdsInternal.showFullScreen(activity, "広告 (App Open)\n" + adUnitId,
                new MobileAdsInternal.CallbackSource() {
                    @Override
                    public FullScreenContentCallback currentCallback() {
                        return fullScreenContentCallback;
                    }
                });
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
