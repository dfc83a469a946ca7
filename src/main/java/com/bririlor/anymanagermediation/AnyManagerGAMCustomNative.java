/*
 * Adapts an Ad Manager native ad to the Google Mobile Ads mediation interface. loadAd reads a JSON
 * server parameter for the ad unit ID and an optional DBG switch, and fails at once when no ID is
 * present. Otherwise it builds an AdLoader that uses the mediation configuration's native options.
 * A loaded ad without video is wrapped in AnyManagerUnifiedNativeAdMapper and handed to onSuccess,
 * and the callback onSuccess returns receives the ad listener's click, impression, open and close
 * events. A video ad is destroyed and reported as a load failure instead.
 */
package com.bririlor.anymanagermediation;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import org.json.JSONObject;

public class AnyManagerGAMCustomNative {

    private final String TAG = "AnyManagerGAMCustomNative";
    private final MediationNativeAdConfiguration mediationNativeAdConfiguration;
    /**
     * Holds the accepted non-video ad; it is set only in the native-ad load listener.
     */
    private NativeAd mNativeAd;
    private AnyManagerUnifiedNativeAdMapper mapper;
    /**
     * Null until onSuccess returns. The AdListener event overrides report to it and catch any
     * exception it throws.
     */
    private MediationNativeAdCallback mediationNativeAdCallback;
    /**
     * A DBG value of "1" sets it, any other DBG value clears it, and an absent key keeps it. Only
     * the parse and missing-ID errors are logged without checking it.
     */
    public boolean debug = false;

    private final MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> mediationAdLoadCallback;

    public AnyManagerGAMCustomNative(
            @NonNull MediationNativeAdConfiguration mediationNativeAdConfiguration,
            @NonNull MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
                    mediationAdLoadCallback) {
        this.mediationNativeAdConfiguration = mediationNativeAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    /**
     * Null, "", and "null" in any letter case count as no ID; whitespace does not.
     */
    private static boolean isEmptyAdId(String adID) {
        return adID==null || adID.equalsIgnoreCase("null") || adID.length() == 0;
    }

    public void loadAd() {
        // A missing key gives "", which fails JSON parsing, so adId stays "" and the load is
        // failed below with code 1.
        String serverParameter = mediationNativeAdConfiguration.getServerParameters().getString("parameter", "");
        String adId = "";

        if (serverParameter != null) {
            try {
                // For {"adID":"unit-a"} this gives adId "unit-a" and leaves debug as it was.
                JSONObject jsonObj = new JSONObject(serverParameter);
                adId = jsonObj.optString("adID", "");

                if (jsonObj.has("DBG")) {
                    String dbgStr = jsonObj.optString("DBG", "");
                    if (dbgStr.equals("1")) debug = true;
                    else debug = false;
                }
            } catch (Throwable t) {
                Log.e(TAG, "Could not parse malformed JSON: " + serverParameter, t);
            }
        }

        // Reports failure with code 1 and returns before any AdLoader is built.
        if (isEmptyAdId(adId)) {
            Log.e(TAG, "Missing adId.");
            AdError errorMissingAdId = new AdError(1, "Missing adId.", "");
            mediationAdLoadCallback.onFailure(errorMissingAdId);
            return;
        }

        AdLoader.Builder builder = new AdLoader.Builder(mediationNativeAdConfiguration.getContext(),
                adId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                        try {
                            if (debug) Log.d(TAG, "AdManager NativeAd was loaded.");
                            // Video native ads are rejected: the ad is destroyed before the
                            // failure is reported, and the load ends with code 1. An ad whose
                            // media content is null passes this check.
                            if (unifiedNativeAd.getMediaContent() != null && unifiedNativeAd.getMediaContent().hasVideoContent()) {
                                AdError error = new AdError(1, "Can not play Video Native Ads", "");
                                unifiedNativeAd.destroy();
                                mediationAdLoadCallback.onFailure(error);
                                if (debug) Log.e(TAG, "AdManager NativeAd failed to load with error: " + error);
                            } else {
                                // The mapper wraps the stored ad, and the callback returned for it
                                // becomes the target of the AdListener events below.
                                mNativeAd = unifiedNativeAd;
                                mapper = new AnyManagerUnifiedNativeAdMapper(mNativeAd);
                                mediationNativeAdCallback = mediationAdLoadCallback.onSuccess(mapper);
                            }
                        } catch (Throwable t) {
                            // Exceptions from onFailure or onSuccess are caught here and logged
                            // only in debug mode.
                            if (debug) Log.e(TAG, "onAdLoaded AdMob listener failed", t);
                        }
                    }
                });

        NativeAdOptions adOptions =
                mediationNativeAdConfiguration.getNativeAdOptions();
        // Load failures arrive here, not in the native-ad listener. The other overrides forward ad
        // events to mediationNativeAdCallback, which is set only after a non-video ad is accepted.
        // The built loader is used for one plain request and is not kept.
        builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        if (debug) Log.e(TAG, "AdManager NativeAd failed to load with error: " + error);
                        try {
                            mediationAdLoadCallback.onFailure(error);
                        } catch (Throwable t) {
                            if (debug) Log.e(TAG, "onAdFailedToLoad AdMob listener failed", t);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        try {
                            mediationNativeAdCallback.reportAdClicked();
                        } catch (Throwable t) {
                            if (debug) Log.e(TAG, "onAdClicked AdMob listener failed", t);
                        }
                        if (debug) Log.i(TAG, "onAdClicked");
                    }

                    @Override
                    public void onAdImpression() {
                        try {
                            mediationNativeAdCallback.reportAdImpression();
                        } catch (Throwable t) {
                            if (debug) Log.e(TAG, "onAdImpression AdMob listener failed", t);
                        }
                        if (debug) Log.i(TAG, "onAdImpression");
                    }

                    @Override
                    public void onAdOpened() {
                        try {
                            mediationNativeAdCallback.onAdOpened();
                        } catch (Throwable t) {
                            if (debug) Log.e(TAG, "onAdOpened AdMob listener failed", t);
                        }
                        if (debug) Log.i(TAG, "onAdOpened");
                    }

                    @Override
                    public void onAdClosed() {
                        try {
                            mediationNativeAdCallback.onAdClosed();
                        } catch (Throwable t) {
                            if (debug) Log.e(TAG, "onAdClosed AdMob listener failed", t);
                        }

                        if (debug) Log.i(TAG, "onAdClosed");
                    }
                })
                .withNativeAdOptions(adOptions)
                .build()
                .loadAd(
                        new AdManagerAdRequest.Builder()
                                .build());
    }
}
