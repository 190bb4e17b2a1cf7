package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

/**
 * Static helpers over the ItemCategory table. Each call opens its own conSqLite. Cursor-returning
 * methods leave closing the Cursor to the caller.
 */
public class clsItemCategory {

    public static int getItemCategoryTableID(Context local,
                                             int intItemCategoryID)
    {
        conSqLite con = new conSqLite(local);

        String strSelectSqlQuery = String.format("SELECT ItemCategoryTableID FROM ItemCategory WHERE ItemCategoryID = %s",
                intItemCategoryID);
        int intItemCategoryTableID = con.selectInteger(strSelectSqlQuery);
        con.close();
        return intItemCategoryTableID;
    }

    /**
     * Inserts or updates by ItemCategoryID. Unlike items, there is no duplicate-description check.
     * The description must be non-null because it is trimmed. The update changes only the
     * description and leaves IsExported as stored. Always returns true.
     */
    public static boolean insertItemCategory(Context local,
                                             int intItemCategoryID,
                                             String strItemCategoryDescription,
                                             boolean blnCheckItemCategoryExistence,
                                             int intIsExported)
    {
        String strItemCategoryDescriptionEscaped = strItemCategoryDescription.trim().replace("'", "''");

        conSqLite con = new conSqLite(local);

        boolean blnInsertNewItemCategory = false;
        // Passing false skips the lookup and always inserts, even when the ItemCategoryID exists.
        if (blnCheckItemCategoryExistence == true)
        {
            String strSelectSqlQuery = String.format("SELECT COUNT(1) AS ItemCategoryCount FROM ItemCategory WHERE ItemCategoryID = %s",
                    intItemCategoryID);
            int intItemCount = con.selectInteger(strSelectSqlQuery);
            if (intItemCount == 0)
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
            blnInsertNewItemCategory = true;
        }

        //----------------------------------------------------------------------------
        String strSqlQuery = "";
        if (blnInsertNewItemCategory == true)
        {
            strSqlQuery = String.format("INSERT INTO ItemCategory" +
                            "(ItemCategoryID, ItemCategoryDescription, IsExported) VALUES (%s, '%s', %s)",
                    intItemCategoryID, strItemCategoryDescriptionEscaped, intIsExported);
        }
        else
        {
            strSqlQuery = String.format("UPDATE ItemCategory SET ItemCategoryDescription = '%s' WHERE ItemCategoryID = %s",
                    strItemCategoryDescriptionEscaped, intItemCategoryID);
        }
        con.updateDatabase(strSqlQuery);
        con.close();
        return  true;
    }

    /**
     * intItemCategoryID 0 removes every category.
     */
    public static boolean deleteItemCategory(Context local,
                                             int intItemCategoryID)
    {
        String strSqlQuery = "DELETE FROM ItemCategory";
        if (intItemCategoryID != 0)
        {
            strSqlQuery += String.format(" WHERE ItemCategoryID = %s", intItemCategoryID);
        }

        conSqLite con = new conSqLite(local);
        con.updateDatabase(strSqlQuery);
        con.close();
        return true;
    }

    public static Cursor selectAllItemCategory(Context local)
    {
        String strSqlQuery = "SELECT ItemCategoryTableID, ItemCategoryID, ItemCategoryDescription FROM ItemCategory ORDER BY ItemCategoryDescription";
        conSqLite con = new conSqLite(local);
        Cursor dt = con.selectCursor(strSqlQuery);
        return dt;
    }

    /**
     * Only rows with IsExported = 0. intItemCategoryTableID <= 0 returns all of them.
     */
    public static Cursor selectItemCategoryForPublish(Context local, int intItemCategoryTableID)
    {
        String strSqlFullyQualifiedTableNames = "SELECT * FROM ItemCategory WHERE IsExported = 0";
        if (intItemCategoryTableID > 0)
        {
            strSqlFullyQualifiedTableNames += String.format(" AND ItemCategoryTableID = %s",
                    intItemCategoryTableID);
        }

        conSqLite con = new conSqLite(local);
        Cursor dt = con.selectCursor(strSqlFullyQualifiedTableNames);
        return dt;
    }

    /**
     * Keyed by ItemCategoryTableID, this also overwrites ItemCategoryID. Always returns true.
     */
    public static boolean updateItemCategoryIsExported(Context local,
                                                      int intIsExported,
                                                      int intItemCategoryID,
                                                      int intItemCategoryTableID)
    {
        conSqLite con = new conSqLite(local);
        String strSqlFullyQualifiedTableNames = String.format("UPDATE ItemCategory" +
                        " SET IsExported = %s," +
                        " ItemCategoryID = %s" +
                        " WHERE ItemCategoryTableID = %s",
                intIsExported,
                intItemCategoryID,
                intItemCategoryTableID);

        con.updateDatabase(strSqlFullyQualifiedTableNames);
        con.close();
        return true;
    }

}
