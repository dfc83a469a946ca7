// Stand-in for Play services location: the geofencing client. It does the Play services app's
// part in-process: it keeps the fences it is given (per PendingIntent, at most 100, a request id
// replacing an earlier fence of the same id, ACCESS_FINE_LOCATION required as the library asks;
// a refusal is logged with its status code), removes them by PendingIntent, and reports
// transitions through the app's PendingIntent: the request's initial triggers against the last
// known location when fences are added, and later enter/exit changes for each location given to
// onLocationChanged (stand-in only).
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeofencingClient {
    private static final String TAG = "GeofencingClient(stand-in)";
    private static final int MAX_GEOFENCES = 100;

    private static final class Registered {
        final Geofence fence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        Boolean inside;

        Registered(Geofence fence, PendingIntent pendingIntent, long expiresAt) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.expiresAt = expiresAt;
        }
    }

    /** The fences of the whole process, as the Play services app keeps them per app. */
    private static final List<Registered> REGISTERED = new ArrayList<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "1004: GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION");
            // Without the permission, this stub only logs and returns a Task built the same way as
            // on success. The library fails the Task with an ApiException of status 1004.
            return new Task<>();
        }
        List<Registered> added = new ArrayList<>();
        synchronized (REGISTERED) {
            dropExpired();
            List<String> ids = new ArrayList<>();
            for (Geofence g : request.getGeofences()) ids.add(g.getRequestId());
            int kept = 0;
            for (Registered r : REGISTERED) {
                if (!ids.contains(r.fence.getRequestId())) kept++;
            }
            if (kept + ids.size() > MAX_GEOFENCES) {
                Log.w(TAG, "1001: GEOFENCE_TOO_MANY_GEOFENCES");
                // Too many fences also gives a Task built like the success one here. The library
                // fails it with status 1001.
                return new Task<>();
            }
            removeIds(ids);
            long now = SystemClock.elapsedRealtime();
            for (Geofence g : request.getGeofences()) {
                long expiresAt = g.getExpirationDuration() == Geofence.NEVER_EXPIRE ? Long.MAX_VALUE : now + g.getExpirationDuration();
                Registered r = new Registered(g, pendingIntent, expiresAt);
                REGISTERED.add(r);
                added.add(r);
            }
        }
        Log.i(TAG, "added " + added.size() + " geofences");

        Location last = lastKnownLocation();
        if (last != null) {
            List<Geofence> enter = new ArrayList<>();
            List<Geofence> exit = new ArrayList<>();
            for (Registered r : added) {
                r.inside = isInside(r.fence, last);
                int types = r.fence.getTransitionTypes();
                // INITIAL_TRIGGER_DWELL is never acted on here. The library reports DWELL once a
                // fence's loitering delay has passed.
                if (r.inside && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
                        && (types & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    enter.add(r.fence);
                } else if (!r.inside && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0
                        && (types & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    exit.add(r.fence);
                }
            }
            send(pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, enter, last);
            send(pendingIntent, Geofence.GEOFENCE_TRANSITION_EXIT, exit, last);
        }
        return new Task<>();
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            Iterator<Registered> it = REGISTERED.iterator();
            while (it.hasNext()) {
                if (it.next().pendingIntent.equals(pendingIntent)) it.remove();
            }
        }
        return new Task<>();
    }

    /**
     * Stand-in only: the host's part on a new location fix. Fences whose inside/outside state
     * changed report ENTER or EXIT (when their transition types ask for it) through their
     * PendingIntent.
     */
    public void onLocationChanged(Location location) {
        List<Registered> enter = new ArrayList<>();
        List<Registered> exit = new ArrayList<>();
        synchronized (REGISTERED) {
            dropExpired();
            for (Registered r : REGISTERED) {
                boolean inside = isInside(r.fence, location);
                if (r.inside == null || r.inside != inside) {
                    int types = r.fence.getTransitionTypes();
                    if (inside && (types & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) enter.add(r);
                    if (!inside && r.inside != null && (types & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) exit.add(r);
                }
                r.inside = inside;
            }
        }
        sendGrouped(Geofence.GEOFENCE_TRANSITION_ENTER, enter, location);
        sendGrouped(Geofence.GEOFENCE_TRANSITION_EXIT, exit, location);
    }

    private void sendGrouped(int transition, List<Registered> list, Location location) {
        List<PendingIntent> intents = new ArrayList<>();
        for (Registered r : list) {
            if (!intents.contains(r.pendingIntent)) intents.add(r.pendingIntent);
        }
        for (PendingIntent pi : intents) {
            List<Geofence> fences = new ArrayList<>();
            for (Registered r : list) {
                if (r.pendingIntent.equals(pi)) fences.add(r.fence);
            }
            send(pi, transition, fences, location);
        }
    }

    private void send(PendingIntent pendingIntent, int transition, List<Geofence> fences, Location location) {
        if (fences.isEmpty()) {
            return;
        }
        Intent fillIn = new Intent();
        GeofencingEvent.putInto(fillIn, transition, fences, location);
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "pending intent canceled; dropping its fences", e);
            removeGeofences(pendingIntent);
        }
    }

    private static boolean isInside(Geofence fence, Location location) {
        float[] result = new float[1];
        Location.distanceBetween(fence.getLatitude(), fence.getLongitude(), location.getLatitude(), location.getLongitude(), result);
        return result[0] <= fence.getRadius();
    }

    private Location lastKnownLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private static void removeIds(List<String> ids) {
        Iterator<Registered> it = REGISTERED.iterator();
        while (it.hasNext()) {
            if (ids.contains(it.next().fence.getRequestId())) it.remove();
        }
    }

    private static void dropExpired() {
        long now = SystemClock.elapsedRealtime();
        Iterator<Registered> it = REGISTERED.iterator();
        while (it.hasNext()) {
            if (it.next().expiresAt <= now) it.remove();
        }
    }
}
