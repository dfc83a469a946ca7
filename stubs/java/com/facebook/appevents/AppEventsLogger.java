// Stand-in for the Facebook SDK app events: activateApp records the app activation locally
// (log and a counter); nothing is sent.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    private static int activations;

    private AppEventsLogger() {}

    public static synchronized void activateApp(Application application) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(application);
        }
        activations++;
        Log.i("AppEventsLogger(stand-in)", "activateApp " + application.getPackageName() + " #" + activations);
    }
}
