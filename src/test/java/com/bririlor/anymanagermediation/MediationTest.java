/*
 * Tests the custom event by playing the ads SDK's side. Each load gets a callback from sdk(),
 * which appends loaded ads, failure messages and every later ad event to the shared reported list,
 * in order. Loads settle when the main looper is idled. The tests then remove the ad objects, so
 * only event names and messages are left to compare. The server parameter carries the ad unit id
 * and a DBG flag as JSON.
 */
package com.bririlor.anymanagermediation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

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
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The ads SDK's part: it creates the custom event the ad unit names and loads through it. */
@RunWith(RobolectricTestRunner.class)
public class MediationTest {

    /**
     * Shared log of the callbacks' reports; the tests remove ad objects from it and compare what
     * remains.
     */
    private final List<Object> reported = new ArrayList<>();
    /**
     * A fully set up activity, so showAd gets an Activity context and the close button lands in
     * its window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static Bundle parameter(String adId) {
        Bundle serverParameters = new Bundle();
        // Example: parameter("") gives {"adID": "", "DBG": "1"}, the input that yields the
        // "Missing adId." failure.
        serverParameters.putString("parameter", "{\"adID\": \"" + adId + "\", \"DBG\": \"1\"}");
        return serverParameters;
    }

    /** A load callback that notes the ad or the failure, then every event on the ad's callback. */
    private <A, C> MediationAdLoadCallback<A, C> sdk(Class<C> callbackType) {
        return new MediationAdLoadCallback<A, C>() {
            @Override
            public C onSuccess(A ad) {
                reported.add(ad);
                // Each call on the proxy is logged by method name, followed by the first
                // argument's message when there are arguments. Any method called with arguments
                // must take an AdError first, as onAdFailedToShow does here.
                return callbackType.cast(Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType},
                        (proxy, method, args) -> reported.add(method.getName() + (args == null ? "" : " " + ((AdError) args[0]).getMessage()))));
            }

            @Override
            public void onFailure(AdError adError) {
                reported.add(adError.getMessage());
            }
        };
    }

    private MediationInterstitialAd loadInterstitial(String adId) {
        new AnyManagerGAMCustomEvent().loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, parameter(adId)),
                sdk(MediationInterstitialAdCallback.class));
        ShadowLooper.idleMainLooper();
        // Returns the interstitial only when it is the first entry and removes it, so later
        // assertions see just events. A failure leaves its message in reported and gives null.
        return reported.isEmpty() || !(reported.get(0) instanceof MediationInterstitialAd) ? null : (MediationInterstitialAd) reported.remove(0);
    }

    private void closeAd() {
        ArrayList<View> close = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(close, "×", View.FIND_VIEWS_WITH_TEXT);
        // Clicking the "×" view closes the ad, which reports onAdClosed.
        close.get(0).performClick();
    }

    @Test
    public void customEventLoadsAndShowsAnInterstitialAndLoadsANativeAd() {
        loadInterstitial("/6499/example/interstitial").showAd(activity);
        closeAd();
        new AnyManagerGAMCustomEvent().loadNativeAd(new MediationNativeAdConfiguration(activity, parameter("/6499/example/native"), null),
                sdk(MediationNativeAdCallback.class));
        ShadowLooper.idleMainLooper();
        // Index 3 is the native mapper: entries 0 to 2 are the interstitial's three events,
        // because loadInterstitial already removed the interstitial itself.
        UnifiedNativeAdMapper mapper = (UnifiedNativeAdMapper) reported.remove(3);
        // The body is a fixed prefix followed by the ad unit id sent in the parameter.
        assertEquals("広告枠 /6499/example/native", mapper.getBody());
        assertEquals(asList("onAdOpened", "reportAdImpression", "onAdClosed"), reported);

        // an ad unit left empty: both formats answer before any request
        reported.clear();
        // No looper idle follows this load; the idle inside loadInterstitial below settles both
        // loads before the check.
        new AnyManagerGAMCustomEvent().loadNativeAd(new MediationNativeAdConfiguration(activity, parameter(""), null),
                sdk(MediationNativeAdCallback.class));
        // Null, because the first entry is a failure message, not an ad.
        assertEquals(null, loadInterstitial(""));
        assertEquals(asList("Missing adId.", "Missing adId."), reported);
    }

    @Test
    public void interstitialShowsOnlyOverAnActivityAndOnlyOnce() {
        MediationInterstitialAd ad = loadInterstitial("/6499/example/interstitial");
        // The application context is refused and the ad stays showable. The next call shows it,
        // and the third is refused as already shown.
        ad.showAd(activity.getApplicationContext());
        ad.showAd(activity);
        ad.showAd(activity);
        // No onAdClosed is expected, because the shown ad is never closed here.
        assertEquals(asList("onAdFailedToShow No Activity Context", "onAdOpened", "reportAdImpression",
                "onAdFailedToShow The ad has already been shown."), reported);
    }
}
