// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads).
// No ad service can be reached here: MobileAds keeps the initialised/muted state and reports
// initialisation complete on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static final String TAG = "MobileAds(stand-in)";
    private static boolean initialized;
    private static boolean appMuted;
    private static InitializationStatus status;

    private MobileAds() {}

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        synchronized (MobileAds.class) {
            if (!initialized) {
                initialized = true;
                status = new InitializationStatus();
                Log.i(TAG, "initialized for " + context.getPackageName());
            }
        }
        if (listener != null) {
            final InitializationStatus s = status;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationComplete(s);
                }
            });
        }
    }

    /**
     * Only stores the flag, and nothing in these classes reads it; the real SDK uses it to mute
     * the sound of the ads it plays.
     */
    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
