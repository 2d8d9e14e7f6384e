// A stand-in for Google Play services' PendingResult (f_2 in this app's code), written for this
// app: holds the result of a call and hands it to a callback on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class f_2<R> {
    private final R result;

    public f_2(R result) {
        this.result = result;
    }

    /** setResultCallback */
    public void b(final i<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(result));
    }
}
