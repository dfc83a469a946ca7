// Stand-in for yayandroid LocationManager: what a location request reports back.
package com.yayandroid.locationmanager.listener;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);

    void onLocationFailed(int type);
}
