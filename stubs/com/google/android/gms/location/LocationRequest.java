// A stand-in for Google Play services' LocationRequest, written for this app: the accuracy and
// timing wanted from location updates.
package com.google.android.gms.location;

public final class LocationRequest {
    static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;
    long intervalMillis;
    long fastestIntervalMillis;

    private LocationRequest() {
    }

    /** create */
    public static LocationRequest b() {
        return new LocationRequest();
    }

    /** setPriority */
    public LocationRequest f(int priority) {
        this.priority = priority;
        return this;
    }

    /** setInterval */
    public LocationRequest d(long millis) {
        intervalMillis = millis;
        return this;
    }

    /** setFastestInterval */
    public LocationRequest e(long millis) {
        fastestIntervalMillis = millis;
        return this;
    }
}
