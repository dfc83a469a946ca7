// Stand-in for Play services location (com.google.android.gms.location): a circular region
// whose entry/exit is reported, built with Geofence.Builder (which checks the settings the way
// the library does).
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    /** Milliseconds the fence lives after it is added, or NEVER_EXPIRE. */
    long getExpirationDuration();

    int getTransitionTypes();

    int getLoiteringDelay();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private long expirationDuration = Long.MIN_VALUE;
        private boolean regionSet;
        private double latitude;
        private double longitude;
        private float radius;
        /**
         * No setter changes loiteringDelay in this stub, unlike the library's Builder, which has
         * setLoiteringDelay. It stays -1, so build throws for any transition types that include
         * GEOFENCE_TRANSITION_DWELL.
         */
        private int loiteringDelay = -1;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            if (latitude < -90.0 || latitude > 90.0) {
                throw new IllegalArgumentException("invalid latitude: " + latitude);
            }
            if (longitude < -180.0 || longitude > 180.0) {
                throw new IllegalArgumentException("invalid longitude: " + longitude);
            }
            if (!(radius > 0f)) {
                throw new IllegalArgumentException("invalid radius: " + radius);
            }
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.regionSet = true;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis < 0 ? NEVER_EXPIRE : durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if ((transitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && loiteringDelay < 0) {
                throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELL.");
            }
            if (expirationDuration == Long.MIN_VALUE) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            return new SimpleGeofence(requestId, latitude, longitude, radius, expirationDuration,
                    transitionTypes, Math.max(0, loiteringDelay));
        }
    }
}
