// Small replacement for the DantSu ESC/POS member that the app calls
// (EscPosCharsetEncoding(charsetName, escPosCharsetId)), written from clsPrinterFunctions.
package com.dantsu.escposprinter;

/**
 * The Java charset that plain text is encoded with, and the printer's code table number for it
 * (selected with ESC t).
 */
public class EscPosCharsetEncoding {

    final String charsetName;
    final int escPosCharsetId;

    public EscPosCharsetEncoding(String charsetName, int escPosCharsetId) {
        this.charsetName = charsetName;
        this.escPosCharsetId = escPosCharsetId;
    }
}
