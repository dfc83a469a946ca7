// Stand-in for yayandroid LocationManager: the step a location request is at
// (the int passed to LocationListener.onProcessTypeChanged).
package com.yayandroid.locationmanager.constants;

public final class ProcessType {
    public static final int GETTING_LOCATION_FROM_GPS_PROVIDER = 3;
    public static final int GETTING_LOCATION_FROM_NETWORK_PROVIDER = 4;
    public static final int GETTING_LOCATION_FROM_CUSTOM_PROVIDER = 5;

    private ProcessType() {}
}
