// A stand-in for Google Play services' LocationRequest, written for this app: the accuracy and
// timing wanted from location updates.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long intervalMillis = 60L * 60L * 1000L;
    private long fastestIntervalMillis = intervalMillis / 6;

    private LocationRequest() {
    }

    /** A request with the default settings. */
    public static LocationRequest b() {
        return new LocationRequest();
    }

    /** Sets the priority (accuracy versus power). */
    public LocationRequest f(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_NO_POWER:
                this.priority = priority;
                return this;
            default:
                throw new IllegalArgumentException("invalid quality: " + priority);
        }
    }

    /** Sets the wanted interval between updates, in milliseconds. */
    public LocationRequest d(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.intervalMillis = millis;
        return this;
    }

    /** Sets the fastest interval at which updates are accepted, in milliseconds. */
    public LocationRequest e(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.fastestIntervalMillis = millis;
        return this;
    }

    int getPriority() {
        return priority;
    }

    long getInterval() {
        return intervalMillis;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + priority + ", interval=" + intervalMillis
                + "ms, fastestInterval=" + fastestIntervalMillis + "ms}";
    }
}
