// Stand-in for the Google Mobile Ads SDK mediation API: events an adapter forwards for its ad.
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {
    void reportAdClicked();

    void reportAdImpression();

    void onAdOpened();

    void onAdClosed();
}
