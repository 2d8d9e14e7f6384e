// A stand-in for Google Play services' GoogleApiClient (e_2 in this app's code), written for this
// app. Connecting needs no remote service here: the connected callback is posted to the main
// looper, and disconnecting undoes what the APIs did for this client (e.g. location updates).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class e_2 {

    /** ConnectionCallbacks. */
    public interface b_2 {
        /** The client is connected. */
        void e(Bundle connectionHint);

        /** The connection was suspended. */
        void b(int cause);
    }

    /** OnConnectionFailedListener. */
    public interface c_2 {
        void a(ConnectionResult result);
    }

    /** Builder. */
    public static class a_2 {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<b_2> callbacks = new ArrayList<>();
        private final List<c_2> failureListeners = new ArrayList<>();

        public a_2(Context context) {
            if (context == null) {
                throw new NullPointerException("context == null");
            }
            this.context = context;
        }

        /** Adds an API the client is for. */
        public a_2 a(Api api) {
            if (api == null) {
                throw new NullPointerException("api == null");
            }
            apis.add(api);
            return this;
        }

        /** Adds connection callbacks. */
        public a_2 b(b_2 listener) {
            if (listener == null) {
                throw new NullPointerException("listener == null");
            }
            callbacks.add(listener);
            return this;
        }

        /** Adds a connection failure listener. */
        public a_2 c(c_2 listener) {
            if (listener == null) {
                throw new NullPointerException("listener == null");
            }
            failureListeners.add(listener);
            return this;
        }

        /** Builds the client. */
        public e_2 d() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new e_2(context, callbacks, failureListeners);
        }
    }

    private final Context context;
    private final List<b_2> callbacks;
    private final List<c_2> failureListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> disconnectActions = new ArrayList<>();

    private boolean connecting;
    private boolean connected;

    private e_2(Context context, List<b_2> callbacks, List<c_2> failureListeners) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
        this.failureListeners = new ArrayList<>(failureListeners);
    }

    /** Connects; the outcome reaches the callbacks or failure listeners on the main looper. */
    public void d() {
        synchronized (this) {
            if (connecting || connected) {
                return;
            }
            connecting = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finishConnect();
            }
        });
    }

    private void finishConnect() {
        int status = c.a.a.a.c.c_2.n().c(context);
        synchronized (this) {
            if (!connecting) {
                // disconnect() came first.
                return;
            }
            connecting = false;
            connected = status == ConnectionResult.SUCCESS;
        }
        if (status == ConnectionResult.SUCCESS) {
            for (b_2 callback : callbacks) {
                callback.e(null);
            }
        } else {
            ConnectionResult result = new ConnectionResult(status);
            for (c_2 listener : failureListeners) {
                listener.a(result);
            }
        }
    }

    /** Disconnects and removes whatever the APIs set up for this client. */
    public void e() {
        List<Runnable> actions;
        synchronized (this) {
            connecting = false;
            connected = false;
            actions = new ArrayList<>(disconnectActions);
            disconnectActions.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }

    /** Whether the client is connected. */
    public synchronized boolean g() {
        return connected;
    }

    /** The context the client was built with (used by the API stand-ins). */
    public Context getContext() {
        return context;
    }

    /** Registers work to undo when this client disconnects (used by the API stand-ins). */
    public synchronized void addDisconnectAction(Runnable action) {
        disconnectActions.add(action);
    }
}
