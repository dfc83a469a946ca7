// Stand-in for the Google Mobile Ads SDK mediation API: native ad events from an adapter.
package com.google.android.gms.ads.mediation;

public interface MediationNativeAdCallback extends MediationAdCallback {
}
