/*
 * Stand-in for the ESC/POS printer library, which no registry serves: written for this app from its
 * callers. The paired Bluetooth devices, as printer connections.
 */
package com.dantsu.escposprinter.connection.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public class BluetoothPrintersConnections {
    /** The paired devices, or null where the device has no Bluetooth adapter. */
    @SuppressLint("MissingPermission")
    public BluetoothConnection[] getList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return null;
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        BluetoothConnection[] connections = new BluetoothConnection[devices.size()];
        int i = 0;
        for (BluetoothDevice device : devices) {
            connections[i++] = new BluetoothConnection(device);
        }
        return connections;
    }

    /** The first paired device, or null where there is none. */
    public static BluetoothConnection selectFirstPaired() {
        BluetoothConnection[] connections = new BluetoothPrintersConnections().getList();
        return connections == null || connections.length == 0 ? null : connections[0];
    }
}
