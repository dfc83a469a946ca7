package com.bririlor.anymanagermediation;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

/**
 * The custom-event class that the ad unit's mediation names: the ads SDK creates it and hands each
 * interstitial or native load on to the adapter of that format.
 */
public class AnyManagerGAMCustomEvent extends Adapter {

    @Override
    public void loadInterstitialAd(@NonNull MediationInterstitialAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        new AnyManagerGAMCustomInterstitial(configuration, callback).loadAd();
    }

    @Override
    public void loadNativeAd(@NonNull MediationNativeAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback) {
        new AnyManagerGAMCustomNative(configuration, callback).loadAd();
    }
}
