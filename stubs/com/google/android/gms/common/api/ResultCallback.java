// A stand-in for Google Play services' ResultCallback, written for this app.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    /** Receives the result once it is ready, on the main thread. */
    void onResult(R result);
}
