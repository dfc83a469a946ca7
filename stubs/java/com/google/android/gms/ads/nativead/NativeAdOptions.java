// Stand-in for the Google Mobile Ads SDK: options of a native ad request (passed on, not acted on).
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
}
