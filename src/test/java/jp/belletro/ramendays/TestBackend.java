package jp.belletro.ramendays;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.StubServer;

import jp.belletro.ramendays.user.User;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the stand-in backend once on a free loopback port and points the app at it. */
public final class TestBackend {
    private static StubServer server;

    private TestBackend() {
    }

    /** Call before the application starts (a static block or @BeforeClass). */
    public static synchronized StubServer start() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Each Robolectric sandbox (class loader) has its own server: point the app at this one.
        System.setProperty("ramendays.api.base", server.getBaseUrl());
        return server;
    }

    /** Runs the main looper (where the app's server answers arrive) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The app's requests to the path that run while the backend holds its answers (within {@link #held}). */
    public static int running(String path) {
        int n = 0;
        for (Call call : ((OkHttpClient) RamenDays.getInstance().retrofit.callFactory()).dispatcher().runningCalls()) {
            n += call.request().url().encodedPath().endsWith(path) ? 1 : 0;
        }
        return n;
    }

    /** Runs the action while the backend can't answer (its handlers share the store's lock). */
    public static void held(Runnable action) {
        synchronized (server.getStore()) {
            action.run();
        }
    }

    /** Runs the action while the backend can't answer, then cuts off the request to the path it started, as a dropped connection does. */
    public static void cutOff(String path, Runnable action) {
        held(() -> {
            action.run();
            waitUntil(() -> running(path) > 0);
            for (Call call : ((OkHttpClient) RamenDays.getInstance().retrofit.callFactory()).dispatcher().runningCalls()) {
                if (call.request().url().encodedPath().endsWith(path)) call.cancel();
            }
        });
    }

    /** Signs up a new user the app's way and waits until the server has answered; returns its id. */
    public static String signUpFreshUser() {
        User.signUp("fresh-" + System.nanoTime(), "pass1234", new User.SignInCallback() {
            public void onSuccess(User user) { }
            public void onFailure(Exception e) { throw new AssertionError(e); }
        });
        waitUntil(() -> User.getCurrentUser() != null);
        return User.getCurrentUser().getObjectId();
    }

    /** Signs in the app's own way (as StartActivity does) and waits until the server has answered. */
    public static void signIn(String name, String password) {
        AtomicReference<Object> done = new AtomicReference<>();
        User.signIn(name, password, new User.SignInCallback() {
            @Override
            public void onSuccess(User user) {
                done.set(user);
            }

            @Override
            public void onFailure(Exception e) {
                done.set(e);
            }
        });
        waitUntil(() -> done.get() != null);
        assertTrue(String.valueOf(done.get()), done.get() instanceof User);
    }

    /** What Android does as the app's process starts, and Robolectric leaves out: the manifest's content providers start. */
    public static void startProviders() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
