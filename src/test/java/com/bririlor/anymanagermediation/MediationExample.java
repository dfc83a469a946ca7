/*
 * Drives the custom event as the ads SDK would and prints what it reports. For a filled ad unit id
 * and then an empty one, it builds the JSON server parameter, asks for an interstitial and a
 * native ad, and gives each a printing load callback. The main looper is then idled so answers
 * posted to it arrive. A loaded interstitial is shown and closed through its close button, so the
 * proxy callback prints each event the ad reports.
 */
package com.bririlor.anymanagermediation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** README example (not part of the test run): plays the ads SDK's part for the custom event and prints its callbacks. */
@RunWith(RobolectricTestRunner.class)
public class MediationExample {

    /**
     * Builds a load callback for one format that prints the outcome and stores a loaded ad in
     * loaded[0], so the caller can reach it after the looper runs. The ad callback it returns is a
     * dynamic proxy that prints the name of every method the custom event calls on it.
     */
    private static <A, C> MediationAdLoadCallback<A, C> printing(String format, Class<C> callbackType, A[] loaded) {
        return new MediationAdLoadCallback<A, C>() {
            @Override
            public C onSuccess(A ad) {
                // A native ad is printed by its body text instead of the mapper object.
                System.out.println(format + " loaded: " + (ad instanceof UnifiedNativeAdMapper ? ((UnifiedNativeAdMapper) ad).getBody() : ad));
                loaded[0] = ad;
                return callbackType.cast(Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType},
                        (proxy, method, args) -> { System.out.println(format + " " + method.getName()); return null; }));
            }

            @Override
            public void onFailure(AdError adError) {
                System.out.println(format + " failed: " + adError.getMessage());
            }
        };
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The empty id exercises the failure path, as MediationTest does, so only failure lines
        // print for it.
        for (String adId : new String[]{"/6499/example/ad", ""}) {
            Bundle serverParameters = new Bundle();
            // The ad unit id travels as JSON under the key "parameter"; the first pass sends
            // {"adID": "/6499/example/ad"}.
            serverParameters.putString("parameter", "{\"adID\": \"" + adId + "\"}");
            System.out.println("parameter " + serverParameters.getString("parameter"));
            MediationInterstitialAd[] interstitial = new MediationInterstitialAd[1];
            AnyManagerGAMCustomEvent customEvent = new AnyManagerGAMCustomEvent();
            customEvent.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, serverParameters),
                    printing("interstitial", MediationInterstitialAdCallback.class, interstitial));
            customEvent.loadNativeAd(new MediationNativeAdConfiguration(activity, serverParameters, null),
                    printing("native", MediationNativeAdCallback.class, new UnifiedNativeAdMapper[1]));
            // Runs the work posted to the main looper, so the load callbacks have run before
            // interstitial[0] is checked.
            ShadowLooper.idleMainLooper();
            // Set only when onSuccess ran, so a failed load skips showing.
            if (interstitial[0] != null) {
                interstitial[0].showAd(activity);
                ArrayList<View> close = new ArrayList<>();
                // The close button is found by its "×" text; close.get(0) expects one to be on
                // screen after showAd.
                activity.getWindow().getDecorView().findViewsWithText(close, "×", View.FIND_VIEWS_WITH_TEXT);
                close.get(0).performClick();
            }
        }
    }
}
