// Stand-in for yayandroid LocationManager: how a location is to be obtained. The stand-in asks
// for no permission and no GPS, so it keeps nothing of it.
package com.yayandroid.locationmanager.configuration;

public class LocationConfiguration {
    private LocationConfiguration() {}

    public static class Builder {
        public LocationConfiguration build() {
            return new LocationConfiguration();
        }
    }
}
