/*
 * Checks that a MainActivity sent to the background and brought back loads the notifications the
 * backend stored while it was away. The single test clears the Store's notifications, starts the
 * screen, pauses and stops it, adds one message notice, restarts the screen and waits for
 * RamenDays to hold exactly that notice.
 */
package jp.belletro.ramendays.notifications;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, as a fresh process: ProcessLifecycleOwner is a static that keeps the observers of earlier tests.
@Config(instrumentedPackages = "androidx.lifecycle")
public class NotificationsOnReturnTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void comingBackToTheAppLoadsWhatCameMeanwhile() {
        TestBackend.startProviders();
        TestBackend.signIn("taro", "taro1234");
        // Cleared so the later wait for exactly one notification can only be met by the notice
        // added while the app is away.
        TestBackend.start().getStore().notifications.clear();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // ProcessLifecycleOwner sends its process-level events with a short delay, so the main
        // looper is idled a full second after start and after stop for those events to arrive.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Created while the screen is stopped, so only the reload on return can bring it in.
        backend.Store.Notification message = TestBackend.start().getStore().notify("u1", "Message", "u2", null);
        message.messageRoomId = "room_u1_u2";
        message.messageId = "m1";
        main.restart().resume();
        TestBackend.waitUntil(() -> RamenDays.getInstance().getNotifications().size() == 1);
        assertEquals("hanakoさんからメッセージが届きました", RamenDays.getInstance().getNotifications().get(0).getNotificationMessage());
        main.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the process is in the background again
    }
}
