/*
 * Represents "no fix" with a Location whose provider is the string "NULL" and whose times are set
 * to now. It also measures a fix's age on the monotonic boot clock, which wall-clock changes don't
 * affect.
 */
package com.zalsavia.inetnowsync;

import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

/**
 * Helper functions for location objects
 */
class LocationUtils {
    static Location createNullLocation() {
        Location nullLocation = new Location("NULL");
        nullLocation.setTime(System.currentTimeMillis());
        nullLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        return nullLocation;
    }

    /**
     * Returns the age of the fix in milliseconds, or 0 for a null location. For example, now at
     * 5,000,000,000 ns and a fix at 2,000,000,000 ns gives 3000.
     */
    static long getElapsedRealtimeMillis(Location location) {
        long elapsedRealtimeMillis = 0;

        if(location == null) {
            return elapsedRealtimeMillis;
        }

        elapsedRealtimeMillis = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos());
        return elapsedRealtimeMillis;
    }

    static boolean isNullLocation(Location location) {
        // A missing object and one built by createNullLocation are both treated as having no fix.
        if (location == null || TextUtils.equals(location.getProvider(), "NULL")) {
            return true;
        }
        return false;
    }

}
