// Stand-in for yayandroid LocationManager: one location request. get() reports (on the main
// thread, as the library does) the newest last known location of the Android LocationManager's
// enabled providers through onLocationChanged, PERMISSION_DENIED when neither location
// permission is granted, or TIMEOUT when no provider has a location. It does not ask for the
// permission or wait for a fresh fix.
package com.yayandroid.locationmanager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.yayandroid.locationmanager.configuration.LocationConfiguration;
import com.yayandroid.locationmanager.constants.FailType;
import com.yayandroid.locationmanager.listener.LocationListener;

public class LocationManager {
    public interface Delivery {
        /** False when the receiver can no longer take a result (e.g. a detached fragment). */
        boolean canDeliver();
    }

    private final Context context;
    private final LocationListener listener;
    private final Delivery delivery;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LocationManager(Context context, LocationConfiguration configuration, LocationListener listener, Delivery delivery) {
        this.context = context;
        this.listener = listener;
        this.delivery = delivery;
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public void get() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (delivery != null && !delivery.canDeliver()) {
                    return;
                }
                boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (!fine && !coarse) {
                    listener.onLocationFailed(FailType.PERMISSION_DENIED);
                    return;
                }
                android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (lm == null) {
                    listener.onLocationFailed(FailType.UNKNOWN);
                    return;
                }
                Location best = null;
                try {
                    for (String provider : lm.getProviders(true)) {
                        Location l = lm.getLastKnownLocation(provider);
                        if (l != null && (best == null || l.getTime() > best.getTime())) {
                            best = l;
                        }
                    }
                } catch (SecurityException e) {
                    listener.onLocationFailed(FailType.PERMISSION_DENIED);
                    return;
                }
                if (best != null) {
                    listener.onLocationChanged(best);
                } else {
                    listener.onLocationFailed(FailType.TIMEOUT);
                }
            }
        });
    }
}
