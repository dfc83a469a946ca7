/*
 * Adapts an Ad Manager interstitial to the Google Mobile Ads mediation interface. loadAd reads a
 * JSON server parameter for the ad unit ID and an optional debug switch. It fails the mediation
 * load callback at once when no ID is found; otherwise it requests an interstitial and passes the
 * load result to that callback. On success the loaded ad and the callback returned by onSuccess
 * are kept in fields, and full-screen events are forwarded to that callback. showAd depends on
 * both fields, so it can only show something after a successful load.
 */
package com.bririlor.anymanagermediation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

import org.json.JSONObject;

public class AnyManagerGAMCustomInterstitial implements MediationInterstitialAd {

    private final String TAG = "AnyManagerGAMCustomInterstitial";
    private final MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration;
    /**
     * Set only in the load-success override and cleared in the load-failure override; while it is
     * null, showAd shows nothing and reports nothing.
     */
    private AdManagerInterstitialAd mAdManagerInterstitialAd;
    /**
     * Holds the callback returned by onSuccess. Every full-screen event and the non-Activity
     * branch of showAd report through it, so it stays null until a load has succeeded.
     */
    private MediationInterstitialAdCallback interstitialAdCallback;
    /**
     * Changed only by loadAd. A DBG value of "1" turns it on, any other DBG value turns it off,
     * and an absent DBG key leaves it unchanged. Most log calls check it, but the parse error, the
     * missing-ID error and several full-screen listener errors are logged regardless.
     */
    public boolean debug = false;

    private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
            mediationAdLoadCallback;

    public AnyManagerGAMCustomInterstitial(
            @NonNull MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
            @NonNull
            MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
                    mediationAdLoadCallback) {
        this.mediationInterstitialAdConfiguration = mediationInterstitialAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    /**
     * Treats null, the empty string and the text "null" in any letter case (e.g. "NULL") as no ID;
     * a string of spaces still counts as an ID.
     */
    private static boolean isEmptyAdId(String adID) {
        return adID==null || adID.equalsIgnoreCase("null") || adID.length() == 0;
    }

    public void loadAd() {
        // A missing "parameter" key yields the "" default. The JSON parser rejects that, so adId
        // stays "" and the load fails below with code 1.
        String serverParameter = mediationInterstitialAdConfiguration.getServerParameters().getString("parameter", "");
        String adId = "";

        if (serverParameter != null) {
            try {
                // For {"adID":"unit-a","DBG":"1"} this yields adId "unit-a" and debug true; an
                // object without adID leaves adId as "".
                JSONObject jsonObj = new JSONObject(serverParameter);
                adId = jsonObj.optString("adID", "");

                if (jsonObj.has("DBG")) {
                    String dbgStr = jsonObj.optString("DBG", "");
                    if (dbgStr.equals("1")) debug = true;
                    else debug = false;
                }
            } catch (Throwable t) {
                // A parse error is only logged; the empty-ID check below is what turns it into a
                // load failure.
                Log.e(TAG, "Could not parse malformed JSON: " + serverParameter, t);
            }
        }


        // Failure goes through the mediation callback and loading stops, so no request is sent
        // with an unusable ID.
        if (isEmptyAdId(adId)) {
            Log.e(TAG, "Missing adId.");
            AdError errorMissingAdId = new AdError(1, "Missing adId.", "");
            mediationAdLoadCallback.onFailure(errorMissingAdId);
            return;
        }

        AdManagerAdRequest adManagerAdRequest =
                new AdManagerAdRequest.Builder()
                        .build();

        // Loads with the configuration's context; the result arrives later through one of the two
        // overrides below.
        AdManagerInterstitialAd.load(
                mediationInterstitialAdConfiguration.getContext(),
                adId,
                adManagerAdRequest,
                new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        super.onAdFailedToLoad(error);
                        if(debug) Log.e(TAG, "Ad failed to load with error: " + error);
                        try {
                            // Dropping any earlier ad keeps showAd from showing a stale one after
                            // a failed reload.
                            mAdManagerInterstitialAd = null;
                            mediationAdLoadCallback.onFailure(error);
                        } catch (Throwable t) {
                            if(debug) Log.e(TAG, "onAdFailedToLoad AdMob listener failed", t);
                        }
                    }

                    @Override
                    public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        if(debug) Log.i(TAG, "onAdLoaded");
                        try {
                            // The ad is stored before onSuccess is called, so it stays available
                            // to showAd even if onSuccess throws. The callback that onSuccess
                            // returns is the one the event handlers below report to.
                            mAdManagerInterstitialAd = interstitialAd;
                            interstitialAdCallback = mediationAdLoadCallback.onSuccess(AnyManagerGAMCustomInterstitial.this);
                        } catch (Throwable t) {
                            if(debug) Log.e(TAG, "onAdLoaded AdMob listener failed", t);
                        }
                        // Installed after onSuccess. Each override maps one full-screen event to
                        // the mediation callback (click, close, show failure, impression, open)
                        // and catches any exception that callback throws, so it never reaches the
                        // SDK.
                        mAdManagerInterstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdClicked() {
                                        super.onAdClicked();
                                        if(debug) Log.i(TAG, "onAdClicked");
                                        try {
                                            interstitialAdCallback.reportAdClicked();
                                        } catch (Throwable t) {
                                            if(debug) Log.e(TAG, "onAdClicked AdMob listener failed", t);
                                        }
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        super.onAdDismissedFullScreenContent();
                                        if(debug) Log.i(TAG, "onAdDismissedFullScreenContent");
                                        try {
                                            interstitialAdCallback.onAdClosed();
                                        } catch (Throwable t) {
                                            Log.e(TAG,
                                                    "onAdDismissedFullScreenContent AdMob listener failed", t);
                                        }
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError error) {
                                        super.onAdFailedToShowFullScreenContent(error);
                                        if(debug) Log.i(TAG, "onAdFailedToShow with error: " + error);
                                        try {
                                            interstitialAdCallback.onAdFailedToShow(error);
                                        } catch (Throwable t) {
                                            Log.e(TAG,
                                                    "onAdFailedToShowFullScreenContent AdMob listener failed",
                                                    t);
                                        }
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        super.onAdImpression();
                                        if(debug) Log.i(TAG, "onAdImpression");
                                        try {
                                            interstitialAdCallback.reportAdImpression();
                                        } catch (Throwable t) {
                                            Log.e(TAG, "onAdImpression AdMob listener failed", t);
                                        }
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        super.onAdShowedFullScreenContent();
                                        if(debug) Log.i(TAG, "onAdShowedFullScreenContent");
                                        try {
                                            interstitialAdCallback.onAdOpened();
                                        } catch (Throwable t) {
                                            Log.e(TAG,
                                                    "onAdShowedFullScreenContent AdMob listener failed", t);
                                        }
                                    }
                                });
                    }
                });
    }

    @Override
    public void showAd(@NonNull Context context) {
        // Showing needs an Activity; any other context is reported through the mediation callback
        // as a show failure with code 1, not thrown.
        if (context instanceof Activity) {
            if (mAdManagerInterstitialAd != null) {
                try {
                    // Exceptions from show are caught and logged only in debug mode, so the caller
                    // sees no failure.
                    mAdManagerInterstitialAd.show((Activity) context);
                    if(debug) Log.i(TAG, "Ad will show now");
                } catch (Throwable t) {
                    if(debug) Log.e(TAG, "Could not show Interstitial Ad", t);
                }
            } else {
                // With no loaded ad, nothing is shown and no failure is reported; there is only a
                // debug log.
                if(debug) Log.d(TAG, "The interstitial ad wasn't ready yet.");
            }
        } else {
            interstitialAdCallback.onAdFailedToShow(new AdError(1, "No Activity Context", ""));
        }
    }
}
