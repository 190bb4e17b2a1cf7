/*
 * Prints text on a Bluetooth ESC/POS receipt printer by turning the text into a bitmap and sending
 * it as an image. printText first checks the Bluetooth permissions that apply to the running
 * Android version. It then gets a printer from initEscPosPrinterDefault, which reuses the static
 * printerConnection once a paired device has been picked, draws the text with createTextBitmap and
 * disconnects after printing.
 */
package com.talbedor.mobilepos;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dantsu.escposprinter.EscPosCharsetEncoding;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

public class clsPrinterFunctions {

    /**
     * Request codes passed to requestPermissions, one per permission, so the permission result
     * callback can tell which request it is answering.
     */
    public static final int PERMISSION_BLUETOOTH = 0x1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 0x2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 0x3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 0x4;

    /**
     * Set only while still null, so later calls in this class reuse the first paired device that
     * was picked.
     */
    static BluetoothConnection printerConnection;

    /**
     * Renders a single line of text at size 25 on a 600-pixel-wide white canvas; anything past the
     * right edge is cut off, since drawText does not wrap.
     */
    public static Bitmap createTextBitmap(String text) {

        int textSize = 25;

        // Create a Paint object with the text style and size
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        // Calculate bounds for the text
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int width = 600;
        // Height covers the font's top-to-bottom extent plus 10 pixels: with top -30 and bottom 8
        // it would be 38 + 10 = 48. The text is drawn with its baseline at y = -top, so the
        // tallest glyphs touch row 0 and the extra pixels end up below the text.
        int height = (int) (fontMetrics.bottom - fontMetrics.top) + 10;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // Draw the text onto the bitmap
        canvas.drawText(text, 10, -fontMetrics.top, paint);

        return bitmap;
    }

    /**
     * Any failure while picking, connecting or writing is printed and turned into a null return,
     * so callers must check for null instead of catching.
     */
    public static EscPosPrinter initEscPosPrinterDefault() throws Exception {
        try {
            if (printerConnection == null) {
                printerConnection = BluetoothPrintersConnections.selectFirstPaired();
            }

            printerConnection.connect();

            // Raw command bytes are written straight to the connection before the EscPosPrinter
            // wraps it.
            byte[] setPrinter = new byte[]{0x1B, (byte) 0x37, 7, (byte) 255, 2};
            printerConnection.write(setPrinter);

            // Sets 203 dpi, a 72 mm printable width and 48 characters per line; text is encoded as
            // CP1256, with 22 passed as the printer's code-page number.
            return new EscPosPrinter(printerConnection, 203, 72f, 48, new EscPosCharsetEncoding("CP1256", 22));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A call requests at most one missing permission and then returns without printing, so
     * printing must be tried again once the user grants it.
     */
    public static void printText(Activity activity, String strTextToPrint) {
        EscPosPrinter escPosPrinter = null;
        try {
            // Below Android S the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions are checked;
            // from S on, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are checked instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity.getApplicationContext(), android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity.getApplicationContext(), android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_BLUETOOTH_ADMIN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity.getApplicationContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity.getApplicationContext(), android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_BLUETOOTH_SCAN);
            } else {
                escPosPrinter = initEscPosPrinterDefault();
                // A null printer means the error was already printed, so this returns quietly and
                // shows no dialog.
                if (escPosPrinter == null) {
                    return;
                }

                Bitmap textBitmap = createTextBitmap(strTextToPrint);

                // [C] centres the image, and the 0 asks for no extra paper feed after printing.
                escPosPrinter.printFormattedText("[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(escPosPrinter, textBitmap) + "</img>\n", 0);

                escPosPrinter.disconnectPrinter();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed print still closes the printer connection.
            if (escPosPrinter != null) escPosPrinter.disconnectPrinter();
            UIHelper uiHelper = new UIHelper(activity);
            uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
        }
    }
}
