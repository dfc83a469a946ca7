// Stand-in for the Google Mobile Ads SDK: the status handed to OnInitializationCompleteListener.
// No mediation adapters exist here, so the adapter map is empty.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
