/*
 * Follows the app-open ad across a launch and later returns to the foreground. After the splash
 * hands off to MainActivity, the launch's own ad is closed. Leaving and returning shows none on
 * the same day, while backdating the last shown date by 25 hours lets one show again, also when
 * the screen left is a second activity. closeAds both dismisses the ads and counts them, so each
 * count says how many ads covered the screen.
 */
package jp.belletro.ramendays.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;



import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.SplashActivity;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.settings.AboutAppActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, as a fresh process: ProcessLifecycleOwner is a static that keeps the observers of earlier tests.
@Config(instrumentedPackages = "androidx.lifecycle")
public class AppOpenAdTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** Taps the close button of each full-screen ad over the activity; returns how many there were. */
    private static int closeAds(Activity activity) {
        ArrayList<View> close = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(close, "×", View.FIND_VIEWS_WITH_TEXT);
        for (View button : close) {
            button.performClick();
        }
        return close.size();
    }

    /** The user leaves the app from this screen (its last one) and comes back to it. */
    private static void leaveAndReturn(ActivityController<?> screen) {
        // Pauses and stops the only screen, then idles a second so the process lifecycle's delayed
        // stop event runs and the app counts as in the background before restart and resume bring
        // it back.
        screen.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.restart().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void aDayPasses() {
        // Backdates the last shown date by 25 × 3,600,000 ms, more than a day, through a new
        // manager given the application context.
        new AppOpenAdManager().setLastPresentedDate(new Date(System.currentTimeMillis() - 25 * 3600000L), RuntimeEnvironment.getApplication());
    }

    @Test
    public void appOpenAdShowsWhenTheAppComesBackOverTheScreenLeft() {
        // Content providers start first, before any activity, as at a real process start.
        TestBackend.startProviders();
        RamenDays app = (RamenDays) RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
        // Destroying the splash leaves MainActivity as the app's only screen.
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, closeAds(main.get())); // the launch's own ad

        leaveAndReturn(main);
        assertEquals(0, closeAds(main.get())); // one was shown today
        aDayPasses();
        leaveAndReturn(main);
        assertEquals(1, closeAds(main.get()));

        // Opens the about screen from the options menu. The order (pause main, set up about, stop
        // main) follows an activity switch, so the app never counts as in the background here.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_about));
        ActivityController<AboutAppActivity> about = Robolectric.buildActivity(AboutAppActivity.class, shadowOf(main.get()).getNextStartedActivity());
        main.pause();
        about.setup();
        main.stop();
        aDayPasses();
        leaveAndReturn(about);
        // The ad shows over AboutAppActivity, the screen that was left.
        assertEquals(1, closeAds(about.get()));
        about.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the process is in the background again
    }
}
