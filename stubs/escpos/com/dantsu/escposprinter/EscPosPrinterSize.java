// Small replacement for the DantSu ESC/POS type that the app passes to
// PrinterTextParserImg.bitmapToHexadecimalString, written from its callers.
package com.dantsu.escposprinter;

/**
 * The printer's resolution and printable width.
 */
public abstract class EscPosPrinterSize {

    private final int printerDpi;
    private final int printerWidthPx;

    protected EscPosPrinterSize(int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.printerDpi = printerDpi;
        this.printerWidthPx = mmToPx(printerWidthMM);
    }

    /** The printable width in dots. */
    public int getPrinterWidthPx() {
        return printerWidthPx;
    }

    /** Converts millimetres to printer dots. */
    public int mmToPx(float mm) {
        return Math.round(mm * printerDpi / 25.4f);
    }
}
