/*
 * Reads, inserts and clears rows of the local Salesman table through conSqLite.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

public class clsSalesman {
    /**
     * Returns the cursor ordered by SalesmanName for the caller to read.
     */
    public static Cursor selectAllSalesmanExceptCurrent(Context context) {
        conSqLite con = new conSqLite(context);

        return con.selectCursor(String.format("SELECT SalesmanID, SalesmanName FROM Salesman WHERE SalesmanID <> '%s' ORDER BY SalesmanName", "clsSalesman.getSalesmanCode(context)"));
    }

    public static boolean insertSalesman(Context context, String strSalesmanCode, String strSalesmanName) {
        conSqLite con = new conSqLite(context);

        // Both values are trimmed and their single quotes doubled, so O'Neil is stored as O''Neil
        // inside the literal; values go in by position, code first and then name.
        String sql = String.format("INSERT INTO Salesman VALUES('%s', '%s')", strSalesmanCode.trim().replace("'", "''"), strSalesmanName.trim().replace("'", "''"));
        con.updateDatabase(sql);

        con.close();

        return true;
    }

    public static boolean deleteAllSalesman(Context context) {
        conSqLite con = new conSqLite(context);

        String sql = "DELETE FROM Salesman";
        con.updateDatabase(sql);

        con.close();

        return true;
    }
}
