// A stand-in for Google Play services' GoogleApiAvailability (c.a.a.a.c.c_2 in this app's code),
// written for this app. The stand-in itself is the service, so it is always available.
package c.a.a.a.c;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class c_2 {

    private static final c_2 INSTANCE = new c_2();

    /** The single instance. */
    public static c_2 n() {
        return INSTANCE;
    }

    /** Whether Play services can be used from this context: the stand-in is always there. */
    public int c(Context context) {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        return ConnectionResult.SUCCESS;
    }

    /** A readable name for an availability status. */
    public String b(int status) {
        return ConnectionResult.statusName(status);
    }

    /** Whether the user can fix the status (install, update or enable Play services). */
    public boolean d(int status) {
        switch (status) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                return true;
            default:
                return false;
        }
    }
}
