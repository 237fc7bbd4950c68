/*
 * Stand-in for the ESC/POS printer library, which no registry serves: written for this app from its
 * callers. Thrown when a barcode can't be built from its data.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosBarcodeException extends Exception {
    public EscPosBarcodeException(String message) {
        super(message);
    }
}
