/*
 * Stand-in for the ESC/POS printer library, which no registry serves: written for this app from its
 * callers. A link to a printer that takes bytes.
 */
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

public abstract class DeviceConnection {
    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public abstract boolean isConnected();

    /** Sends the bytes to the connected printer. */
    public abstract void send(byte[] bytes) throws EscPosConnectionException;
}
