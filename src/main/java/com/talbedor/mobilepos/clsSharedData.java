/*
 * Keeps the last found location text along with the time it was recorded, and warms up the printer
 * connection on a background thread.
 */
package com.talbedor.mobilepos;

import android.content.Context;

public class clsSharedData {
    public static String strLastLocationFound = "";
    public static String strLastLocationFoundDate = "";

    public static void setLocationFoundInfo(String strLocationFound) {
        strLastLocationFound = strLocationFound;
        strLastLocationFoundDate = clsCommon.getCurrentDateFormatted("yyyy-MM-dd HH:mm:ss");
    }

    public static void initSharedData_Thread(Context context) {
        // Runs off the calling thread because it connects over Bluetooth; the returned printer is
        // dropped, but clsPrinterFunctions keeps the chosen connection.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    clsPrinterFunctions.initEscPosPrinterDefault();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }
}
