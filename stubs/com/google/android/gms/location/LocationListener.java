// A stand-in for Google Play services' LocationListener, written for this app.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    /** Receives a location fix. */
    void onLocationChanged(Location location);
}
