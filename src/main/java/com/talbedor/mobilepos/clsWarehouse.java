/*
 * Reads, inserts and clears rows of the local Warehouse table through conSqLite, and looks up a
 * warehouse name by its ID.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

public class clsWarehouse {
    /**
     * Returns an empty string when no warehouse matches, and reads only the first row. The cursor
     * and the connection are closed here.
     */
    public static String getWarehouseNameByWarehouseID(Context context, int intWarehouseID){
        String sql = String.format("SELECT WarehouseName FROM Warehouse WHERE WarehouseID = %s", intWarehouseID);

        conSqLite con = new conSqLite(context);

        Cursor c = con.selectCursor(sql);

        String strWarehouseName = "";

        if(c.moveToNext()){
            strWarehouseName = databaseHelper.getStringFromCursorByColumnName(c, "WarehouseName");
        }

        c.close();
        con.close();

        return strWarehouseName;
    }

    public static boolean insertWarehouse(Context context, int intWarehouseID, String strWarehouseName, int intIsDefault ){
        // Trimmed and with single quotes doubled, so the name stays one SQL string literal; for
        // example, Ali's becomes Ali''s.
        String strWarehouseNameEscaped = strWarehouseName.trim().replace("'","''");

        conSqLite con = new conSqLite(context);

        // IsDefault is stored as given; the listing queries treat 0 as non-default and sort higher
        // values first.
        String sql = String.format("INSERT INTO Warehouse (WarehouseID, WarehouseName, IsDefault) VALUES (%s, '%s', %s)", intWarehouseID, strWarehouseNameEscaped, intIsDefault);

        con.updateDatabase(sql);

        con.close();

        return true;
    }

    public static boolean deleteAllWarehouses(Context context){
        String sql = "DELETE FROM Warehouse";

        conSqLite con = new conSqLite(context);

        con.updateDatabase(sql);

        con.close();

        return true;
    }

    public static Cursor selectAllWarehouses(Context context){
        // Sorting by IsDefault DESC puts rows with a higher IsDefault ahead of rows with 0, then
        // sorts names A to Z within each group.
        String sql = "SELECT WarehouseID, WarehouseName, IsDefault FROM Warehouse ORDER BY IsDefault DESC, WarehouseName ASC";

        conSqLite con = new conSqLite(context);

        return con.selectCursor(sql);
    }

    public static Cursor selectAllWarehousesExceptDefault(Context context){
        // Only IsDefault = 0 rows remain, so the IsDefault sort has no effect and rows come back
        // in name order.
        String sql = "SELECT WarehouseID, WarehouseName FROM Warehouse WHERE IsDefault = 0 ORDER BY IsDefault DESC, WarehouseName ASC";

        conSqLite con = new conSqLite(context);

        return con.selectCursor(sql);
    }
}
