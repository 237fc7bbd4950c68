/*
 * Stand-in for the ESC/POS printer library, which no registry serves: written for this app from its
 * callers. A USB printer: its printer interface claimed, bytes sent by bulk transfer on its OUT
 * endpoint.
 */
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

public class UsbConnection extends DeviceConnection {
    private static final int TRANSFER_SIZE = 16384;
    private static final int TIMEOUT_MS = 2000;

    private final UsbManager usbManager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public UsbConnection(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public UsbConnection connect() throws EscPosConnectionException {
        if (isConnected()) return this;
        UsbInterface printer = UsbPrintersConnections.findPrinterInterface(device);
        UsbEndpoint out = null;
        for (int i = 0; printer != null && i < printer.getEndpointCount(); i++) {
            UsbEndpoint candidate = printer.getEndpoint(i);
            if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && candidate.getDirection() == UsbConstants.USB_DIR_OUT) {
                out = candidate;
            }
        }
        if (out == null) throw new EscPosConnectionException("USB device has no printer interface");
        UsbDeviceConnection opened = usbManager.openDevice(device);
        if (opened == null) throw new EscPosConnectionException("Unable to open USB device");
        if (!opened.claimInterface(printer, true)) {
            opened.close();
            throw new EscPosConnectionException("Unable to claim the USB printer interface");
        }
        connection = opened;
        endpoint = out;
        return this;
    }

    @Override
    public void send(byte[] bytes) throws EscPosConnectionException {
        if (!isConnected()) throw new EscPosConnectionException("USB printer is not connected");
        for (int offset = 0; offset < bytes.length; offset += TRANSFER_SIZE) {
            int length = Math.min(TRANSFER_SIZE, bytes.length - offset);
            if (connection.bulkTransfer(endpoint, bytes, offset, length, TIMEOUT_MS) < 0) {
                throw new EscPosConnectionException("Unable to send data to USB device");
            }
        }
    }
}
