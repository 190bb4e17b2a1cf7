/*
 * Writes and reads rows of the local Transactions table. insertTransaction stores every new row
 * with IsExported 0, and selectTransactionsForPublish picks up only rows still at 0.
 * updateTransactionIsExported sets that flag for one TransactionID, and updateTransactionClientIDs
 * rewrites ClientID by ClientTableID.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

public class clsTransactions {


    public static boolean updateTransactionClientIDs(Context context, int intClientID_Inserted, int intClientTableID) {
        conSqLite con = new conSqLite(context);

        // Every row whose ClientTableID matches gets the given ClientID; for example, all rows
        // with ClientTableID 5 take ClientID 120.
        String sql = String.format("UPDATE Transactions SET ClientID = %s WHERE ClientTableID = %s", intClientID_Inserted, intClientTableID);
        con.updateDatabase(sql);

        con.close();
        return true;
    }

    /**
     * Returns a cursor over the row with the highest TransactionID, read right after the insert,
     * which gives the new ID and its date formatted as yyyy-MM-dd HH:mm:ss.
     */
    public static Cursor insertTransaction(Context context, String strTransactionType, String strTransactionDate, int intClientID, double dblTransactionAmount, double dblCurrencyRate, int intCurrencyID, int intUserID, int intClientTableID, int intInvoiceIDInserted) {
        conSqLite con = new conSqLite(context);

        // An empty date stores the current local time through SQLite's DATETIME, which must stay unquoted
        String sql = String.format("INSERT INTO Transactions (TransactionType, TransactionDate, ClientID, TransactionAmount, CurrencyRate, CurrencyID, IsExported, UserID, ClientTableID) VALUES('%s', %s, %s, %s, %s, %s, 0, %s, %s)", strTransactionType, strTransactionDate.equals("") ? "DATETIME('now', 'localtime')" : "'" + strTransactionDate.replace("'", "''") + "'", intClientID, dblTransactionAmount, dblCurrencyRate, intCurrencyID, intUserID, intClientTableID);

        con.updateDatabase(sql);

        return con.selectCursor("SELECT TransactionID, strFTime('%Y-%m-%d %H:%M:%S', TransactionDate) AS TransactionDate FROM Transactions ORDER BY TransactionID DESC LIMIT 1");
    }

    public static boolean updateTransactionIsExported(Context context,
                                                      int intTransactionID,
                                                      int intIsExported) {
        conSqLite con = new conSqLite(context);

        String sql = String.format("UPDATE Transactions SET IsExported = %s WHERE TransactionID = %s", intIsExported, intTransactionID);
        con.updateDatabase(sql);

        con.close();
        return true;
    }

    public static Cursor selectTransactionsForPublish(Context context, int intTransactionID) {
        // The LEFT JOIN keeps transactions whose ClientID has no Client row, and those come back
        // with a null AccountNumber and ClientName.
        String sql = "SELECT T.TransactionID, T.TransactionType, strFTime('%Y-%m-%d %H:%M:%S', T.TransactionDate) AS TransactionDate, T.ClientID, T.TransactionAmount, T.CurrencyRate, T.CurrencyID, T.UserID,\n" +
                "C.AccountNumber, C.ClientName\n" +
                "FROM Transactions AS T\n" +
                "LEFT JOIN Client AS C ON T.ClientID = C.ClientID\n" +
                " WHERE T.IsExported = 0";

        // Zero or a negative ID returns every unexported transaction; a positive ID narrows the
        // result to that one row, which must still be unexported.
        if (intTransactionID > 0) {
            sql += String.format(" AND T.TransactionID = %s", intTransactionID);
        }

        conSqLite con = new conSqLite(context);

        return con.selectCursor(sql);
    }
}
