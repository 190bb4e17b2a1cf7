/*
 * Records stock moves between two warehouses in local SQLite storage. Each move is a header row in
 * WarehouseTransfer plus one WarehouseTransferDetails row per item, linked by the header's ID. The
 * ID returned by insertWarehouseTransfer must be passed to insertWarehouseTransferDetails. New
 * headers start with IsExported 0. The publish queries read those headers and their details, and
 * updateWarehouseTransferIsExported then flags them. Each method opens its own conSqLite
 * connection.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

public class clsWarehouseTransfer
{
    public static int insertWarehouseTransfer(Context context, int intFromWarehouseID, int intToWarehouseID)
    {
        conSqLite con = new conSqLite(context);
        // DATE('now') stores the current UTC date as YYYY-MM-DD, and %s prints each int as plain
        // decimal text, e.g. 3 and 5 give VALUES(DATE('now'), 0, 3, 5).
        String sql = String.format("INSERT INTO WarehouseTransfer (WarehouseTransferDate, IsExported, FromWarehouseID, ToWarehouseID) VALUES(DATE('now'), 0, %s, %s);\n"
                , intFromWarehouseID, intToWarehouseID);
        con.updateDatabase(sql);

        // Read back the ID of the most recently inserted transfer
        sql = "SELECT WarehouseTransferID, strFTime('%d/%m/%Y', WarehouseTransferDate) AS WarehouseTransferDate FROM WarehouseTransfer ORDER BY WarehouseTransferID DESC LIMIT 1";
        // The row with the highest WarehouseTransferID is taken to be the one just inserted; the
        // formatted date column is selected but not read here.
        Cursor c = con.selectCursor(sql);
        // Stays 0 when the query returns no row.
        int intWarehouseTransferID_Inserted = 0;
        if (c.moveToNext())
        {
            intWarehouseTransferID_Inserted = databaseHelper.getIntFromCursorByColumnName(c, "WarehouseTransferID");
        }
        c.close();
        con.close();

        return intWarehouseTransferID_Inserted;
    }

    public static boolean insertWarehouseTransferDetails(Context context, int intWarehouseTransferID, int intItemID, int intItemQuantity)
    {
        conSqLite con = new conSqLite(context);
        String sql = String.format("INSERT INTO WarehouseTransferDetails(WarehouseTransferID, ItemID, ItemQuantity) VALUES(%s, %s, %s)"
                , intWarehouseTransferID, intItemID, intItemQuantity);
        con.updateDatabase(sql);

        con.close();
        return true;
    }

    public static boolean updateWarehouseTransferIsExported(Context context, int intWarehouseTransferID, int intIsExported)
    {
        conSqLite con = new conSqLite(context);
        // The value is written as given; setting 1 keeps the transfer out of
        // selectWarehouseTransferNotExported, which only matches IsExported = 0.
        String sql = String.format("UPDATE WarehouseTransfer SET IsExported = %s WHERE WarehouseTransferID = %s"
                , intIsExported, intWarehouseTransferID);
        con.updateDatabase(sql);

        con.close();
        return true;
    }

    public static boolean deleteAllWarehouseTransfers(Context context)
    {
        conSqLite con = new conSqLite(context);
        String sql = "DELETE FROM WarehouseTransfer";
        con.updateDatabase(sql);

        sql = "DELETE FROM WarehouseTransferDetails";
        // Detail rows are cleared as well, so none are left pointing at a deleted header.
        con.updateDatabase(sql);

        con.close();
        return true;
    }

    //*********************** For Publish*********************
    public static Cursor selectWarehouseTransferNotExported(Context context, int intWarehouseTransferID)
    {
        String sql = "SELECT WarehouseTransferID, WarehouseTransferDate, FromWarehouseID, ToWarehouseID FROM WarehouseTransfer WHERE IsExported = 0";
        // Zero or a negative ID selects every unexported transfer; a positive ID narrows the
        // result to that transfer, and only if it is still unexported.
        if (intWarehouseTransferID > 0)
        {
            sql += String.format(" AND WarehouseTransferID = %s", intWarehouseTransferID);
        }
        // The connection is left open because the caller still has to read the returned cursor,
        // and closing the database would make it unusable.
        return new conSqLite(context).selectCursor(sql);
    }

    //warehousetransfer Details
    public static Cursor selectWarehouseTransferDetailsForPublish(Context context, int intWarehouseTransferID)
    {
        String sql = String.format("SELECT ItemID, ItemQuantity FROM WarehouseTransferDetails WHERE WarehouseTransferID = %s"
                , intWarehouseTransferID);
        return new conSqLite(context).selectCursor(sql);
    }
}
