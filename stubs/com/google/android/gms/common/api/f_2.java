// A stand-in for Google Play services' PendingResult (f_2 in this app's code), written for this
// app: holds the result of a call and hands it to a callback on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class f_2<R> {

    private final R result;
    private boolean callbackSet;

    public f_2(R result) {
        this.result = result;
    }

    /** Sets the callback that receives the result; it runs on the main looper. */
    public void b(final i<R> callback) {
        synchronized (this) {
            if (callbackSet) {
                throw new IllegalStateException("Result callback already set");
            }
            callbackSet = true;
        }
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(result);
            }
        });
    }
}
