// Stand-in for yayandroid LocationManager: how a location is to be obtained (kept: whether to
// keep tracking, the permission rationale, the GPS message).
package com.yayandroid.locationmanager.configuration;

public class LocationConfiguration {
    private final boolean keepTracking;
    private final String rationaleMessage;
    private final String gpsMessage;

    private LocationConfiguration(Builder builder) {
        this.keepTracking = builder.keepTracking;
        this.rationaleMessage = builder.rationaleMessage;
        this.gpsMessage = builder.gpsMessage;
    }

    public boolean keepTracking() {
        return keepTracking;
    }

    public String rationaleMessage() {
        return rationaleMessage;
    }

    public String gpsMessage() {
        return gpsMessage;
    }

    public static class Builder {
        private boolean keepTracking;
        private String rationaleMessage = "";
        private String gpsMessage = "";

        public Builder keepTracking(boolean keepTracking) {
            this.keepTracking = keepTracking;
            return this;
        }

        Builder messages(String rationaleMessage, String gpsMessage) {
            this.rationaleMessage = rationaleMessage;
            this.gpsMessage = gpsMessage;
            return this;
        }

        public LocationConfiguration build() {
            return new LocationConfiguration(this);
        }
    }
}
