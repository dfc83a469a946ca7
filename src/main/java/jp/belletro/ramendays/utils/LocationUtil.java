/*
 * Small location helpers. They measure distance between two Locations or two LatLngs, returning a
 * boxed Float so that null can mean a missing input. They also build the location library's
 * default configuration with the app's permission and GPS messages, and turn the library's fail
 * types into messages.
 */
package jp.belletro.ramendays.utils;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.yayandroid.locationmanager.configuration.Configurations;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;
import com.yayandroid.locationmanager.constants.FailType;

import jp.belletro.ramendays.R;

public class LocationUtil {

    /** Distance in metres, or null when either location is missing. */
    public static Float distanceBetween(Location a, Location b) {
        if (a == null || b == null) {
            return null;
        }
        return a.distanceTo(b);
    }

    /** Distance in metres, or null when either point is missing. */
    public static Float distanceBetween(LatLng a, LatLng b) {
        if (a == null || b == null) {
            return null;
        }
        // A one-element array receives only the distance in metres; a longer one would also
        // receive bearings.
        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        return results[0];
    }

    /** Asks for the location permission and for GPS with the app's messages. */
    public static LocationConfiguration defaultLocationConfiguration(Context context) {
        return Configurations.defaultConfiguration(
                context.getString(R.string.location_permission_rationale),
                context.getString(R.string.location_gps_message)).build();
    }

    /**
     * Timeout, permission denied and no network get their own messages; any other fail type gets
     * the general one.
     */
    public static String locationFailedMessage(int failType, Resources res) {
        switch (failType) {
            case FailType.TIMEOUT:
                return res.getString(R.string.location_failed_timeout);
            case FailType.PERMISSION_DENIED:
                return res.getString(R.string.location_failed_permission_denied);
            case FailType.NETWORK_NOT_AVAILABLE:
                return res.getString(R.string.location_failed_network);
            default:
                return res.getString(R.string.location_failed);
        }
    }
}
