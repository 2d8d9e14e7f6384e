// A stand-in for Google Play services' GoogleApiAvailability, written for this app. The stand-in
// itself is the service, so it is always available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The stand-in is always there. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public String getErrorString(int status) {
        return status == ConnectionResult.SUCCESS ? "SUCCESS" : "Play services error " + status;
    }

    /** Any failure could be fixed by installing or updating Play services. */
    public boolean isUserResolvableError(int status) {
        // Every failure counts here; Play services counts only some, such as a missing service.
        return status != ConnectionResult.SUCCESS;
    }
}
