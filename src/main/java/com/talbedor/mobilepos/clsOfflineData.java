package com.talbedor.mobilepos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moves data between the local database and the web service. importOfflineData replaces the local
 * master data with the server's. The publish methods send the rows still marked IsExported = 0
 * and mark them exported with the IDs the server returns. A publish never throws: the rows are
 * already saved locally, and a row that fails simply waits for the next publish.
 */
public class clsOfflineData {

    /**
     * Publishes the current row of a publish cursor. Returns false for a row that must wait, such
     * as a voucher whose client has no server ClientID yet.
     */
    private interface RowPublisher {
        boolean publish(Cursor c) throws Exception;
    }

    //*********************** Import *********************

    /**
     * From the login screen this runs on the caller's worker thread and ends by completing the
     * login. From the main screen's menu (login is null, UI thread) it runs on its own thread and
     * tells the user when it is done. Errors are shown, not thrown.
     */
    public static void importOfflineData(final Activity activity, final LoginActivity login) {
        if (login != null) {
            importOfflineDataThread(activity, login);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                importOfflineDataThread(activity, null);
            }
        }).start();
    }

    private static void importOfflineDataThread(final Activity activity, LoginActivity login) {
        final UIHelper uiHelper = new UIHelper(activity);

        try {
            uiHelper.showLoadingDialog(activity.getString(R.string.please_wait), activity.getString(R.string.import_all_customers));

            // 1- Publish the rows still only on this device. Clients and items are deleted below,
            // so the import stops here if one of them could not be published.
            publishPendingClients(activity, 0);
            publishPendingItems(activity, 0, true);
            // The import keeps the other rows, so a failed one just waits for the next publish
            publishOfflineInvoice(activity, 0);
            publishTransactionsThread(activity, 0);
            publishOfflineInvoiceOrder(activity, 0);
            publishOfflineWarehouseTransfer(activity, 0);
            publishOfflineInventory(activity, 0);

            // 2- Download everything before deleting anything, so a lost connection leaves the
            // local data as it was
            JSONObject objApplicationParameters = getResultObject(wsSoapFunctions.selectApplicationParametersForMobile(activity)).getJSONObject("dsResultData");
            JSONArray arrWarehouses = getResultData(wsSoapFunctions.selectWarehouseInfoForMobileApp(activity));
            JSONArray arrItemCategories = getResultData(wsSoapFunctions.selectItemCategoryForMobileApp(activity));
            JSONArray arrItems = getResultData(wsSoapFunctions.selectItemInfoForMobileApp(activity));
            JSONArray arrClients = getResultData(wsSoapFunctions.selectClientInfoForMobileApp(activity));
            JSONArray arrClientItemPrices = getResultData(wsSoapFunctions.selectAllClientItemPrice(activity));
            JSONArray arrUsers = getResultData(wsSoapFunctions.selectAllUsersForMobile(activity));
            JSONArray arrSalesmen = getResultData(wsSoapFunctions.selectAllSalesmanForMobile(activity));

            // 3- Application parameters and currencies; every money screen reads the currencies
            JSONObject objRow = objApplicationParameters.getJSONArray("dtApplicationParameters").getJSONObject(0);
            clsCompanyInfo.setCompanyInfo(activity, objRow.getString("CompanyName"), objRow.getString("CompanyAddress"),
                    objRow.getString("CompanyPhoneNumber"), objRow.getString("CompanyRegistrationNumber"),
                    objRow.getDouble("CurrencyRate"), objRow.getDouble("VATPercentage"), objRow.getDouble("VATCurrencyRate"),
                    objRow.getInt("ItemSaleCurrencyID"), objRow.getBoolean("AutoSearchForItemsInMobileApp"),
                    objRow.getBoolean("AutoSearchForClientsInMobileApp"), objRow.getBoolean("ShowAllAccountTypesInInvoiceForMobileApp"));

            JSONArray arrCurrencies = objApplicationParameters.getJSONArray("dtCurrency");
            clsCurrency.deleteAllCurrencies(activity);
            for (int i = 0; i < arrCurrencies.length(); i++) {
                objRow = arrCurrencies.getJSONObject(i);
                clsCurrency.insertCurrency(activity, objRow.getInt("CurrencyID"), objRow.getString("CurrencySymbol"),
                        objRow.getDouble("CurrencyRate"), objRow.getInt("IsDefault"), objRow.getString("ExchangeOperation"));
            }
            clsPreferences.setIsApplicationParametersLoaded(activity, true);

            // 4- Warehouses
            clsWarehouse.deleteAllWarehouses(activity);
            for (int i = 0; i < arrWarehouses.length(); i++) {
                objRow = arrWarehouses.getJSONObject(i);
                clsWarehouse.insertWarehouse(activity, objRow.getInt("WarehouseID"), objRow.getString("WarehouseName"), objRow.getInt("IsDefault"));
            }

            // 5- Item categories, before the items that point to them
            clsItemCategory.deleteItemCategory(activity, 0);
            for (int i = 0; i < arrItemCategories.length(); i++) {
                objRow = arrItemCategories.getJSONObject(i);
                clsItemCategory.insertItemCategory(activity, objRow.getInt("ItemCategoryID"), objRow.getString("ItemCategoryDescription"), false, 1);
            }

            // 6- Items. getItemCategoryTableID throws when no category matches, so an item without
            // a category keeps table ID 0.
            clsItem.deleteItem(activity, 0);
            for (int i = 0; i < arrItems.length(); i++) {
                objRow = arrItems.getJSONObject(i);
                int intItemCategoryID = objRow.getInt("ItemCategoryID");
                int intItemCategoryTableID = intItemCategoryID > 0 ? clsItemCategory.getItemCategoryTableID(activity, intItemCategoryID) : 0;

                clsItem.insertItem(activity, objRow.getInt("ItemID"), objRow.getString("ItemName"), objRow.getString("ItemBarcode"),
                        objRow.getString("ItemCode"), objRow.getDouble("SalePrice"), objRow.getInt("SalePriceCurrencyID"),
                        objRow.getDouble("CostPrice"), objRow.getInt("CostPriceCurrencyID"), objRow.getDouble("WholesalePrice1"),
                        objRow.getDouble("WholesalePrice2"), objRow.getDouble("ItemQuantity"), intItemCategoryTableID,
                        intItemCategoryID, false, 1, objRow.getString("UnitType"), objRow.getDouble("UnitPacking"));
            }

            // 7- Clients
            clsClient.deleteAllClients(activity);
            for (int i = 0; i < arrClients.length(); i++) {
                objRow = arrClients.getJSONObject(i);
                clsClient.insertClient(activity, objRow.getInt("ClientID"), objRow.getString("AccountType"), objRow.getString("AccountNumber"),
                        objRow.getString("ClientName"), objRow.getInt("CurrencyID"), objRow.getString("Address"), objRow.getString("PhoneNumber"),
                        objRow.getString("EmailAddress"), objRow.getDouble("CurrentBalance"), objRow.getString("BalanceDate"),
                        objRow.getString("GoogleMapLocationURL"), 1, objRow.getString("DefaultItemPriceType"));
            }

            // 8- Client item prices, which keep the local table IDs of the client and the item
            clsClientItemPrice.deleteAllClientItemPrice(activity);
            for (int i = 0; i < arrClientItemPrices.length(); i++) {
                objRow = arrClientItemPrices.getJSONObject(i);
                int intClientID = objRow.getInt("ClientID");
                int intItemID = objRow.getInt("ItemID");

                clsClientItemPrice.insertClientItemPrice(activity, intClientID, clsClient.getClientTableID_ByClientID(activity, intClientID),
                        clsItem.getItemTableID_ByItemID(activity, intItemID), intItemID,
                        objRow.getDouble("ItemSalePrice"), objRow.getInt("ItemSalePriceCurrencyID"));
            }

            // 9- Users, which have no helper of their own
            SQLiteDatabase db = new databaseHelper(activity).getWritableDatabase();
            try {
                db.execSQL("DELETE FROM Users");
                for (int i = 0; i < arrUsers.length(); i++) {
                    objRow = arrUsers.getJSONObject(i);
                    db.execSQL("INSERT INTO Users (UserID, UserName, FullName) VALUES (?, ?, ?)",
                            new Object[]{objRow.getInt("UserID"), objRow.getString("UserName"), objRow.getString("FullName")});
                }
            } finally {
                db.close();
            }

            // 10- Salesmen; the numeric SalesmanID goes in as the code
            clsSalesman.deleteAllSalesman(activity);
            for (int i = 0; i < arrSalesmen.length(); i++) {
                objRow = arrSalesmen.getJSONObject(i);
                clsSalesman.insertSalesman(activity, objRow.getString("SalesmanID"), objRow.getString("SalesmanName"));
            }

            // Posted after the Runnable that shows the dialog, so the dialog always exists by then
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uiHelper.dismissLoadingDialog();
                }
            });

            if (login != null) {
                login.completeLoginProcess();
            } else {
                uiHelper.toastLongOnUIThread(String.format("%s: %s", activity.getString(R.string.import_all_customers), activity.getString(R.string.ok)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // OK also closes the loading dialog
            uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
        }
    }

    //*********************** Publish *********************

    /**
     * Returns true only when this invoice reached the server. An invoice whose client is not
     * published yet (ClientID 0) is not selected, so it returns false and waits. An ID of 0
     * publishes every pending invoice.
     */
    public static boolean publishOfflineInvoice(Activity activity, int intInvoiceID) {
        try {
            return publishPendingInvoices(activity, intInvoiceID, 0) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For the UI thread: publishes on its own thread. On success activityToNotify sends the
     * balance-reload broadcast, so a receipt screen under the invoice shows the new balance.
     */
    public static void publishTransactions(final Activity activity, final int intTransactionID, final Activity activityToNotify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (publishTransactionsThread(activity, intTransactionID)) {
                    activityToNotify.sendBroadcast(new Intent(clsCommon.INTENT_FILTER_RELOAD_CUSTOMER_BALANCE));
                }
            }
        }).start();
    }

    /**
     * Synchronous, despite its name. Returns true only when this voucher reached the server. An ID
     * of 0 publishes every pending voucher.
     */
    public static boolean publishTransactionsThread(Activity activity, int intTransactionID) {
        try {
            return publishPendingTransactions(activity, intTransactionID, 0) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void publishOfflineInvoiceOrder(final Activity activity, int intInvoiceOrderID) {
        try {
            publishRows(clsInvoiceOrder.selectInvoiceOrdersNotExported(activity, intInvoiceOrderID), c -> {
                int intInvoiceOrderID_Row = databaseHelper.getIntFromCursorByColumnName(c, "InvoiceOrderID");
                String strInvoiceOrderDetailsJSON = getJSONArrayStringFromCursor(clsInvoiceOrder.selectInvoiceOrderDetailsForPublish(activity, intInvoiceOrderID_Row));

                getResultObject(wsSoapFunctions.insertQuotationForWebService(activity,
                        databaseHelper.getIntFromCursorByColumnName(c, "ClientID"),
                        databaseHelper.getStringFromCursorByColumnName(c, "InvoiceOrderDate"),
                        databaseHelper.getIntFromCursorByColumnName(c, "UserID"),
                        strInvoiceOrderDetailsJSON));

                clsInvoiceOrder.updateInvoiceOrderIsExported(activity, intInvoiceOrderID_Row, 1);
                return true;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isUpdate sends an item the server already knows (ItemID above 0) as an update. An item that
     * was never published is inserted either way.
     */
    public static void publishOfflineItemsThread(Activity activity, int intItemTableID, boolean blnIsUpdate) {
        try {
            publishPendingItems(activity, intItemTableID, blnIsUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronous: the caller reads the server ClientID back from the table once this returns.
     */
    public static void publishOfflineClientsThread(Activity activity, int intClientTableID) {
        try {
            publishPendingClients(activity, intClientTableID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void publishOfflineWarehouseTransfer(final Activity activity, int intWarehouseTransferID) {
        try {
            publishRows(clsWarehouseTransfer.selectWarehouseTransferNotExported(activity, intWarehouseTransferID), c -> {
                int intWarehouseTransferID_Row = databaseHelper.getIntFromCursorByColumnName(c, "WarehouseTransferID");
                String strWarehouseTransferDetailsJSON = getJSONArrayStringFromCursor(clsWarehouseTransfer.selectWarehouseTransferDetailsForPublish(activity, intWarehouseTransferID_Row));

                // The warehouse columns are TEXT but hold IDs
                getResultObject(wsSoapFunctions.insertWarehouseTransfer(activity,
                        databaseHelper.getStringFromCursorByColumnName(c, "WarehouseTransferDate"),
                        databaseHelper.getIntFromCursorByColumnName(c, "FromWarehouseID"),
                        databaseHelper.getIntFromCursorByColumnName(c, "ToWarehouseID"),
                        strWarehouseTransferDetailsJSON));

                clsWarehouseTransfer.updateWarehouseTransferIsExported(activity, intWarehouseTransferID_Row, 1);
                return true;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The inventory screen only saves locally, so its counts are published by the import.
     */
    private static void publishOfflineInventory(final Activity activity, int intInventoryID) {
        try {
            publishRows(clsInventory.selectInventorysNotExported(activity, intInventoryID), c -> {
                int intInventoryID_Row = databaseHelper.getIntFromCursorByColumnName(c, "InventoryID");
                String strInventoryDetailsJSON = getJSONArrayStringFromCursor(clsInventory.selectInventoryDetailsForPublish(activity, intInventoryID_Row));

                getResultObject(wsSoapFunctions.insertInventory(activity, intInventoryID_Row,
                        databaseHelper.getStringFromCursorByColumnName(c, "InventoryDate"),
                        databaseHelper.getStringFromCursorByColumnName(c, "Salesman"),
                        (int) databaseHelper.getDoubleFromCursorByColumnName(c, "InventoryTotal"),
                        strInventoryDetailsJSON));

                clsInventory.updateInventoryIsExported(activity, intInventoryID_Row, 1);
                return true;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After each client gets its server ClientID, its invoices and vouchers, which waited with
     * ClientID 0, are published too. An ID of 0 publishes every pending client.
     */
    private static int publishPendingClients(final Context context, int intClientTableID) throws Exception {
        return publishRows(clsClient.selectClientsForPublish(context, intClientTableID), c -> {
            int intClientTableID_Row = databaseHelper.getIntFromCursorByColumnName(c, "ClientTableID");

            JSONObject objResult = getResultObject(wsSoapFunctions.insertClient(context,
                    databaseHelper.getStringFromCursorByColumnName(c, "AccountType"),
                    databaseHelper.getStringFromCursorByColumnName(c, "ClientName"),
                    databaseHelper.getIntFromCursorByColumnName(c, "CurrencyID"),
                    databaseHelper.getStringFromCursorByColumnName(c, "Address"),
                    databaseHelper.getStringFromCursorByColumnName(c, "PhoneNumber"),
                    databaseHelper.getStringFromCursorByColumnName(c, "EmailAddress"),
                    databaseHelper.getStringFromCursorByColumnName(c, "GoogleMapLocationURL"),
                    databaseHelper.getStringFromCursorByColumnName(c, "ClientCode"),
                    clsUser.getUserID(context),
                    databaseHelper.getStringFromCursorByColumnName(c, "DefaultItemPriceType")));
            int intClientID_Inserted = objResult.getInt("clientID");

            clsClient.updateClientIsExported(context, intClientTableID_Row, 1, intClientID_Inserted, objResult.getString("accountNumber"));
            clsInvoice.updateInvoiceClientIDs(context, intClientID_Inserted, intClientTableID_Row);
            clsTransactions.updateTransactionClientIDs(context, intClientID_Inserted, intClientTableID_Row);

            // The client is on the server now, so a failure below must not count against it
            try {
                publishPendingInvoices(context, 0, intClientID_Inserted);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                publishPendingTransactions(context, 0, intClientID_Inserted);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });
    }

    /**
     * With blnIsUpdate, rows that have a server ItemID are sent as updates; all other rows are
     * inserted. Either way the server's ItemID is written back to the item and to its invoice
     * lines.
     */
    private static int publishPendingItems(final Context context, int intItemTableID, final boolean blnIsUpdate) throws Exception {
        return publishRows(clsItem.selectItemsForPublish(context, intItemTableID), c -> {
            int intItemTableID_Row = databaseHelper.getIntFromCursorByColumnName(c, "ItemTableID");
            int intItemID = databaseHelper.getIntFromCursorByColumnName(c, "ItemID");
            String strItemName = databaseHelper.getStringFromCursorByColumnName(c, "ItemName");
            int intItemCategoryID = databaseHelper.getIntFromCursorByColumnName(c, "ItemCategoryID");
            double dblCostPrice = databaseHelper.getDoubleFromCursorByColumnName(c, "CostPrice");
            double dblSalePrice = databaseHelper.getDoubleFromCursorByColumnName(c, "SalePrice");
            int intSalePriceCurrencyID = databaseHelper.getIntFromCursorByColumnName(c, "SalePriceCurrencyID");
            double dblWholesalePrice1 = databaseHelper.getDoubleFromCursorByColumnName(c, "WholesalePrice1");
            double dblWholesalePrice2 = databaseHelper.getDoubleFromCursorByColumnName(c, "WholesalePrice2");

            String strResponse;
            if (blnIsUpdate && intItemID > 0) {
                strResponse = wsSoapFunctions.updateItem(context, strItemName, intItemCategoryID, dblCostPrice, dblSalePrice,
                        intSalePriceCurrencyID, clsUser.getUserID(context), intItemID, dblWholesalePrice1, dblWholesalePrice2);
            } else {
                strResponse = wsSoapFunctions.insertItem(context, strItemName, intItemCategoryID, dblCostPrice, dblSalePrice,
                        intSalePriceCurrencyID, clsUser.getUserID(context), dblWholesalePrice1, dblWholesalePrice2);
            }
            int intItemID_Inserted = getResultObject(strResponse).getInt("itemID");

            clsItem.updateItemIsExported(context, 1, intItemID_Inserted, intItemTableID_Row);
            clsInvoice.updateInvoiceDetailsItemIDs(context, intItemID_Inserted, intItemTableID_Row);
            return true;
        });
    }

    /**
     * intClientID above 0 publishes only that client's invoices. An invoice edited after it was
     * published (ExportType UPDATE) replaces the server's copy under the same number.
     */
    private static int publishPendingInvoices(final Context context, int intInvoiceID, final int intClientID) throws Exception {
        return publishRows(clsInvoice.selectInvoicesNotExported(context, intInvoiceID), c -> {
            int intClientID_Row = databaseHelper.getIntFromCursorByColumnName(c, "ClientID");
            if (intClientID > 0 && intClientID_Row != intClientID) {
                return false;
            }

            int intInvoiceID_Row = databaseHelper.getIntFromCursorByColumnName(c, "InvoiceID");
            String strInvoiceType = databaseHelper.getStringFromCursorByColumnName(c, "InvoiceType");
            // No column holds a reference number, so the local InvoiceID is sent as one
            String strReferenceNumber = String.valueOf(intInvoiceID_Row);
            Boolean blnIsPayedCash = databaseHelper.getBooleanFromCursorByColumnName(c, "IsPayedCash");
            // The client columns come from a LEFT JOIN and may be null
            String strClientName = getStringOrEmptyFromCursor(c, "ClientName");
            String strAccountNumber = getStringOrEmptyFromCursor(c, "AccountNumber");
            String strPhoneNumber = getStringOrEmptyFromCursor(c, "PhoneNumber");
            String strInvoiceDate = databaseHelper.getStringFromCursorByColumnName(c, "InvoiceDate");
            int intCurrencyID = databaseHelper.getIntFromCursorByColumnName(c, "CurrencyID");
            double dblInvoiceTotal = databaseHelper.getDoubleFromCursorByColumnName(c, "InvoiceTotal");
            double dblDiscountAmount = databaseHelper.getDoubleFromCursorByColumnName(c, "DiscountAmount");
            double dblCurrencyRate = databaseHelper.getDoubleFromCursorByColumnName(c, "CurrencyRate");
            double dblVatPercentage = databaseHelper.getDoubleFromCursorByColumnName(c, "VatPercentage");
            double dblVatAmount = databaseHelper.getDoubleFromCursorByColumnName(c, "VatAmount");
            double dblInvoiceNetTotal = databaseHelper.getDoubleFromCursorByColumnName(c, "InvoiceNetTotal");
            int intUserID = databaseHelper.getIntFromCursorByColumnName(c, "UserID");
            int intSalesmanID = databaseHelper.getIntFromCursorByColumnName(c, "SalesmanID");
            int intWarehouseID = databaseHelper.getIntFromCursorByColumnName(c, "WarehouseID");
            double dblVATCurrencyRate = databaseHelper.getDoubleFromCursorByColumnName(c, "VATCurrencyRate");
            String strInvoiceDetailsJSON = getJSONArrayStringFromCursor(clsInvoice.selectInvoiceDetailsForPublish(context, intInvoiceID_Row));

            String strResponse;
            if (databaseHelper.getStringFromCursorByColumnName(c, "ExportType").equals(clsCommon.InvoiceExportType.UPDATE.toString())) {
                strResponse = wsSoapFunctions.updateInvoiceForMobileApp(context, databaseHelper.getIntFromCursorByColumnName(c, "InvoiceNumber"),
                        strInvoiceType, strReferenceNumber, blnIsPayedCash, strClientName, intClientID_Row, strAccountNumber,
                        strInvoiceDate, intCurrencyID, dblInvoiceTotal, dblDiscountAmount, dblCurrencyRate, dblVatPercentage,
                        dblVatAmount, dblInvoiceNetTotal, intUserID, strPhoneNumber, intSalesmanID, intWarehouseID,
                        strInvoiceDetailsJSON, dblVATCurrencyRate);
            } else {
                strResponse = wsSoapFunctions.insertInvoiceForMobileApp(context, strInvoiceType, strReferenceNumber,
                        blnIsPayedCash, strClientName, intClientID_Row, strAccountNumber, strInvoiceDate, intCurrencyID,
                        dblInvoiceTotal, dblDiscountAmount, dblCurrencyRate, dblVatPercentage, dblVatAmount,
                        dblInvoiceNetTotal, intUserID, strPhoneNumber, intSalesmanID, intWarehouseID, strInvoiceDetailsJSON,
                        dblVATCurrencyRate, getStringOrEmptyFromCursor(c, "GoogleMapLocationURL"),
                        getStringOrEmptyFromCursor(c, "LocationFoundDate"));
            }
            int intInvoiceNumber_Inserted = getResultObject(strResponse).getInt("invoiceNumber");

            // Used on both paths: an edit keeps its number, and this helper also writes the number
            // on the invoice lines, which an edit re-inserts without one. The next edit deletes the
            // old lines by that number.
            clsInvoice.updateInvoiceIsExportedForInsertedInvoice(context, intInvoiceID_Row, 1, intInvoiceNumber_Inserted);
            return true;
        });
    }

    /**
     * intClientID above 0 publishes only that client's vouchers. Like an invoice, a voucher waits
     * while its client has no server ClientID.
     */
    private static int publishPendingTransactions(final Context context, int intTransactionID, final int intClientID) throws Exception {
        return publishRows(clsTransactions.selectTransactionsForPublish(context, intTransactionID), c -> {
            int intClientID_Row = databaseHelper.getIntFromCursorByColumnName(c, "ClientID");
            if (intClientID_Row <= 0 || (intClientID > 0 && intClientID_Row != intClientID)) {
                return false;
            }

            int intTransactionID_Row = databaseHelper.getIntFromCursorByColumnName(c, "TransactionID");
            getResultObject(wsSoapFunctions.insertTransaction(context, intTransactionID_Row,
                    databaseHelper.getStringFromCursorByColumnName(c, "TransactionType"),
                    databaseHelper.getStringFromCursorByColumnName(c, "TransactionDate"),
                    intClientID_Row,
                    getStringOrEmptyFromCursor(c, "AccountNumber"),
                    getStringOrEmptyFromCursor(c, "ClientName"),
                    databaseHelper.getDoubleFromCursorByColumnName(c, "TransactionAmount"),
                    databaseHelper.getDoubleFromCursorByColumnName(c, "CurrencyRate"),
                    databaseHelper.getIntFromCursorByColumnName(c, "CurrencyID"),
                    databaseHelper.getIntFromCursorByColumnName(c, "UserID")));

            clsTransactions.updateTransactionIsExported(context, intTransactionID_Row, 1);
            return true;
        });
    }

    /**
     * Tries every row, so one refused row does not hold back the others, then throws the first
     * failure. Returns how many rows were published. The cursor is closed here.
     */
    private static int publishRows(Cursor c, RowPublisher rowPublisher) throws Exception {
        Exception exFirstFailure = null;
        int intRowsPublished = 0;

        try {
            while (c.moveToNext()) {
                try {
                    if (rowPublisher.publish(c)) {
                        intRowsPublished++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (exFirstFailure == null) {
                        exFirstFailure = e;
                    }
                }
            }
        } finally {
            c.close();
        }

        if (exFirstFailure != null) {
            throw exFirstFailure;
        }
        return intRowsPublished;
    }

    //*********************** Helpers *********************

    /**
     * Throws the server's error code when "result" is false.
     */
    private static JSONObject getResultObject(String strResponseFromServer) throws Exception {
        JSONObject objResult = new JSONObject(strResponseFromServer);

        if (!objResult.getBoolean("result")) {
            throw new Exception(objResult.getString("error"));
        }
        return objResult;
    }

    private static JSONArray getResultData(String strResponseFromServer) throws Exception {
        return getResultObject(strResponseFromServer).getJSONArray("dtResultData");
    }

    /**
     * One JSON object per row, keyed by column name, with numbers kept as numbers. A null becomes
     * "", because JSONObject.put drops a null value. The cursor is closed here.
     */
    private static String getJSONArrayStringFromCursor(Cursor c) throws Exception {
        JSONArray arrRows = new JSONArray();

        try {
            while (c.moveToNext()) {
                JSONObject objRow = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            objRow.put(c.getColumnName(i), c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            objRow.put(c.getColumnName(i), c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            objRow.put(c.getColumnName(i), "");
                            break;
                        default:
                            objRow.put(c.getColumnName(i), c.getString(i));
                    }
                }
                arrRows.put(objRow);
            }
        } finally {
            c.close();
        }

        return arrRows.toString();
    }

    private static String getStringOrEmptyFromCursor(Cursor c, String strColumnName) {
        String s = databaseHelper.getStringFromCursorByColumnName(c, strColumnName);
        return s == null ? "" : s;
    }
}
