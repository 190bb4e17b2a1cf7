// Small replacement for the DantSu ESC/POS members that the app calls (connect, write) and the
// disconnect used by EscPosPrinter, written from clsPrinterFunctions.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A Bluetooth serial (RFCOMM) link to one paired printer. It can be connected again after a
 * disconnect.
 */
public class BluetoothConnection implements DeviceConnection {

    /** The Serial Port Profile service that Bluetooth printers offer. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public BluetoothConnection connect() throws EscPosConnectionException {
        if (outputStream != null)
            return this;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            disconnect();
            throw new EscPosConnectionException("Unable to connect to the Bluetooth printer: " + e.getMessage());
        }
        return this;
    }

    @Override
    public void write(byte[] bytes) throws EscPosConnectionException {
        if (outputStream == null)
            throw new EscPosConnectionException("Unable to send data: the Bluetooth printer is not connected.");
        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            // A failed send leaves the connection open; the caller disconnects it.
            throw new EscPosConnectionException("Unable to send data to the Bluetooth printer: " + e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        outputStream = null;
    }
}
