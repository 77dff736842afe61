/* Stand-in for the Geofence that Google's Geofence.Builder builds (stubs/, see README): holds the circle and transition types. */
package com.google.android.gms.location;

/**
 * Keeps the id, circle, expiration and transition types as given, unchecked; toString shows only
 * id, centre and radius, e.g. "Geofence[a 1.0,2.0 r=50.0]".
 */
final class CircularGeofence implements Geofence {
    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;
    private final int transitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius,
            long expirationDuration, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    float getRadius() {
        return radius;
    }

    long getExpirationDuration() {
        return expirationDuration;
    }

    int getTransitionTypes() {
        return transitionTypes;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + "]";
    }
}
