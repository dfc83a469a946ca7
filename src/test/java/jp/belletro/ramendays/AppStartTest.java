/*
 * Checks the launch path: the launcher intent names SplashActivity, the splash starts MainActivity
 * within two seconds of main-looper time, and MainActivity's fragment container first holds the
 * timeline.
 */
package jp.belletro.ramendays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import jp.belletro.ramendays.timeline.TimelineFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherHandsOnToMainWithTheTimelineFirst() {
        RamenDays app = (RamenDays) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Advances the main looper two seconds so work the splash posted in that span runs;
        // getNextStartedActivity then returns the intent it fired.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the splash's own intent, so any extras it carries arrive as
        // at a real start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Fragment first = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(first instanceof TimelineFragment);
    }
}
