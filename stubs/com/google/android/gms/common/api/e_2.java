// A stand-in for Google Play services' GoogleApiClient (e_2 in this app's code), written for this
// app. Connecting needs no remote service here: the connected callback is posted to the main
// looper, and disconnecting cancels a pending connect and undoes what the APIs did for this
// client (location updates).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class e_2 {

    /** ConnectionCallbacks */
    public interface b_2 {
        /** onConnected */
        void e(Bundle connectionHint);

        /** onConnectionSuspended */
        void b(int cause);
    }

    /** OnConnectionFailedListener: never called, as the stand-in is always available. */
    public interface c_2 {
        void a(ConnectionResult result);
    }

    /** Builder */
    public static class a_2 {
        private final Context context;
        private b_2 callbacks;

        public a_2(Context context) {
            this.context = context;
        }

        /** addApi: every API of the stand-in is there. */
        public a_2 a(Api api) {
            return this;
        }

        /** addConnectionCallbacks */
        public a_2 b(b_2 callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /** addOnConnectionFailedListener */
        public a_2 c(c_2 listener) {
            return this;
        }

        /** build */
        public e_2 d() {
            return new e_2(context, callbacks);
        }
    }

    private final Context context;
    private final b_2 callbacks;
    private volatile boolean connecting;
    private volatile boolean connected;
    /** What disconnecting undoes. */
    private final List<Runnable> onDisconnect = new ArrayList<>();

    private e_2(Context context, b_2 callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** connect: the callbacks hear of it on the main looper, unless the client disconnects first. */
    public void d() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connecting) {
                connecting = false;
                connected = true;
                callbacks.e(null);
            }
        });
    }

    /** disconnect */
    public void e() {
        connecting = false;
        connected = false;
        for (Runnable undo : onDisconnect) {
            undo.run();
        }
        onDisconnect.clear();
    }

    /** isConnected */
    public boolean g() {
        return connected;
    }

    /** For the API stand-ins: the client's context. */
    public Context getContext() {
        return context;
    }

    /** For the API stand-ins: work to undo when the client disconnects. */
    public void addDisconnectAction(Runnable undo) {
        onDisconnect.add(undo);
    }
}
