/*
 * Stand-in for the ESC/POS printer library, which no registry serves: written for this app from its
 * callers. Thrown when the text encoding can't be used.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosEncodingException extends Exception {
    public EscPosEncodingException(String message) {
        super(message);
    }
}
