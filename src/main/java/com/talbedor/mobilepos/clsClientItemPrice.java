/*
 * Stores and looks up a per-client, per-item sale price in the ClientItemPrice table.
 * getClientItemPrice returns that price converted to the invoice currency when the user setting
 * allows it and a row exists, otherwise the price it was given. insertClientItemPrice replaces any
 * earlier row for the same client and item. Both prefer a nonzero ClientID or ItemID and fall back
 * to the table ID, so a lookup finds a row through the same key choice used when writing it.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

public class clsClientItemPrice {

    public static double getClientItemPrice(Context context, int intClientID, int intClientTableID, int intItemID, int intItemTableID, double dblOriginalItemPrice, int intInvoiceCurrencyID) throws Exception {

        if (!clsUser.getMobileUserGetCustomerLastPriceOnSale(context)) {
            //Customer last item price is not enabled for this user
            return dblOriginalItemPrice;
        }

        // A client or item with both keys 0 cannot be looked up, so the given price is returned
        // unchanged.
        if ((intClientID == 0 && intClientTableID == 0) || (intItemID == 0 && intItemTableID == 0)) {
            return dblOriginalItemPrice;
        }

        String sql = "SELECT ItemSalePrice, ItemSalePriceCurrencyID FROM ClientItemPrice WHERE 1 = 1";
        Cursor c;

        // Example: ClientID 0 with ClientTableID 7 filters on ClientTableID = 7; a nonzero
        // ClientID wins even when a table ID is also given.
        if (intClientID != 0) {
            sql += String.format(" AND ClientID = %s", intClientID);
        }
        else {
            sql += String.format(" AND ClientTableID = %s", intClientTableID);
        }

        if (intItemID != 0) {
            sql += String.format(" AND ItemID = %s", intItemID);
        }
        else {
            sql += String.format(" AND ItemTableID = %s", intItemTableID);
        }

        conSqLite con = new conSqLite(context);
        c = con.selectCursor(sql);

        double dblItemSalePrice;
        int intItemSalePriceCurrencyID;

        try {
            if (c.moveToNext()) {
                dblItemSalePrice = databaseHelper.getDoubleFromCursorByColumnName(c, "ItemSalePrice");
                intItemSalePriceCurrencyID = databaseHelper.getIntFromCursorByColumnName(c, "ItemSalePriceCurrencyID");
                // The stored price may be in another currency, so it is converted from its own
                // currency into the invoice currency before returning.
                dblItemSalePrice = clsCommon.exchangeMoneyAmountByCurrency(context, dblItemSalePrice, intItemSalePriceCurrencyID, intInvoiceCurrencyID);
            } else {
                dblItemSalePrice = dblOriginalItemPrice;
            }
        } finally {
            c.close();
            con.close();
        }

        return dblItemSalePrice;
    }


    public static boolean insertClientItemPrice(Context context, int intClientID,  int intClientTableID, int intItemTableID, int intItemID,
                                                   double dblClientPrice, int intCurrencyID)  {

        // Returns false without writing when the client or item has no usable key.
        if ((intClientID == 0 && intClientTableID == 0) || (intItemID == 0 && intItemTableID == 0)) {
            return false;
        }

        conSqLite con = new conSqLite(context);

        String sql = "DELETE FROM ClientItemPrice WHERE 1 = 1";
        if (intClientID != 0) {
            sql += String.format(" AND ClientID = %s", intClientID);
        }
        else {
            sql += String.format(" AND ClientTableID = %s", intClientTableID);
        }
        if (intItemID != 0) {
            sql += String.format(" AND ItemID = %s", intItemID);
        }
        else {
            sql += String.format(" AND ItemTableID = %s", intItemTableID);
        }

        // Deleting with the same key choice as the lookup first keeps at most one price per client
        // and item, so repeated calls update rather than duplicate.
        con.updateDatabase(sql);

        // Both IDs of each pair are stored whatever key chose the row, so a later lookup by either
        // key can match.
        sql = "INSERT INTO ClientItemPrice (ClientTableID, ClientID, ItemTableID, ItemID, ItemSalePrice, ItemSalePriceCurrencyID) VALUES\n";
        sql += String.format("(%s, %s, %s, %s, %s, %s)\n",
                intClientTableID, intClientID,
                intItemTableID, intItemID,
                dblClientPrice, intCurrencyID
        );

        con.updateDatabase(sql);

        con.close();

        return true;

    }

    public static boolean deleteAllClientItemPrice(Context context) {
        String sql = "DELETE FROM ClientItemPrice";
        conSqLite con = new conSqLite(context);
        con.updateDatabase(sql);
        con.close();
        return true;
    }

}
