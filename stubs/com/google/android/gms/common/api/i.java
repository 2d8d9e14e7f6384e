// A stand-in for Google Play services' ResultCallback (i in this app's code), written for this app.
package com.google.android.gms.common.api;

public interface i<R> {

    /** Receives the result once it is ready, on the main thread. */
    void a(R result);
}
