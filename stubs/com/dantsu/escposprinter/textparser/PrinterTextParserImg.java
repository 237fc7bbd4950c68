/*
 * Stand-in for the ESC/POS printer library, which no registry serves: written for this app from its
 * callers. Turns an image into the hexadecimal text of an ESC/POS raster image (GS v 0), one bit a
 * pixel, dark pixels printed, for an <img> tag of the formatted text.
 */
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.dantsu.escposprinter.EscPosPrinterSize;

public class PrinterTextParserImg {
    /** GS v 0 with normal density; then width in bytes and height in dots, low byte first. */
    public static final int HEADER_SIZE = 8;

    public static String drawableToHexadecimalString(EscPosPrinterSize printerSize, Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmapToHexadecimalString(printerSize, bitmap);
    }

    /** The image, scaled down to the paper width where it is wider. */
    public static String bitmapToHexadecimalString(EscPosPrinterSize printerSize, Bitmap bitmap) {
        int maxWidth = Math.round(printerSize.getPrinterWidthMM() * printerSize.getPrinterDpi() / EscPosPrinterSize.INCH_TO_MM);
        if (bitmap.getWidth() > maxWidth) {
            int height = Math.max(1, Math.round((float) bitmap.getHeight() * maxWidth / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesWidth = (width + 7) / 8;
        byte[] raster = new byte[HEADER_SIZE + bytesWidth * height];
        raster[0] = 0x1D;
        raster[1] = 0x76;
        raster[2] = 0x30;
        raster[4] = (byte) bytesWidth;
        raster[5] = (byte) (bytesWidth >> 8);
        raster[6] = (byte) height;
        raster[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    raster[HEADER_SIZE + y * bytesWidth + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        StringBuilder hex = new StringBuilder(raster.length * 2);
        for (byte b : raster) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString().toUpperCase();
    }
}
