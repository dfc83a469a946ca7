package jp.belletro.ramendays.restaurant;

import android.content.res.Resources;
import android.location.Location;

/**
 * A place that can be shown on a list or a map: a name, an image, an address and a point.
 */
public interface Venue {
    String getName();
    String getImageUri();
    String getAddress(Resources resources);
    Location getLocation();
}
