// A stand-in for Google Play services' LocationRequest, written for this app: the accuracy and
// timing wanted from location updates.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;
    long intervalMillis;
    long fastestIntervalMillis;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        // Fields start at 0 here; Play services' create() defaults to balanced power priority.
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        intervalMillis = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestIntervalMillis = millis;
        return this;
    }
}
