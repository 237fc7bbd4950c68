/*
 * Stand-in for the ESC/POS printer library, which no registry serves: written for this app from its
 * callers. Turns formatted text into ESC/POS bytes and sends them to the printer: a line starts with
 * its alignment tag [L], [C] or [R] (several tags in a line make columns across the paper), and
 * <img>HEX</img> holds a raster image written by PrinterTextParserImg.
 */
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter extends EscPosPrinterSize {
    private static final byte[] INITIALIZE = {0x1B, 0x40};
    private static final byte[] CUT = {0x1D, 0x56, 0x01};
    private static final Pattern ALIGNMENT = Pattern.compile("\\[([LCR])\\]");

    private final DeviceConnection connection;
    private final EscPosCharsetEncoding encoding;

    public EscPosPrinter(DeviceConnection connection, int printerDpi, float printerWidthMM,
                         int printerNbrCharactersPerLine, EscPosCharsetEncoding encoding)
            throws EscPosConnectionException {
        super(printerDpi, printerWidthMM, printerNbrCharactersPerLine);
        this.connection = connection;
        this.encoding = encoding;
        if (!connection.isConnected()) connection.connect();
    }

    public EscPosPrinter printFormattedTextAndCut(String text, int dotsFeedPaper) throws EscPosConnectionException,
            EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, INITIALIZE);
        put(out, encoding.getCommand());
        // Only [L], [C], [R] and <img> are parsed here; the library's other tags, such as <b>,
        // <u>, <font>, <barcode> and <qrcode>, reach the printer as literal text in this stub,
        // unlike the library, which turns them into printer commands, so EscPosBarcodeException is
        // never thrown.
        for (String line : text.split("\n")) {
            printLine(out, line);
        }
        for (int dots = dotsFeedPaper; dots > 0; dots -= 255) {
            put(out, new byte[] {0x1B, 0x4A, (byte) Math.min(dots, 255)});
        }
        put(out, CUT);
        connection.send(out.toByteArray());
        return this;
    }

    private void printLine(ByteArrayOutputStream out, String line) throws EscPosParserException, EscPosEncodingException {
        StringBuilder[] columns = {new StringBuilder(), new StringBuilder(), new StringBuilder()};
        int segments = 0;
        int column = 0;
        int textColumn = 0;
        int end = 0;
        Matcher tag = ALIGNMENT.matcher(line);
        while (tag.find()) {
            if (tag.start() > end) {
                columns[column].append(line, end, tag.start());
                textColumn = column;
                segments++;
            }
            column = "LCR".indexOf(tag.group(1));
            end = tag.end();
        }
        if (end < line.length() || segments == 0) {
            columns[column].append(line.substring(end));
            textColumn = column;
            segments++;
        }
        if (segments > 1) {
            put(out, new byte[] {0x1B, 0x61, 0});
            printText(out, layColumns(columns[0].toString(), columns[1].toString(), columns[2].toString()));
            return;
        }
        put(out, new byte[] {0x1B, 0x61, (byte) textColumn});
        String content = columns[textColumn].toString();
        int start = 0;
        boolean hasImage = false;
        for (int open = content.indexOf("<img>"); open >= 0; open = content.indexOf("<img>", start)) {
            int close = content.indexOf("</img>", open);
            if (close < 0) throw new EscPosParserException("<img> has no </img>");
            if (!content.substring(start, open).trim().isEmpty()) printText(out, content.substring(start, open));
            put(out, parseImage(content.substring(open + 5, close)));
            start = close + 6;
            hasImage = true;
        }
        if (!hasImage || !content.substring(start).trim().isEmpty()) printText(out, content.substring(start));
    }

    private static void put(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    /** Left text at the start of the line, right text at its end, centred text in the middle. */
    private String layColumns(String left, String centre, String right) {
        int width = Math.max(getPrinterNbrCharactersPerLine(), left.length() + centre.length() + right.length());
        int centreStart = Math.max(left.length(), Math.min((width - centre.length()) / 2,
                width - right.length() - centre.length()));
        StringBuilder row = new StringBuilder(left);
        while (row.length() < centreStart) row.append(' ');
        row.append(centre);
        while (row.length() < width - right.length()) row.append(' ');
        return row.append(right).toString();
    }

    private void printText(ByteArrayOutputStream out, String text) throws EscPosEncodingException {
        try {
            put(out, text.getBytes(encoding.getName()));
        } catch (UnsupportedEncodingException e) {
            throw new EscPosEncodingException("Unsupported encoding: " + encoding.getName());
        }
        out.write('\n');
    }

    private static byte[] parseImage(String hex) throws EscPosParserException {
        if (hex.length() % 2 != 0) throw new EscPosParserException("Image hexadecimal has an odd length");
        byte[] image = new byte[hex.length() / 2];
        for (int i = 0; i < image.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new EscPosParserException("Image is not hexadecimal");
            image[i] = (byte) (high << 4 | low);
        }
        int header = PrinterTextParserImg.HEADER_SIZE;
        if (image.length < header || image[0] != 0x1D || image[1] != 0x76 || image[2] != 0x30
                || image.length != header + ((image[4] & 0xFF) | (image[5] & 0xFF) << 8)
                * ((image[6] & 0xFF) | (image[7] & 0xFF) << 8)) {
            throw new EscPosParserException("Image is not a whole raster image");
        }
        return image;
    }
}
