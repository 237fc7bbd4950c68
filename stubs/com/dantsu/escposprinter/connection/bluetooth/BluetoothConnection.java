/*
 * Stand-in for the ESC/POS printer library, which no registry serves: written for this app from its
 * callers. A Bluetooth printer reached over RFCOMM on the serial port profile.
 */
package com.dantsu.escposprinter.connection.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection extends DeviceConnection {
    public static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @SuppressLint("MissingPermission")
    @Override
    public BluetoothConnection connect() throws EscPosConnectionException {
        if (isConnected()) return this;
        try {
            // Always asks for the serial port profile UUID, whereas the library's connection first
            // tries a UUID the paired device advertises and cancels discovery before connecting.
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            socket.connect();
        } catch (IOException | SecurityException e) {
            socket = null;
            throw new EscPosConnectionException("Unable to connect to bluetooth device: " + e.getMessage());
        }
        return this;
    }

    @Override
    public void send(byte[] bytes) throws EscPosConnectionException {
        if (!isConnected()) throw new EscPosConnectionException("Bluetooth printer is not connected");
        try {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to send data to bluetooth device: " + e.getMessage());
        }
    }
}
