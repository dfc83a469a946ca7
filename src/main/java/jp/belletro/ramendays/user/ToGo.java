/*
 * Snapshots a restaurant's id, name, address and coordinates into a plain object, and stores the
 * whole list as one Gson JSON string in private shared preferences. getToGoList and saveToGoList
 * read and overwrite that string in full, so callers load the list, change it and save it back.
 */
package jp.belletro.ramendays.user;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;

import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.restaurant.Restaurant;

/**
 * A restaurant on the "行きたい！" (to go) list, which is kept on the device only.
 */
public class ToGo implements Serializable {

    private static final String PREF_NAME = "ToGoList";
    private static final String PREF_KEY_LIST = "list";

    private String restaurantObjectId;
    private String restaurantName;
    private String restaurantAddress;
    /**
     * Boxed, so a restaurant without a location leaves both null, which getLocation checks.
     */
    private Double latitude;
    private Double longitude;

    public ToGo(Restaurant restaurant) {
        restaurantObjectId = restaurant.getObjectId();
        restaurantName = restaurant.getName();
        // The address is resolved once with the app's resources and kept as plain text.
        restaurantAddress = restaurant.getAddress(RamenDays.getInstance().getResources());
        Location location = restaurant.getLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public String getRestaurantObjectId() {
        return restaurantObjectId;
    }

    public String getRestaurantName() {
        return restaurantName;
    }

    public String getRestaurantAddress() {
        return restaurantAddress;
    }

    /** Null when the restaurant has no coordinates. */
    public Location getLocation() {
        if (latitude == null || longitude == null) {
            return null;
        }
        // Each call builds a new Location, with an empty provider name, from the stored numbers.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** The saved list, empty when nothing was saved. */
    public static ArrayList<ToGo> getToGoList(Context context) {
        String json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_KEY_LIST, null);
        if (json != null) {
            // Gson fills the fields by their names, so renaming a field stops lists saved earlier
            // from reading it back.
            ArrayList<ToGo> list = new Gson().fromJson(json, new TypeToken<ArrayList<ToGo>>() {}.getType());
            if (list != null) {
                return list;
            }
        }
        return new ArrayList<>();
    }

    /** Returns whether the list was written. */
    public static boolean saveToGoList(ArrayList<ToGo> list, Context context) {
        // commit writes synchronously and returns whether it succeeded; the whole saved list is
        // replaced.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_KEY_LIST, new Gson().toJson(list)).commit();
    }
}
