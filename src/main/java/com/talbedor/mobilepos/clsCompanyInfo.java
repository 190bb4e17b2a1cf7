/*
 * Keeps the company profile and a few app behaviour flags in one private preferences file.
 * setCompanyInfo writes every key through one editor. Each getter reads one key back, with a
 * fallback when it was never written: empty strings, rates of 1, VAT of 0, sale currency ID 1 and
 * false flags. Doubles are stored as floats, so values come back with float precision.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.content.SharedPreferences;

public class clsCompanyInfo {

    static SharedPreferences getPrefReaderCompanyInfo(Context context) {
        // MODE_PRIVATE makes the file readable only by this app.
        return context.getSharedPreferences("COMPANY_INFO_PREF",Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a fresh editor, and its changes are saved only when committed.
     */
    static SharedPreferences.Editor getPrefEditorCompanyInfo(Context context) {
        return getPrefReaderCompanyInfo(context).edit();
    }

    /**
     * Overwrites all eleven keys together, so a caller changing one setting must pass the current
     * values of all the others. Always returns true.
     */
    public static boolean setCompanyInfo(Context context,
                                         String strCompanyName,
                                         String strCompanyAddress,
                                         String strCompanyPhoneNumber,
                                         String strCompanyRegistrationNumber,
                                         double dblCurrencyRate,
                                         double dblVATPercentage,
                                         double dblVATCurrencyRate,
                                         int intItemSaleCurrencyID,
                                         boolean blnAutoSearchForItemsInMobileApp, boolean blnAutoSearchForClientsInMobileApp,
                                         boolean blnShowAllAccountTypesInInvoiceForMobileApp)
    {
        SharedPreferences.Editor prefEditor = getPrefEditorCompanyInfo(context);

        prefEditor.putString("COMPANY_NAME", strCompanyName);
        prefEditor.putString("COMPANY_ADDRESS", strCompanyAddress);
        prefEditor.putString("COMPANY_PHONE_NUMBER", strCompanyPhoneNumber);
        prefEditor.putString("COMPANY_REGISTRATION_NUMBER", strCompanyRegistrationNumber);
        // The float cast loses precision: a rate of 0.1 reads back as 0.10000000149011612 through
        // the double getters.
        prefEditor.putFloat("CURRENCY_RATE", (float)dblCurrencyRate);
        prefEditor.putFloat("VAT_PERCENTAGE", (float)dblVATPercentage);
        prefEditor.putFloat("VAT_CURRENCY_RATE", (float)dblVATCurrencyRate);
        prefEditor.putInt("ITEM_SALE_CURRENCY_ID", intItemSaleCurrencyID);
        prefEditor.putBoolean("AUTO_SEARCH_FOR_ITEMS_IN_MOBILE_APP", blnAutoSearchForItemsInMobileApp);
        prefEditor.putBoolean("AUTO_SEARCH_FOR_CLIENTS_IN_MOBILE_APP", blnAutoSearchForClientsInMobileApp);
        prefEditor.putBoolean("SHOW_ALL_ACCOUNT_TYPES_IN_INVOICE_FOR_MOBILE_APP", blnShowAllAccountTypesInInvoiceForMobileApp);

        prefEditor.commit();
        prefEditor.apply();
        return true;
    }

    public static String getCompanyName(Context context)
    {
        // In debugging mode ' {Debug}' is appended to the stored name, giving for example 'Shop
        // {Debug}'. With no name stored, the result is just ' {Debug}'.
        return getPrefReaderCompanyInfo(context).getString("COMPANY_NAME", "") + (clsPreferences.DEBUGGING_MODE?" {Debug}":"");
    }

    public static String getCompanyAddress(Context context) {
        return getPrefReaderCompanyInfo(context).getString("COMPANY_ADDRESS", "");
    }

    public static String getCompanyPhoneNumber(Context context) {
        return getPrefReaderCompanyInfo(context).getString("COMPANY_PHONE_NUMBER", "");
    }

    public static String getCompanyRegistrationNumber(Context context) {
        return getPrefReaderCompanyInfo(context).getString("COMPANY_REGISTRATION_NUMBER", "");
    }

    public static double getCurrencyRate(Context context) {
        // The fallback rate of 1 leaves a multiplied amount unchanged until company info is first
        // saved.
        return getPrefReaderCompanyInfo(context).getFloat("CURRENCY_RATE", 1);
    }

    public static double getVatPercentage(Context context) {
        // VAT reads as 0 until setCompanyInfo has stored a value.
        return getPrefReaderCompanyInfo(context).getFloat("VAT_PERCENTAGE", 0);
    }

    public static double getVATCurrencyRate(Context context) {
        return getPrefReaderCompanyInfo(context).getFloat("VAT_CURRENCY_RATE", 1);
    }

    public static int getItemSaleCurrencyID(Context context) {
        // Currency ID 1 is assumed when no sale currency has been stored.
        return getPrefReaderCompanyInfo(context).getInt("ITEM_SALE_CURRENCY_ID", 1);
    }

    public static boolean getAutoSearchForItemsInMobileApp(Context context) {
        // These flags read as false until the first setCompanyInfo call.
        return getPrefReaderCompanyInfo(context).getBoolean("AUTO_SEARCH_FOR_ITEMS_IN_MOBILE_APP", false);
    }

    public static boolean getAutoSearchForClientsInMobileApp(Context context) {
        return getPrefReaderCompanyInfo(context).getBoolean("AUTO_SEARCH_FOR_CLIENTS_IN_MOBILE_APP", false);
    }

    public static boolean getShowAllAccountTypesInInvoiceForMobileApp(Context context) {
        return getPrefReaderCompanyInfo(context).getBoolean("SHOW_ALL_ACCOUNT_TYPES_IN_INVOICE_FOR_MOBILE_APP", false);
    }

}
