// Stand-in for the Google Mobile Ads SDK mediation API: the base of a custom-event adapter. The
// SDK creates the class the ad unit's mediation names and calls the load method of the ad's format.
package com.google.android.gms.ads.mediation;

public abstract class Adapter {
    public abstract void loadInterstitialAd(MediationInterstitialAdConfiguration configuration,
            MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback);

    public abstract void loadNativeAd(MediationNativeAdConfiguration configuration,
            MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback);
}
