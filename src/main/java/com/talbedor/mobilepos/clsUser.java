/*
 * Stores the signed-in user's identity and per-feature flags in the private SharedPreferences file
 * USER_PREF and reads them back. initUserPreferences rebinds the static reader and editor, and
 * every other preference method calls it first, so callers need no prior setup. setUserPreferences
 * replaces the whole file at login and clearUserPreferences empties it. logoutUser runs that
 * clearing on a worker thread before broadcasting the logout and opening LoginActivity. Each
 * getter falls back to 0, an empty string or false when its key is missing, so a cleared file
 * reads as logged out with no permissions.
 */
package com.talbedor.mobilepos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

public class clsUser {
    /**
     * Both fields are rebound by every initUserPreferences call, and the editor is a fresh one
     * each time, so only edits made after the latest call are committed through it.
     */
    static SharedPreferences prefReaderUser;
    static SharedPreferences.Editor prefEditorUser;

    public static boolean blnIsSysAdmin = false;

    /**
     * Returns users ordered by UserName in a cursor left open for the caller.
     */
    public static Cursor selectAllUsers(Context context) {
        conSqLite con = new conSqLite(context);

        Cursor c = con.selectCursor("SELECT UserID, UserName FROM Users ORDER BY UserName");

        return c;
    }

    /**
     * Runs on a new thread, and the order matters: preferences are cleared before the logout
     * broadcast, so receivers that read getIsUserLoggedIn already see false.
     */
    public static void logoutUser(Activity activity) {
        UIHelper uiHelper = new UIHelper(activity);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    uiHelper.showLoadingDialog(activity.getString(R.string.please_wait_while_signing_out), activity.getString(R.string.loading));

                    MobilePOSMessagingService.deleteFirebaseInstanceID();

                    clsUser.clearUserPreferences(activity.getApplicationContext());

                    // Holds the worker thread for 200 ms before the loading dialog is dismissed.
                    Thread.sleep(200);

                    uiHelper.dismissLoadingDialog();

                    Intent broadcastIntent = new Intent(clsCommon.INTENT_FILTER_LOGOUT);
                    activity.sendBroadcast(broadcastIntent);

                    // LoginActivity starts only after the clear and the broadcast succeed; any
                    // exception skips both the broadcast and this navigation.
                    activity.startActivity(new Intent(activity.getApplicationContext(), LoginActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();

                    // Whichever step failed, the loading dialog is dismissed before the error is
                    // shown; preferences may already be cleared if the failure came after that
                    // step.
                    uiHelper.dismissLoadingDialog();

                    uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
                }
            }
        });

        thread.start();
    }

    /**
     * Removes every key in USER_PREF, after which getUserID returns 0, getUserName returns an
     * empty string and every flag reads false.
     */
    public static void clearUserPreferences(Context context) {

        clsUser.initUserPreferences(context);

        prefEditorUser.clear();
        // commit writes to disk synchronously, and its boolean result is ignored here.
        prefEditorUser.commit();
        prefEditorUser.apply();
    }

    public static void initUserPreferences(Context context) {
        String USER_PREF = "USER_PREF";
        // MODE_PRIVATE keeps the file to this app, and every key this class uses lives in this one
        // file.
        prefReaderUser = context.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE);
        prefEditorUser = prefReaderUser.edit();
    }

    /**
     * Overwrites the whole login state at once. Each boolean is stored under its parameter name
     * without the bln prefix, and these keys must match the getters' keys exactly, since a
     * mismatch silently reads back the default.
     */
    public static void setUserPreferences(Context context, int intUserID,
                                          String strUserName,
                                          boolean blnIsAdmin,
                                          String strFCMUserTopic,
                                          int intDefaultWarehouseID,
                                          boolean blnMobileUserCanUseSaleInvoice,
                                          boolean blnMobileUserCanUseReceivePayment,
                                          boolean blnMobileUserCanUseStateOfAccount,
                                          boolean blnMobileUserCanUseSalesSummary,
                                          boolean blnMobileUserCanUseStockMovement,
                                          boolean blnMobileUserCanUseCashSummary,
                                          boolean blnMobileUserCanUseAddUpdateItems,
                                          boolean blnMobileUserCanUseCustomers,
                                          boolean blnMobileUserCanUseNotes,
                                          boolean blnMobileUserCanUseInvoiceOrder,
                                          boolean blnMobileUserCanUseWarehouseTransfer,
                                          boolean blnMobileUserCanUseInventory,
                                          int intMobileUserCustomerClientID,
                                          boolean blnMobileUserIsAdmin,
                                          boolean blnMobileUserCanEditInvoice,
                                          boolean blnMobileUserCanEditPayment,
                                          boolean blnMobileUserCanUsePurchaseInvoice,
                                          boolean blnMobileUserGetTransactionCurrentLocation,
                                          boolean blnMobileUserGetCustomerLastPriceOnSale,
                                          Boolean blnMobileUserCanSellItemsWithStockBelowAvailableQuantity,
                                          boolean blnMobileUserCanSellItemsUnderCost,
                                          boolean blnMobileUserCanChangeTransactionDate
    ) {
        clsUser.initUserPreferences(context);

        // clear() is applied before the puts when the edit is committed, so keys left by a
        // previous user are dropped while these new values stay.
        prefEditorUser.clear();

        prefEditorUser.putInt("UserID", intUserID);
        prefEditorUser.putString("UserName", strUserName);
        // Always set to true here; this class turns it back to false only by clearing the file.
        prefEditorUser.putBoolean("IsUserLoggedIn", true);
        prefEditorUser.putBoolean("IsAdmin", blnIsAdmin);
        prefEditorUser.putString("FCMUserTopic", strFCMUserTopic);
        prefEditorUser.putInt("DefaultWarehouseID", intDefaultWarehouseID);
        prefEditorUser.putBoolean("MobileUserCanUseSaleInvoice", blnMobileUserCanUseSaleInvoice);
        prefEditorUser.putBoolean("MobileUserCanUseReceivePayment", blnMobileUserCanUseReceivePayment);
        prefEditorUser.putBoolean("MobileUserCanUseStateOfAccount", blnMobileUserCanUseStateOfAccount);
        prefEditorUser.putBoolean("MobileUserCanUseSalesSummary", blnMobileUserCanUseSalesSummary);
        prefEditorUser.putBoolean("MobileUserCanUseStockMovement", blnMobileUserCanUseStockMovement);
        prefEditorUser.putBoolean("MobileUserCanUseCashSummary", blnMobileUserCanUseCashSummary);
        prefEditorUser.putBoolean("MobileUserCanUseAddUpdateItems", blnMobileUserCanUseAddUpdateItems);
        prefEditorUser.putBoolean("MobileUserCanUseCustomers", blnMobileUserCanUseCustomers);
        prefEditorUser.putBoolean("MobileUserCanUseNotes", blnMobileUserCanUseNotes);
        prefEditorUser.putBoolean("MobileUserCanUseInvoiceOrder", blnMobileUserCanUseInvoiceOrder);
        prefEditorUser.putBoolean("MobileUserCanUseWarehouseTransfer", blnMobileUserCanUseWarehouseTransfer);
        prefEditorUser.putBoolean("MobileUserCanUseInventory", blnMobileUserCanUseInventory);
        prefEditorUser.putInt("MobileUserCustomerClientID", intMobileUserCustomerClientID);
        prefEditorUser.putBoolean("MobileUserIsAdmin", blnMobileUserIsAdmin);
        prefEditorUser.putBoolean("MobileUserCanEditInvoice", blnMobileUserCanEditInvoice);
        prefEditorUser.putBoolean("MobileUserCanEditPayment", blnMobileUserCanEditPayment);
        prefEditorUser.putBoolean("MobileUserCanUsePurchaseInvoice", blnMobileUserCanUsePurchaseInvoice);
        prefEditorUser.putBoolean("MobileUserGetTransactionCurrentLocation", blnMobileUserGetTransactionCurrentLocation);
        prefEditorUser.putBoolean("MobileUserGetCustomerLastPriceOnSale", blnMobileUserGetCustomerLastPriceOnSale);

        // This parameter is a Boolean object that is unboxed for putBoolean, so passing null
        // throws a NullPointerException.
        prefEditorUser.putBoolean("MobileUserCanSellItemsWithStockBelowAvailableQuantity", blnMobileUserCanSellItemsWithStockBelowAvailableQuantity);
        prefEditorUser.putBoolean("MobileUserCanSellItemsUnderCost", blnMobileUserCanSellItemsUnderCost);
        prefEditorUser.putBoolean("MobileUserCanChangeTransactionDate", blnMobileUserCanChangeTransactionDate);

        prefEditorUser.commit();
        prefEditorUser.apply();
    }

    /**
     * Returns 0 when no user has been stored.
     */
    public static int getUserID(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getInt("UserID", 0);
    }

    public static String getUserName(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getString("UserName", "");
    }

    /**
     * False both before any login and after clearUserPreferences, since the key is absent in both
     * cases.
     */
    public static boolean getIsUserLoggedIn(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("IsUserLoggedIn", false);
    }

    /**
     * IsAdmin and MobileUserIsAdmin are separate keys filled from separate parameters, so they can
     * differ.
     */
    public static boolean getIsAdmin(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("IsAdmin", false);
    }

    /**
     * Returns an empty string when no topic was stored.
     */
    public static String getFCMUserTopic(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getString("FCMUserTopic", "");
    }

    /**
     * Returns 0 when unset, and clsWarehouse.getWarehouseNameByWarehouseID then yields an empty
     * string unless a Warehouse row has ID 0.
     */
    public static int getDefaultWarehouseID(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getInt("DefaultWarehouseID", 0);
    }

    /**
     * Defaults to false, so a missing key denies the feature rather than allowing it.
     */
    public static boolean getMobileUserCanUseSaleInvoice(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUseSaleInvoice", false);
    }

    public static boolean getMobileUserCanUsePurchaseInvoice(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUsePurchaseInvoice", false);
    }

    public static boolean getMobileUserGetTransactionCurrentLocation(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserGetTransactionCurrentLocation", false);
    }

    public static boolean getMobileUserGetCustomerLastPriceOnSale(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserGetCustomerLastPriceOnSale", false);
    }

    public static boolean getMobileUserCanUseReceivePayment(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUseReceivePayment", false);
    }

    public static boolean getMobileUserCanUseStateOfAccount(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUseStateOfAccount", false);
    }

    public static boolean getMobileUserCanUseSalesSummary(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUseSalesSummary", false);
    }

    public static boolean getMobileUserCanUseStockMovement(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUseStockMovement", false);
    }

    public static boolean getMobileUserCanUseCashSummary(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUseCashSummary", false);
    }

    public static boolean getMobileUserCanUseAddUpdateItems(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUseAddUpdateItems", false);
    }

    public static boolean getMobileUserCanUseCustomers(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUseCustomers", false);
    }

    public static boolean getMobileUserCanUseNotes(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUseNotes", false);
    }

    public static boolean getMobileUserCanUseInvoiceOrder(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUseInvoiceOrder", false);
    }

    public static boolean getMobileUserCanUseWarehouseTransfer(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUseWarehouseTransfer", false);
    }

    public static boolean getMobileUserCanUseInventory(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanUseInventory", false);
    }

    /**
     * Returns 0 when no customer client ID was stored.
     */
    public static int getMobileUserCustomerClientID(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getInt("MobileUserCustomerClientID", 0);
    }

    public static boolean getMobileUserIsAdmin(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserIsAdmin", false);
    }

    public static boolean getMobileUserCanEditInvoice(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanEditInvoice", false);
    }

    public static boolean getMobileUserCanEditPayment(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanEditPayment", false);
    }

    /**
     * Reads the value that was stored from the Boolean parameter, and false when it is absent.
     */
    public static boolean getMobileUserCanSellItemsWithStockBelowAvailableQuantity(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanSellItemsWithStockBelowAvailableQuantity", false);
    }

    public static boolean getMobileUserCanSellItemsUnderCost(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanSellItemsUnderCost", false);
    }

    /**
     * Uses the same false default as the other flags; keys are case-sensitive, so this string must
     * match the put in setUserPreferences character for character.
     */
    public static boolean getMobileUserCanChangeTransactionDate(Context context) {
        clsUser.initUserPreferences(context);
        return prefReaderUser.getBoolean("MobileUserCanChangeTransactionDate", false);
    }
}
