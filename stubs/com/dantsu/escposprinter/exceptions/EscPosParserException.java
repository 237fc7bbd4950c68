/*
 * Stand-in for the ESC/POS printer library, which no registry serves: written for this app from its
 * callers. Thrown when the formatted text is malformed.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosParserException extends Exception {
    public EscPosParserException(String message) {
        super(message);
    }
}
