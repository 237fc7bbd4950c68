/*
 * Stand-in for the ESC/POS printer library, which no registry serves: written for this app from its
 * callers. Thrown when the printer can't be reached or stops taking bytes.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) {
        super(message);
    }
}
