// Small replacement for the DantSu ESC/POS member that the app calls
// (bitmapToHexadecimalString), written from its callers in clsPrinterFunctions and the print code.
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.EscPosPrinterSize;

public class PrinterTextParserImg {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Encodes the bitmap as an ESC/POS raster image (GS v 0, one bit per pixel, dark pixels set)
     * and returns the bytes as upper-case hexadecimal for an &lt;img&gt; element. A bitmap wider
     * than the printer is scaled down to its width first.
     */
    public static String bitmapToHexadecimalString(EscPosPrinterSize printerSize, Bitmap bitmap) {
        int maxWidth = printerSize.getPrinterWidthPx();
        if (bitmap.getWidth() > maxWidth) {
            int height = Math.max(1, Math.round(bitmap.getHeight() * (float) maxWidth / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;

        byte[] raster = new byte[8 + bytesPerRow * height];
        raster[0] = 0x1D;
        raster[1] = 'v';
        raster[2] = '0';
        raster[3] = 0;
        raster[4] = (byte) bytesPerRow;
        raster[5] = (byte) (bytesPerRow >> 8);
        raster[6] = (byte) height;
        raster[7] = (byte) (height >> 8);

        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // Transparent pixels count as paper.
                if (Color.alpha(pixel) >= 128 && luminance < 128)
                    raster[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }

        char[] hex = new char[raster.length * 2];
        for (int i = 0; i < raster.length; i++) {
            hex[2 * i] = HEX[(raster[i] >> 4) & 0x0F];
            hex[2 * i + 1] = HEX[raster[i] & 0x0F];
        }
        return new String(hex);
    }
}
