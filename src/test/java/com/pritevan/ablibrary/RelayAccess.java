/*
 * Reads ABRelay's gattServer field from inside ABRelay's package, so tests in other packages can
 * drive the relay's GATT server.
 */
package com.pritevan.ablibrary;

import android.bluetooth.BluetoothGattServer;

/** Test-side access to the GATT server that ABRelay opened. */
public final class RelayAccess {
    private RelayAccess() {}

    public static BluetoothGattServer gattServer(ABRelay relay) {
        return relay.gattServer;
    }
}
