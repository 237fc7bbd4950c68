/*
 * Stand-in for the ESC/POS printer library, which no registry serves: written for this app from its
 * callers. A Java charset name and the printer's code table number for it (ESC t n).
 */
package com.dantsu.escposprinter;

public class EscPosCharsetEncoding {
    private final String charsetName;
    private final int escPosCharsetId;

    public EscPosCharsetEncoding(String charsetName, int escPosCharsetId) {
        this.charsetName = charsetName;
        this.escPosCharsetId = escPosCharsetId;
    }

    public String getName() {
        return charsetName;
    }

    public byte[] getCommand() {
        return new byte[] {0x1B, 0x74, (byte) escPosCharsetId};
    }
}
