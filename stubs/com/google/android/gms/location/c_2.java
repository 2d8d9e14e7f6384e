// A stand-in for Google Play services' LocationListener (location.c_2 in this app's code), written
// for this app.
package com.google.android.gms.location;

import android.location.Location;

public interface c_2 {

    /** Receives a location fix. */
    void c(Location location);
}
