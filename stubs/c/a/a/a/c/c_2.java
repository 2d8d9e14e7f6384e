// A stand-in for Google Play services' GoogleApiAvailability (c.a.a.a.c.c_2 in this app's code),
// written for this app. The stand-in itself is the service, so it is always available.
package c.a.a.a.c;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class c_2 {
    private static final c_2 INSTANCE = new c_2();

    /** getInstance */
    public static c_2 n() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable: the stand-in is always there. */
    public int c(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** getErrorString */
    public String b(int status) {
        return status == ConnectionResult.SUCCESS ? "SUCCESS" : "Play services error " + status;
    }

    /** isUserResolvableError: any failure could be fixed by installing or updating Play services. */
    public boolean d(int status) {
        return status != ConnectionResult.SUCCESS;
    }
}
