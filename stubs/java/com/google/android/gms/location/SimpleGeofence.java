// Stand-in for Play services location (not part of its API): the Geofence value object.
package com.google.android.gms.location;

final class SimpleGeofence implements Geofence {
    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;
    private final int transitionTypes;
    private final int loiteringDelay;

    SimpleGeofence(String requestId, double latitude, double longitude, float radius,
                   long expirationDuration, int transitionTypes, int loiteringDelay) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionTypes = transitionTypes;
        this.loiteringDelay = loiteringDelay;
    }

    @Override public String getRequestId() { return requestId; }
    @Override public double getLatitude() { return latitude; }
    @Override public double getLongitude() { return longitude; }
    @Override public float getRadius() { return radius; }
    @Override public long getExpirationDuration() { return expirationDuration; }
    @Override public int getTransitionTypes() { return transitionTypes; }
    @Override public int getLoiteringDelay() { return loiteringDelay; }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius
                + " transitions=" + transitionTypes + " expires=" + expirationDuration + "]";
    }
}
