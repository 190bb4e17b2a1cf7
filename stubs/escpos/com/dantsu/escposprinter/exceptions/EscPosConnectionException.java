// Small replacement for the DantSu ESC/POS exception thrown when the printer connection fails,
// written from the app's callers (they catch Exception and show getMessage()).
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {

    public EscPosConnectionException(String message) {
        super(message);
    }
}
