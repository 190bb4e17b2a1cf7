// Small replacement for the DantSu ESC/POS members that the app calls (the constructor,
// printFormattedText with and without a paper feed, disconnectPrinter), written from
// clsPrinterFunctions, SettingsFragment and the print code of the report screens.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns formatted text into ESC/POS commands and sends them to a connected printer. Each line
 * may start with [L], [C] or [R] (alignment) and holds either plain text or one
 * &lt;img&gt;, &lt;barcode&gt; or &lt;qrcode&gt; element.
 */
public class EscPosPrinter extends EscPosPrinterSize {

    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)='([^']*)'");

    private DeviceConnection printer;
    private final EscPosCharsetEncoding charsetEncoding;

    public EscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine, EscPosCharsetEncoding charsetEncoding) throws EscPosConnectionException {
        super(printerDpi, printerWidthMM, printerNbrCharactersPerLine);
        if (printerConnection == null)
            throw new EscPosConnectionException("Unable to connect to the printer: no printer connection.");
        this.printer = printerConnection.connect();
        this.charsetEncoding = charsetEncoding;
    }

    public EscPosPrinter disconnectPrinter() {
        if (printer != null) {
            printer.disconnect();
            printer = null;
        }
        return this;
    }

    /** Prints the text, then feeds 20 mm of paper. */
    public EscPosPrinter printFormattedText(String text) throws EscPosConnectionException {
        return printFormattedText(text, mmToPx(20f));
    }

    /**
     * Prints the text, then feeds the given number of dots of paper, 0 to 255: ESC J takes one
     * byte, so a larger value keeps only its low byte (2000 feeds 208 dots).
     */
    public EscPosPrinter printFormattedText(String text, int dotsFeedPaper) throws EscPosConnectionException {
        if (printer == null)
            throw new EscPosConnectionException("Unable to print: the printer is disconnected.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Charset charset = Charset.forName(charsetEncoding.charsetName);
        write(out, 0x1B, '@', 0x1B, 't', charsetEncoding.escPosCharsetId);

        String[] lines = text.split("\n", -1);
        // A final "\n" ends the last line rather than starting an empty one.
        int lineCount = lines[lines.length - 1].isEmpty() ? lines.length - 1 : lines.length;
        for (int i = 0; i < lineCount; i++) {
            String line = lines[i];
            int align = 0;
            if (line.startsWith("[L]") || line.startsWith("[C]") || line.startsWith("[R]")) {
                align = "LCR".indexOf(line.charAt(1));
                line = line.substring(3);
            }
            write(out, 0x1B, 'a', align);

            if (line.startsWith("<img>") && line.endsWith("</img>")) {
                // The raster image advances the paper by its own height, so no line feed follows.
                byte[] image = hexToBytes(line.substring(5, line.length() - 6));
                out.write(image, 0, image.length);
            } else if (line.startsWith("<barcode") && line.endsWith("</barcode>")) {
                writeBarcode(out, attribute(line, "type", "128"), attribute(line, "height", "10"), content(line));
            } else if (line.startsWith("<qrcode") && line.endsWith("</qrcode>")) {
                writeQrCode(out, attribute(line, "size", "20"), content(line));
            } else {
                byte[] bytes = line.getBytes(charset);
                out.write(bytes, 0, bytes.length);
                write(out, 0x0A);
            }
        }

        if (dotsFeedPaper > 0)
            write(out, 0x1B, 'J', dotsFeedPaper);

        printer.write(out.toByteArray());
        return this;
    }

    /** A CODE128 barcode (code set B) whose height is given in millimetres. */
    private void writeBarcode(ByteArrayOutputStream out, String type, String height, String data) {
        if (!type.equals("128"))
            throw new IllegalArgumentException("Unsupported barcode type: " + type);
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        write(out, 0x1D, 'h', Math.max(1, Math.min(255, mmToPx(Float.parseFloat(height)))));
        write(out, 0x1D, 'k', 73, bytes.length + 2, '{', 'B');
        out.write(bytes, 0, bytes.length);
        write(out, 0x0A);
    }

    /**
     * A model 2 QR code, error correction level M, about size millimetres wide: the module size
     * is the width over 33 modules (version 4, which holds 62 bytes at level M).
     */
    private void writeQrCode(ByteArrayOutputStream out, String size, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        int moduleSize = Math.max(1, Math.min(16, mmToPx(Float.parseFloat(size)) / 33));
        int storeLength = bytes.length + 3;
        write(out, 0x1D, '(', 'k', 4, 0, '1', 'A', '2', 0);
        write(out, 0x1D, '(', 'k', 3, 0, '1', 'C', moduleSize);
        write(out, 0x1D, '(', 'k', 3, 0, '1', 'E', '1');
        write(out, 0x1D, '(', 'k', storeLength & 0xFF, storeLength >> 8, '1', 'P', '0');
        out.write(bytes, 0, bytes.length);
        write(out, 0x1D, '(', 'k', 3, 0, '1', 'Q', '0');
        write(out, 0x0A);
    }

    private static String attribute(String element, String name, String defaultValue) {
        Matcher matcher = ATTRIBUTE.matcher(element.substring(0, element.indexOf('>')));
        while (matcher.find()) {
            if (matcher.group(1).equals(name))
                return matcher.group(2);
        }
        return defaultValue;
    }

    private static String content(String element) {
        return element.substring(element.indexOf('>') + 1, element.lastIndexOf('<'));
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Invalid image data: odd number of hexadecimal digits");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("Invalid image data: not hexadecimal at " + 2 * i);
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes)
            out.write(b);
    }
}
