// Stand-in for Play services location: reads a geofence transition out of the intent that
// the GeofencingClient stand-in sends through the app's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stand_in.ERROR_CODE";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.TRANSITION";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.stand_in.LOCATION";
    static final String EXTRA_IDS = "com.google.android.gms.location.stand_in.IDS";
    static final String EXTRA_LATS = "com.google.android.gms.location.stand_in.LATS";
    static final String EXTRA_LNGS = "com.google.android.gms.location.stand_in.LNGS";
    static final String EXTRA_RADII = "com.google.android.gms.location.stand_in.RADII";
    static final String EXTRA_TYPES = "com.google.android.gms.location.stand_in.TYPES";
    static final String EXTRA_EXPIRATIONS = "com.google.android.gms.location.stand_in.EXPIRATIONS";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences, Location location) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = geofences;
        this.triggeringLocation = location;
    }

    /**
     * Null only for a null intent; an intent without these extras gives transition -1, hasError
     * false and null geofences.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int error = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<Geofence> fences = null;
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        if (ids != null) {
            double[] lats = intent.getDoubleArrayExtra(EXTRA_LATS);
            double[] lngs = intent.getDoubleArrayExtra(EXTRA_LNGS);
            float[] radii = intent.getFloatArrayExtra(EXTRA_RADII);
            int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
            long[] expirations = intent.getLongArrayExtra(EXTRA_EXPIRATIONS);
            fences = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                fences.add(new SimpleGeofence(ids[i], lats[i], lngs[i], radii[i], expirations[i], types[i], 0));
            }
        }
        Location location = intent.getParcelableExtra(EXTRA_LOCATION);
        return new GeofencingEvent(error, transition, fences, location);
    }

    /**
     * Writes no error code, so the event read back reports no error; the location extra is left
     * out when it is null.
     */
    static void putInto(Intent intent, int transition, List<Geofence> fences, Location location) {
        int n = fences.size();
        String[] ids = new String[n];
        double[] lats = new double[n];
        double[] lngs = new double[n];
        float[] radii = new float[n];
        int[] types = new int[n];
        long[] expirations = new long[n];
        for (int i = 0; i < n; i++) {
            Geofence g = fences.get(i);
            ids[i] = g.getRequestId();
            lats[i] = g.getLatitude();
            lngs[i] = g.getLongitude();
            radii[i] = g.getRadius();
            types[i] = g.getTransitionTypes();
            expirations[i] = g.getExpirationDuration();
        }
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putExtra(EXTRA_IDS, ids);
        intent.putExtra(EXTRA_LATS, lats);
        intent.putExtra(EXTRA_LNGS, lngs);
        intent.putExtra(EXTRA_RADII, radii);
        intent.putExtra(EXTRA_TYPES, types);
        intent.putExtra(EXTRA_EXPIRATIONS, expirations);
        if (location != null) {
            intent.putExtra(EXTRA_LOCATION, location);
        }
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
