// Small replacement for the DantSu ESC/POS connection type that EscPosPrinter takes, written
// from the app's callers (clsPrinterFunctions).
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

/**
 * A link to a printer that raw ESC/POS bytes are written to.
 */
public interface DeviceConnection {

    /** Opens the link if it is not open yet, and returns this connection. */
    DeviceConnection connect() throws EscPosConnectionException;

    void write(byte[] bytes) throws EscPosConnectionException;

    void disconnect();
}
