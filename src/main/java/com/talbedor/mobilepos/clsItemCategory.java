/*
 * Static helpers for the ItemCategory table that follow the same pattern as the item helpers. Each
 * call opens a conSqLite connection and builds SQL with values formatted in and single quotes
 * doubled. Writes close their connection, while the selects return a Cursor whose connection stays
 * open for the caller. insertItemCategory inserts or updates by ItemCategoryID.
 * selectItemCategoryForPublish lists rows with IsExported = 0, and updateItemCategoryIsExported
 * sets the flag and the ItemCategoryID on a row chosen by its table id.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

public class clsItemCategory {

    public static int getItemCategoryTableID(Context context,
                                             int intItemCategoryID)
    {
        conSqLite con = new conSqLite(context);

        String strSelectSqlQuery = String.format("SELECT ItemCategoryTableID FROM ItemCategory WHERE ItemCategoryID = %s",
                intItemCategoryID);
        // The value comes straight from selectInteger; this method adds no handling of its own for
        // an ItemCategoryID that has no row.
        int intItemCategoryTableID = con.selectInteger(strSelectSqlQuery);
        con.close();
        return intItemCategoryTableID;
    }

    public static boolean insertItemCategory(Context context,
                                             int intItemCategoryID,
                                             String strItemCategoryDescription,
                                             boolean blnCheckItemCategoryExistence,
                                             int intIsExported)
    {
        // A null description throws NullPointerException here, before the connection opens.
        // Surrounding spaces are trimmed and single quotes are doubled for the '...' literal.
        String strItemCategoryDescriptionEscaped = strItemCategoryDescription.trim().replace("'", "''");

        conSqLite con = new conSqLite(context);

        boolean blnInsertNewItemCategory = false;
        // Unlike insertItem, no duplicate check on the description is made; only the
        // ItemCategoryID decides between insert and update.
        if (blnCheckItemCategoryExistence == true)
        {
            String strSelectSqlQuery = String.format("SELECT COUNT(1) AS ItemCategoryCount FROM ItemCategory WHERE ItemCategoryID = %s",
                    intItemCategoryID);
            int intItemCategoryCount = con.selectInteger(strSelectSqlQuery);
            if (intItemCategoryCount == 0)
            {
                blnInsertNewItemCategory = true;
            }
            else
            {
                blnInsertNewItemCategory = false;
            }
        }
        else
        {
            // Without the check an INSERT is always issued, even if this ItemCategoryID already
            // has a row.
            blnInsertNewItemCategory = true;
        }

        //----------------------------------------------------------------------------
        String strSqlQuery = "";
        if (blnInsertNewItemCategory == true)
        {
            // ItemCategoryTableID is not in the column list, so the database assigns it.
            strSqlQuery = String.format("INSERT INTO ItemCategory" +
                            "(ItemCategoryID, ItemCategoryDescription, IsExported) VALUES (%s, '%s', %s)",
                    intItemCategoryID, strItemCategoryDescriptionEscaped, intIsExported);
        }
        else
        {
            // Only the description changes; IsExported keeps its stored value and intIsExported is
            // not used on this path.
            strSqlQuery = String.format("UPDATE ItemCategory SET ItemCategoryDescription = '%s' WHERE ItemCategoryID = %s",
                    strItemCategoryDescriptionEscaped, intItemCategoryID);
        }
        con.updateDatabase(strSqlQuery);
        con.close();
        return  true;
    }

    public static boolean deleteItemCategory(Context context,
                                             int intItemCategoryID)
    {
        String strSqlQuery = "DELETE FROM ItemCategory";
        // An ItemCategoryID of 0 means no WHERE clause, so every category is deleted.
        if (intItemCategoryID != 0)
        {
            strSqlQuery += String.format(" WHERE ItemCategoryID = %s", intItemCategoryID);
        }

        conSqLite con = new conSqLite(context);
        con.updateDatabase(strSqlQuery);
        con.close();
        return true;
    }

    public static Cursor selectAllItemCategory(Context context)
    {
        // SQLite's default BINARY collation orders the descriptions by their stored values, so for
        // ASCII text uppercase letters sort before lowercase ones.
        String strSqlQuery = "SELECT ItemCategoryTableID, ItemCategoryID, ItemCategoryDescription FROM ItemCategory ORDER BY ItemCategoryDescription";
        conSqLite con = new conSqLite(context);
        return con.selectCursor(strSqlQuery);
    }

    public static Cursor selectItemCategoryForPublish(Context context, int intItemCategoryTableID)
    {
        String strSqlQuery = "SELECT * FROM ItemCategory WHERE IsExported = 0";
        // A table id of 0 or less returns every unexported category; otherwise at most that one
        // row.
        if (intItemCategoryTableID > 0)
        {
            strSqlQuery += String.format(" AND ItemCategoryTableID = %s",
                    intItemCategoryTableID);
        }

        conSqLite con = new conSqLite(context);
        return con.selectCursor(strSqlQuery);
    }

    public static boolean updateItemCategoryIsExported(Context context,
                                                      int intIsExported,
                                                      int intItemCategoryID,
                                                      int intItemCategoryTableID)
    {
        conSqLite con = new conSqLite(context);
        // The row is chosen by ItemCategoryTableID, and its ItemCategoryID is overwritten along
        // with the flag.
        String strSqlQuery = String.format("UPDATE ItemCategory" +
                        " SET IsExported = %s," +
                        " ItemCategoryID = %s" +
                        " WHERE ItemCategoryTableID = %s",
                intIsExported,
                intItemCategoryID,
                intItemCategoryTableID);

        con.updateDatabase(strSqlQuery);
        con.close();
        return true;
    }

}
