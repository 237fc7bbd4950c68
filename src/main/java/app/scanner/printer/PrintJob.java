/*
 * Describes one print request: the printer's dpi, width and characters per line from
 * EscPosPrinterSize, the device connection, and the text lines. BasePrintTask prints each line as
 * its own cut receipt.
 */
package app.scanner.printer;

import com.dantsu.escposprinter.EscPosPrinterSize;
import com.dantsu.escposprinter.connection.DeviceConnection;

public class PrintJob extends EscPosPrinterSize {
    public DeviceConnection connection;
    public String[] lines = {};

    public PrintJob(DeviceConnection connection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        super(printerDpi, printerWidthMM, printerNbrCharactersPerLine);
        this.connection = connection;
    }

    /**
     * Copies into an array one longer each time, so building n lines costs O(n²) copying; returns
     * this so calls can be chained.
     */
    public PrintJob addLine(String text) {
        final String[] old = this.lines;
        final String[] newLines = new String[old.length + 1];
        System.arraycopy(old, 0, newLines, 0, old.length);
        newLines[this.lines.length] = text;
        this.lines = newLines;

        return this;
    }

    public DeviceConnection getConnection() {
        return connection;
    }

    public String[] getLines() {
        return lines;
    }

    /**
     * Stores the given array itself, so later changes to it show up in the job.
     */
    public PrintJob setLines(String[] lines) {
        this.lines = lines;
        return this;
    }
}
