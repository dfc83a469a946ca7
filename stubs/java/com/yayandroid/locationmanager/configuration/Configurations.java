// Stand-in for yayandroid LocationManager: ready-made configurations.
package com.yayandroid.locationmanager.configuration;

public final class Configurations {
    private Configurations() {}

    /** A one-shot request that asks for permission and GPS with the given messages. */
    public static LocationConfiguration.Builder defaultConfiguration(String rationalMessage, String gpsMessage) {
        return new LocationConfiguration.Builder();
    }
}
