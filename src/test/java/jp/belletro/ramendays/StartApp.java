/*
 * Walks the app's first start end to end. The backend starts before the sandboxed app runs and the
 * manifest's content providers are started by hand. The test launches the splash, then
 * MainActivity from the intent the splash fired, and pumps the main looper until a list shows
 * rows. It closes any full-screen ads by their "×" buttons, renders the decor view into a PNG, and
 * prints the visible view tree. The qualifiers fix a Japanese locale and a 411×891 dp screen, and
 * native graphics make draw produce real pixels.
 */
package jp.belletro.ramendays;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): the stand-in backend on a free loopback port, then the app's
 * launcher activity under Robolectric, which stands for the phone. Leaves target/start-screen.png
 * and prints the views of the first screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-rJP-w411dp-h891dp")
public class StartApp {

    @BeforeClass
    public static void startBackend() {
        // Runs before the application starts, so the app reads this backend's address from the
        // system property.
        System.out.println("backend: " + TestBackend.start().getBaseUrl());
    }

    @Test
    public void start() throws Exception {
        RamenDays app = (RamenDays) RuntimeEnvironment.getApplication();
        // Robolectric does not start content providers, so this has to happen before the first
        // activity.
        TestBackend.startProviders();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View root = main.getWindow().getDecorView();
        // Waits up to ten seconds of wall time for rows. Each round idles the looper so server
        // answers posted to it are applied, and the short sleep lets the network threads progress.
        // If no rows arrive, the screenshot is taken anyway.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !hasRows(root)) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Gives work posted after the rows appear one more second of looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the app-open ad (a stand-in placeholder) covers the first screen: close it as a user would
        java.util.ArrayList<View> close = new java.util.ArrayList<>();
        root.findViewsWithText(close, "×", View.FIND_VIEWS_WITH_TEXT);
        // Every match is clicked, so no ad and several ads are handled alike.
        for (View button : close) {
            button.performClick();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Sized from the laid-out decor view; createBitmap throws if the view still has zero width
        // or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output path can be overridden with the screenshot system property.
        String file = System.getProperty("screenshot", "target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + main.getClass().getName() + " -> " + file);
        print(root, "");
    }

    private static boolean hasRows(View view) {
        // More than one child is needed, so a list showing a single child does not end the wait.
        if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 1) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasRows(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id print no id; a TextView with id title and text Hi prints as
        // TextView#title "Hi".
        String id = view.getId() > 0 ? "#" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
