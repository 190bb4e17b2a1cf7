// Small replacement for the DantSu ESC/POS member that the app calls (selectFirstPaired),
// written from clsPrinterFunctions.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public class BluetoothPrintersConnections {

    /** Returns a connection to the first paired device, or null when there is none. */
    public static BluetoothConnection selectFirstPaired() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return null;
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null || devices.isEmpty())
            return null;
        return new BluetoothConnection(devices.iterator().next());
    }
}
