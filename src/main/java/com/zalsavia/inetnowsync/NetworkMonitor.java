/*
 * Turns system connectivity changes into broadcasts with action ACTION_NETWORK_AVAILABILITY, whose
 * EXTRA_NO_CONNECTIVITY boolean is true when nothing is connected. register subscribes the
 * caller's receiver to that action and installs a NetworkCallback built from a default
 * NetworkRequest. It also broadcasts the current state at once, so the receiver has a value before
 * any change. The single lazily created instance keeps the ConnectivityManager and callback from
 * register, and unregister uses them.
 */
package com.zalsavia.inetnowsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

/**
 * Monitors network connectivity
 */

public class NetworkMonitor {
    public static final String ACTION_NETWORK_AVAILABILITY = NetworkMonitor.class.getName() + ".NETWORK_AVAILABILITY_ACTION";

    private ConnectivityManager connectivityManager;
    private static NetworkMonitor instance;
    private ConnectivityManager.NetworkCallback networkCallback;

    private NetworkMonitor() {
        // this receiver is created but never kept or registered
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    context.sendBroadcast(createAvailabilityIntent(false));
                } else {
                    context.sendBroadcast(createAvailabilityIntent(true));
                }
            }
        };
    }

    /**
     * Creates the shared instance on first use. Later calls return the same object, which holds
     * the registration state.
     */
    public static NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    private Intent createAvailabilityIntent(boolean available) {
        Intent intent = new Intent(ACTION_NETWORK_AVAILABILITY);
        // The value is inverted to match the system meaning of the key: available true is stored
        // as EXTRA_NO_CONNECTIVITY false.
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !available);
        return intent;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public void register(final Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ACTION_NETWORK_AVAILABILITY));
        connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                context.sendBroadcast(createAvailabilityIntent(true));
            }

            @Override
            public void onLost(Network network) {
                // Losing one network does not mean losing all of them, so the active network is
                // checked again. For example, losing Wi-Fi while mobile data is up still
                // broadcasts available.
                context.sendBroadcast(createAvailabilityIntent(NetworkMonitor.isNetworkConnected(context)));
            }
        };

        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);

        // Sends the initial state right after registering, so the receiver doesn't wait for the
        // first callback.
        if (NetworkMonitor.isNetworkConnected(context)) {
            context.sendBroadcast(createAvailabilityIntent(true));
        } else {
            context.sendBroadcast(createAvailabilityIntent(false));
        }
    }

    public void unregister(final Context context, BroadcastReceiver receiver) {
        // Removes the callback saved by the latest register call, then the caller's receiver.
        connectivityManager.unregisterNetworkCallback(networkCallback);
        context.unregisterReceiver(receiver);
    }
}
