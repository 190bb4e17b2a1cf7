package com.talbedor.mobilepos;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one private SharedPreferences file, APPLICATION_PREFERENCES. Setters require
 * non-null strings because they trim them.
 */
public class clsPreferences {

    /*
        -----------------------------------------------------------------
        DEBUGGING MODE - SET TO true TO ENABLE
        It does not get values from the preferences
        only used during DEVELOPMENT/DEBUGGING
                DEBUGGING_MODE = true; --> enable
                DEBUGGING_MODE = false; --> disable
        -----------------------------------------------------------------
    */
    public static boolean DEBUGGING_MODE = false;

    // ---------------------------------------------------------------------------------------------
    // clsPreferences Methods
    // ---------------------------------------------------------------------------------------------
    public static String getServerAddress(Context local) {
        // In DEBUGGING_MODE, getters return fixed values and ignore stored preferences. Setters
        // still write.
        if (DEBUGGING_MODE == true) {
            return "192.168.0.128";
        } else {
            return getPrefReader(local).getString("SERVER_ADDRESS", "");
        }
    }

    public static int getServerPort(Context local) {
        if (DEBUGGING_MODE == true) {
            return 44551;
        } else {
            // 80 is returned when no port was ever saved.
            return getPrefReader(local).getInt("SERVER_PORT", 80);
        }
    }

    public static boolean getUseSSL(Context local) {
        if (DEBUGGING_MODE == true)
        {
            return false;
        }
        else
        {
            // USE_SSL counts as on when it was never saved.
            return  getPrefReader(local).getBoolean("USE_SSL", true);
        }
    }

    public static Boolean getIsFirstTimeUse(Context local)
    {
        // Stays true until setIsFirstTimeUse, which only ever writes false.
        return  getPrefReader(local).getBoolean("IS_FIRST_TIME_USE", true);
    }

    public static void setIsFirstTimeUse(Context local)
    {
        SharedPreferences.Editor prefEditor = getPrefEditor(local);
        prefEditor.putBoolean("IS_FIRST_TIME_USE", false);
        // commit() writes synchronously before returning.
        prefEditor.commit();
    }

    public static String getWebServiceClientPrefix(Context local)
    {
        if (DEBUGGING_MODE == true)
        {
            return "";
        }
        else
        {
            // The prefix is trimmed both when saved and when read.
            return getPrefReader(local).getString("WEB_SERVICE_CLIENT_PREFIX", "").trim();
        }
    }


    static SharedPreferences getPrefReader(Context local) {
        return local.getSharedPreferences("APPLICATION_PREFERENCES", Context.MODE_PRIVATE);
    }

    static SharedPreferences.Editor getPrefEditor(Context local) {
        return getPrefReader(local).edit();
    }

    public static void setIsApplicationParametersLoaded(Context local,
                                                        boolean blnIsApplicationParametersLoaded) {
        SharedPreferences.Editor prefEditor = getPrefEditor(local);
        prefEditor.putBoolean("IS_APPLICATION_PARAMETERS_LOADED", blnIsApplicationParametersLoaded);
        prefEditor.commit();
        prefEditor.apply();
    }

    public static boolean getIsApplicationParametersLoaded(Context local) {
        return getPrefReader(local).getBoolean("IS_APPLICATION_PARAMETERS_LOADED", false);
    }

    // For validation, make sure server address and port are set
    public static boolean getIsServerAddressAndPortSet(Context local) {
        // The stored port defaults to 80, not 0. So with nothing saved, this result depends only
        // on whether an address is stored.
        return ((getServerAddress(local).equals("")) == false) && (getServerPort(local) != 0);
    }

    public static void setLastLoginUserName(Context local,
                                            String strLastLoginUserName) {
        SharedPreferences.Editor prefEditor = getPrefEditor(local);
        prefEditor.putString("LAST_LOGIN_USER_NAME", strLastLoginUserName);
        prefEditor.commit();
        prefEditor.apply();
    }

    public static String getLastLoginUserName(Context local) {
        return getPrefReader(local).getString("LAST_LOGIN_USER_NAME", "");
    }

    public static void setServerParameters(Context local,
                                           String strServerAddress,
                                           int intServerPort,
                                           boolean blnUseSSL) {
        SharedPreferences.Editor prefEditor = getPrefEditor(local);
        prefEditor.putString("SERVER_ADDRESS", strServerAddress.trim());
        prefEditor.putInt("SERVER_PORT", intServerPort);
        prefEditor.putBoolean("USE_SSL", blnUseSSL);
        prefEditor.commit();
        prefEditor.apply();
    }

    public static void setWebServiceClientPrefix(Context local,
                                           String strWebServiceClientPrefix) {
        SharedPreferences.Editor prefEditor = getPrefEditor(local);
        prefEditor.putString("WEB_SERVICE_CLIENT_PREFIX", strWebServiceClientPrefix.trim());
        prefEditor.commit();
        prefEditor.apply();
    }

    public static void setSecurityPasswordToken(Context local,
                                                String strSecurityPasswordToken) {
        SharedPreferences.Editor prefEditor = getPrefEditor(local);
        prefEditor.putString("SECURITY_PASSWORD_TOKEN", strSecurityPasswordToken.trim());
        prefEditor.commit();
        prefEditor.apply();
    }

    public static String getSecurityPasswordToken(Context local) {
        return getPrefReader(local).getString("SECURITY_PASSWORD_TOKEN", "");
    }

    public static String getWebServiceNamespace(Context local) {
        // A constant that ignores both Context and stored preferences.
        return "com.talbedor.mobilepos.ws";
    }

    public static void setPrinterMacAddress(Context local,
                                            String strPrinterMACAddress) {
        SharedPreferences.Editor prefEditor = getPrefEditor(local);
        prefEditor.putString("PRINTER_MAC_ADDRESS", strPrinterMACAddress.trim());
        prefEditor.commit();
        prefEditor.apply();
    }

    public static String getPrinterMacAddress(Context local) {
        return getPrefReader(local).getString("PRINTER_MAC_ADDRESS", "");
    }

    public static void setPrinterDeviceName(Context local,
                                            String strPrinterDeviceName) {
        SharedPreferences.Editor prefEditor = getPrefEditor(local);
        prefEditor.putString("PRINTER_DEVICE_NAME", strPrinterDeviceName.trim());
        prefEditor.commit();
        prefEditor.apply();
    }

    public static String getPrinterDeviceName(Context local) {
        return getPrefReader(local).getString("PRINTER_DEVICE_NAME", "");
    }
}
