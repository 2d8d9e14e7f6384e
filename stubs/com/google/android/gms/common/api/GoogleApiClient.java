// A stand-in for Google Play services' GoogleApiClient, written for this app. Connecting needs no
// remote service here: the connected callback is posted to the main looper, and disconnecting
// cancels a pending connect and undoes what the APIs did for this client (location updates).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Never called, as the stand-in is always available. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
            this.context = context;
        }

        /** Every API of the stand-in is there. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // Only the last callbacks given are kept here, unlike Play services, whose builder
            // registers each one.
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private volatile boolean connecting;
    private volatile boolean connected;
    /** What disconnecting undoes. */
    private final List<Runnable> onDisconnect = new ArrayList<>();

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** The callbacks hear of it on the main looper, unless the client disconnects first. */
    public void connect() {
        // A client that is already connected gets onConnected again here, unlike Play services,
        // where connect on a connected or connecting client does nothing.
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connecting) {
                connecting = false;
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        for (Runnable undo : onDisconnect) {
            undo.run();
        }
        onDisconnect.clear();
    }

    public boolean isConnected() {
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
