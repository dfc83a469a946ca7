// Stand-in for the Facebook SDK (com.facebook.android:facebook-core): remembers that it was
// initialised and with which context; there is no Facebook service here.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {}

    @Deprecated
    public static synchronized void sdkInitialize(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            Log.i("FacebookSdk(stand-in)", "initialized for " + applicationContext.getPackageName());
        }
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
