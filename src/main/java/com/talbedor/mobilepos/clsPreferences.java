/*
 * Keeps application settings in the private SharedPreferences file APPLICATION_PREFERENCES,
 * covering server connection, setup state, login and printer values. Each getter returns a default
 * when its key was never saved. While DEBUGGING_MODE is true, the server address, port, SSL and
 * client-prefix getters return fixed values and ignore what is stored. Each setter gets a fresh
 * editor from getPrefEditor, puts its values and commits synchronously, so the change can be read
 * back at once.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.content.SharedPreferences;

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
    public static String getServerAddress(Context context) {
        // With debugging off, an unsaved address returns empty text, which
        // getIsServerAddressAndPortSet treats as not configured.
        if (DEBUGGING_MODE == true) {
            return "192.168.0.128";
        } else {
            return getPrefReader(context).getString("SERVER_ADDRESS", "");
        }
    }

    public static int getServerPort(Context context) {
        if (DEBUGGING_MODE == true) {
            return 44551;
        } else {
            // Port 80 is returned when no port was ever saved.
            return getPrefReader(context).getInt("SERVER_PORT", 80);
        }
    }

    public static boolean getUseSSL(Context context) {
        if (DEBUGGING_MODE == true)
        {
            return false;
        }
        else
        {
            // SSL counts as on when no value was ever saved.
            return  getPrefReader(context).getBoolean("USE_SSL", true);
        }
    }

    public static Boolean getIsFirstTimeUse(Context context)
    {
        // Stays true until setIsFirstTimeUse runs; nothing in this class sets it back to true.
        return  getPrefReader(context).getBoolean("IS_FIRST_TIME_USE", true);
    }

    public static void setIsFirstTimeUse(Context context)
    {
        SharedPreferences.Editor prefEditor = getPrefEditor(context);
        prefEditor.putBoolean("IS_FIRST_TIME_USE", false);
        // commit writes to disk before returning; its success result is not checked.
        prefEditor.commit();
    }

    public static String getWebServiceClientPrefix(Context context)
    {
        if (DEBUGGING_MODE == true)
        {
            return "";
        }
        else
        {
            // The value is trimmed on read as well as on write, so surrounding spaces never reach
            // the caller.
            return getPrefReader(context).getString("WEB_SERVICE_CLIENT_PREFIX", "").trim();
        }
    }


    static SharedPreferences getPrefReader(Context context) {
        // Every call names the same file, so all methods share one set of keys. MODE_PRIVATE
        // limits access to this application.
        return context.getSharedPreferences("APPLICATION_PREFERENCES", Context.MODE_PRIVATE);
    }

    static SharedPreferences.Editor getPrefEditor(Context context) {
        // Each call returns a new editor; its changes take effect only when committed or applied.
        return getPrefReader(context).edit();
    }

    public static void setIsApplicationParametersLoaded(Context context,
                                                        boolean blnIsApplicationParametersLoaded) {
        SharedPreferences.Editor prefEditor = getPrefEditor(context);
        prefEditor.putBoolean("IS_APPLICATION_PARAMETERS_LOADED", blnIsApplicationParametersLoaded);
        prefEditor.commit();
        prefEditor.apply();
    }

    public static boolean getIsApplicationParametersLoaded(Context context) {
        return getPrefReader(context).getBoolean("IS_APPLICATION_PARAMETERS_LOADED", false);
    }

    // For validation, make sure server address and port are set
    public static boolean getIsServerAddressAndPortSet(Context context) {
        // With debugging off and nothing saved, the address is empty text and this is false. The
        // port defaults to 80, so the port test fails only when 0 was saved explicitly.
        return ((getServerAddress(context).equals("")) == false) && (getServerPort(context) != 0);
    }

    public static void setLastLoginUserName(Context context,
                                            String strLastLoginUserName) {
        SharedPreferences.Editor prefEditor = getPrefEditor(context);
        prefEditor.putString("LAST_LOGIN_USER_NAME", strLastLoginUserName);
        prefEditor.commit();
        prefEditor.apply();
    }

    public static String getLastLoginUserName(Context context) {
        return getPrefReader(context).getString("LAST_LOGIN_USER_NAME", "");
    }

    public static void setServerParameters(Context context,
                                           String strServerAddress,
                                           int intServerPort,
                                           boolean blnUseSSL) {
        SharedPreferences.Editor prefEditor = getPrefEditor(context);
        // A null address throws NullPointerException before anything is stored. The address, port
        // and SSL flag are committed together.
        prefEditor.putString("SERVER_ADDRESS", strServerAddress.trim());
        prefEditor.putInt("SERVER_PORT", intServerPort);
        prefEditor.putBoolean("USE_SSL", blnUseSSL);
        prefEditor.commit();
        prefEditor.apply();
    }

    public static void setWebServiceClientPrefix(Context context,
                                           String strWebServiceClientPrefix) {
        SharedPreferences.Editor prefEditor = getPrefEditor(context);
        // A null prefix throws here; the stored value is already trimmed.
        prefEditor.putString("WEB_SERVICE_CLIENT_PREFIX", strWebServiceClientPrefix.trim());
        prefEditor.commit();
        prefEditor.apply();
    }

    public static void setSecurityPasswordToken(Context context,
                                                String strSecurityPasswordToken) {
        SharedPreferences.Editor prefEditor = getPrefEditor(context);
        prefEditor.putString("SECURITY_PASSWORD_TOKEN", strSecurityPasswordToken.trim());
        prefEditor.commit();
        prefEditor.apply();
    }

    public static String getSecurityPasswordToken(Context context) {
        return getPrefReader(context).getString("SECURITY_PASSWORD_TOKEN", "");
    }

    /**
     * Returns a fixed namespace; no preference is read.
     */
    public static String getWebServiceNamespace(Context context) {
        return "com.talbedor.mobilepos.ws";
    }

    public static void setPrinterMacAddress(Context context,
                                            String strPrinterMACAddress) {
        SharedPreferences.Editor prefEditor = getPrefEditor(context);
        // Values are trimmed before saving, and a null argument throws before the commit.
        prefEditor.putString("PRINTER_MAC_ADDRESS", strPrinterMACAddress.trim());
        prefEditor.commit();
        prefEditor.apply();
    }

    public static String getPrinterMacAddress(Context context) {
        return getPrefReader(context).getString("PRINTER_MAC_ADDRESS", "");
    }

    public static void setPrinterDeviceName(Context context,
                                            String strPrinterDeviceName) {
        SharedPreferences.Editor prefEditor = getPrefEditor(context);
        prefEditor.putString("PRINTER_DEVICE_NAME", strPrinterDeviceName.trim());
        prefEditor.commit();
        prefEditor.apply();
    }

    public static String getPrinterDeviceName(Context context) {
        return getPrefReader(context).getString("PRINTER_DEVICE_NAME", "");
    }
}
