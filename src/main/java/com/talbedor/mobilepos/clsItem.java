/*
 * Static helpers that read and write the Item table of the local SQLite database, each call
 * opening its own conSqLite connection. Writes build SQL text with values formatted in and single
 * quotes doubled, run it through updateDatabase, then close the connection. Methods that return a
 * Cursor do not close their connection, so the caller reads rows from it afterwards. insertItem
 * and updateItem first count other rows with the same name and throw ITEM_ALREADY_EXISTS before
 * writing anything. searchItem binds its search text as arguments and takes its price column from
 * getPriceColumn.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public class clsItem {
    // Returns the ItemTableID of the specified ItemID
    public static int getItemTableID_ByItemID(Context context,
                                            int intItemID)
    {
        // Stays 0 when no row has this ItemID or when the query throws, so callers cannot tell a
        // missing item from a failed read.
        int intItemTableID = 0;
        conSqLite con = new conSqLite(context);
        try
        {
            String strSelectQuery = String.format("SELECT ItemTableID FROM Item WHERE ItemID = %s",
                    intItemID);
            Cursor c = con.selectCursor(strSelectQuery);
            // Only the first matching row is read; if several rows share the ItemID, the first one
            // the cursor returns wins.
            if (c.moveToNext()) {
                intItemTableID = databaseHelper.getIntFromCursorByColumnName(c, "ItemTableID");
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            con.close();
        }
        con.close();
        return intItemTableID;
    }

    /**
     * Inserts or updates a row keyed by ItemID and returns MAX(ItemTableID). Barcode, code and
     * name must be non-null because they are trimmed. With the existence check on, the name check
     * below leaves out the row with this ItemID, which is the one updated; any other stored
     * ItemName equal to the name throws ITEM_ALREADY_EXISTS before anything is written.
     */
    public static int insertItem(Context context,
                                 int intItemID,
                                 String strItemName,
                                 String strItemBarcode,
                                 String strItemCode,
                                 double dblSalePrice,
                                 int intSalePriceCurrencyID,
                                 double dblCostPrice,
                                 int intCostPriceCurrencyID,
                                 double dblWholesalePrice1,
                                 double dblWholesalePrice2,
                                 double dblItemQuantity,
                                 int intItemCategoryTableID,
                                 int intItemCategoryID,
                                 boolean blnCheckItemExistence,
                                 int intIsExported,
                                 String strUnitType,
                                 double dblUnitPacking)
            throws Exception
    {
        // Trimming and then doubling single quotes lets each value sit inside a '...' literal, so
        // " O'Neil " is stored as O'Neil (written O''Neil in the SQL). A null barcode, code or
        // name throws NullPointerException here, before any connection is opened.
        String strItemBarcodeEscaped = strItemBarcode.trim().replace("'", "''");
        String strItemCodeEscaped = strItemCode.trim().replace("'", "''");
        String strItemNameEscaped = strItemName.trim().replace("'", "''");
        // UnitType is not trimmed, unlike the other strings, and a null is formatted by
        // String.format into the quoted text 'null'.
        String strUnitTypeEscaped = strUnitType == null ? null : strUnitType.replace("'", "''");

        conSqLite con = new conSqLite(context);

        //----------------------------------------------------------------------------
        String strSelectSqlQuery = String.format("SELECT COUNT(1) AS ItemCount FROM Item WHERE ItemName = '%s'",
                        strItemNameEscaped);
        // With the existence check on, the row with this ItemID is the one updated below, so it is
        // left out.
        Cursor cItemCount = con.selectCursor(strSelectSqlQuery + (blnCheckItemExistence ? " AND ItemID <> ?" : ""),
                blnCheckItemExistence ? new String[]{String.valueOf(intItemID)} : null);
        // COUNT(1) always yields exactly one row, so moveToNext succeeds and column 0 holds the
        // count, zero included.
        cItemCount.moveToNext();
        int intItemCount = cItemCount.getInt(0);
        cItemCount.close();
        // Example: with the check on, renaming ItemID 7 to Tea passes when only row 7 is named Tea
        // but throws when ItemID 9 is named Tea. With the check off, any stored row with that name
        // counts, including one with the same ItemID.
        if (intItemCount > 0)
        {
            // The connection is closed before throwing, because the caller never receives it.
            con.close();
            throw new Exception("ITEM_ALREADY_EXISTS");
        }
        //----------------------------------------------------------------------------

        boolean blnInsertNewItem = false;
        // With the check on, whether the ItemID is already stored decides between insert and
        // update.
        if (blnCheckItemExistence == true)
        {
            strSelectSqlQuery = String.format("SELECT COUNT(1) AS ItemCount FROM Item WHERE ItemID = %s",
                    intItemID);
            intItemCount = con.selectInteger(strSelectSqlQuery);
            if (intItemCount == 0)
            {
                blnInsertNewItem = true;
            }
            else
            {
                blnInsertNewItem = false;
            }
        }
        else
        {
            // Without the check an INSERT is always issued, even if a row with this ItemID already
            // exists.
            blnInsertNewItem = true;
        }

        //----------------------------------------------------------------------------
        String strSqlQuery = "";
        if (blnInsertNewItem == true)
        {
            // ItemTableID is left out of the column list, so the database assigns it. Doubles go
            // through %s, which uses Double.toString: 12.5 stays 12.5 and 1.0E7 is written in
            // exponent form, which SQLite still reads as a number.
            strSqlQuery = String.format("INSERT INTO Item" +
                    "(ItemID, ItemName, ItemBarcode, ItemCode, SalePrice, SalePriceCurrencyID, " +
                    "CostPrice, CostPriceCurrencyID, WholesalePrice1, WholesalePrice2, " +
                    "ItemQuantity, ItemCategoryTableID, ItemCategoryID, IsExported, " +
                    "UnitType, UnitPacking)" +
                    "VALUES (%s, '%s', '%s', '%s', %s, %s, " +
                    "%s, %s, %s, %s, " +
                    "%s, %s, %s, %s, " +
                    "'%s', %s)",
                    intItemID,
                    strItemNameEscaped,
                    strItemBarcodeEscaped,
                    strItemCodeEscaped,
                    dblSalePrice,
                    intSalePriceCurrencyID,
                    dblCostPrice,
                    intCostPriceCurrencyID,
                    dblWholesalePrice1,
                    dblWholesalePrice2,
                    dblItemQuantity,
                    intItemCategoryTableID,
                    intItemCategoryID,
                    intIsExported,
                    strUnitTypeEscaped,
                    dblUnitPacking
            );
        }
        else
        {
            // Only rows with this ItemID change. IsExported is not touched on this path, so
            // intIsExported only matters for inserts.
            strSqlQuery = String.format("UPDATE Item SET " +
                    "ItemName = '%s', " +
                    "ItemBarcode = '%s', " +
                    "ItemCode = '%s', " +
                    "SalePrice = %s, " +
                    "SalePriceCurrencyID = %s, " +
                    "CostPrice = %s, " +
                    "CostPriceCurrencyID = %s, " +
                    "WholesalePrice1 = %s, " +
                    "WholesalePrice2 = %s, " +
                    "ItemQuantity = %s, " +
                    "ItemCategoryTableID = %s, " +
                    "ItemCategoryID = %s, " +
                    "UnitType = '%s', " +
                    "UnitPacking = %s " +
                    "WHERE ItemID = %s",
                    strItemNameEscaped,
                    strItemBarcodeEscaped,
                    strItemCodeEscaped,
                    dblSalePrice,
                    intSalePriceCurrencyID,
                    dblCostPrice,
                    intCostPriceCurrencyID,
                    dblWholesalePrice1,
                    dblWholesalePrice2,
                    dblItemQuantity,
                    intItemCategoryTableID,
                    intItemCategoryID,
                    strUnitTypeEscaped,
                    dblUnitPacking,
                    intItemID
            );
        }
        con.updateDatabase(strSqlQuery);

        // The result is the largest ItemTableID in the whole table, so after an UPDATE it can
        // belong to a different row than the one changed.
        int intItemTableID_Inserted = con.selectInteger("SELECT MAX(ItemTableID) FROM Item");
        con.close();
        return intItemTableID_Inserted;
    }

    /**
     * An ItemID of 0 means no WHERE clause, so every row in Item is deleted. Returns true whenever
     * updateDatabase does not throw.
     */
    public static boolean deleteItem(Context context,
                                               int intItemID)
    {
        String strSqlQuery = "DELETE FROM Item";
        if (intItemID != 0)
        {
            strSqlQuery += String.format(" WHERE ItemID = %s",
                    intItemID);
        }

        conSqLite con = new conSqLite(context);
        con.updateDatabase(strSqlQuery);
        con.close();
        return true;
    }

    /**
     * Returns up to 100 items whose barcode starts with the barcode text and whose name contains
     * the description text. Both filters are joined with AND. The cursor's connection is left open
     * for the caller.
     */
    public static Cursor searchItem(Context context,
                                    String strSearchBarcodeText,
                                    String strSearchItemDescription,
                                    String strDefaultItemPriceType)
    {
        if (strSearchBarcodeText == null)
        {
            strSearchBarcodeText = "";
        }
        strSearchBarcodeText = clsCommon.getEnglishNumbersFromArabic(strSearchBarcodeText.trim());

        strSearchItemDescription = clsCommon.getEnglishNumbersFromArabic(strSearchItemDescription.trim());
        if (strSearchItemDescription == null) {
            strSearchItemDescription = "";
        }
        strSearchItemDescription = strSearchItemDescription.trim();

        // The price column is concatenated into the SQL rather than bound. It is always aliased
        // SalePrice so readers see one name.
        String priceColumn = getPriceColumn(strDefaultItemPriceType);

        // Arguments are added in the same order their ? placeholders are appended, so the
        // positions always line up.
        ArrayList<String> selectionArgs = new ArrayList<>();
        StringBuilder searchConditions = new StringBuilder();

        if (!strSearchBarcodeText.isEmpty()) {
            searchConditions.append("ItemBarcode LIKE ? ESCAPE '\\'");
            // The barcode is a prefix match: 590 finds 5901234 but not 1590. After escapeLike, a %
            // or _ typed by the user is matched literally instead of acting as a wildcard.
            selectionArgs.add(escapeLike(strSearchBarcodeText) + "%");
        }

        if (!strSearchItemDescription.isEmpty()) {
            if (searchConditions.length() > 0) {
                searchConditions.append(" AND ");
            }
            searchConditions.append("ItemName LIKE ? ESCAPE '\\'");
            // The name may match anywhere: tea finds Green Tea, and SQLite's LIKE ignores case for
            // ASCII letters by default.
            selectionArgs.add("%" + escapeLike(strSearchItemDescription) + "%");
        }

        // With both inputs empty the WHERE clause still needs a condition, so every item is
        // returned, up to the limit.
        if (searchConditions.length() == 0) {
            // Dummy condition for empty search
            searchConditions.append("1 = 1");
        }

        // ItemBarcode is returned under the column name ItemCode. Rows are sorted by name ignoring
        // ASCII case and cut at 100.
        String sql =
                "SELECT ItemTableID, ItemID, ItemBarcode AS ItemCode, ItemName, " + priceColumn + " AS SalePrice, " +
                        "SalePriceCurrencyID, CostPrice, CostPriceCurrencyID, ItemQuantity " +
                        "FROM Item WHERE " + searchConditions +
                        " ORDER BY ItemName COLLATE NOCASE LIMIT 100";

        conSqLite con = new conSqLite(context);
        return con.selectCursor(sql, selectionArgs.toArray(new String[0]));
    }

    /**
     * The Item column that holds a customer's price type. Only identifier-shaped names pass. For
     * example, WholesalePrice1 is kept, while blank, null or "SalePrice;--" fall back to SalePrice.
     */
    public static String getPriceColumn(String strDefaultItemPriceType) {
        String priceColumn = strDefaultItemPriceType;
        if (priceColumn == null || priceColumn.trim().isEmpty()) {
            priceColumn = "SalePrice";
        }
        // Surrounding spaces are dropped before the shape test, so " WholesalePrice2 " becomes
        // WholesalePrice2.
        priceColumn = priceColumn.trim();
        // Only the shape is checked, not whether Item has such a column; a well-formed name that
        // is not a column still reaches the SELECT in searchItem.
        if (!priceColumn.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            priceColumn = "SalePrice";
        }
        return priceColumn;
    }

    /**
     * The backslash is doubled first, so the backslashes added for % and _ are not doubled again.
     * For example, 50%_a\b becomes 50\%\_a\\b, which fits the ESCAPE '\' clauses in searchItem.
     */
    private static String escapeLike(String value) {
        return value.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * Counts every row in Item, whatever its IsExported value.
     */
    public static int getItemsCount(Context context)
    {
        conSqLite con = new conSqLite(context);
        int intItemsCount = con.selectInteger("SELECT COUNT(1) AS ItemsCount FROM Item");
        con.close();
        return intItemsCount;
    }

    public static Cursor selectItemByBarcodeID(Context context,
                                               String strItemBarcode,
                                               int intItemID)
    {
        // "select item by scanned item barcode"
        strItemBarcode = clsCommon.getEnglishNumbersFromArabic(strItemBarcode.trim().replace("'", "''"));
        String strSelectSqlQuery = "SELECT ItemTableID, ItemID, ItemName, ItemBarcode, ItemCode, CostPrice, CostPriceCurrencyID, SalePrice, " +
                "SalePriceCurrencyID, WholesalePrice1, WholesalePrice2, ItemQuantity " +
                "FROM Item WHERE 1 = 1";
        // An empty barcode drops this filter. The match is exact on either column, so ABC finds
        // rows whose ItemBarcode or ItemCode is ABC.
        if (!strItemBarcode.equals(""))
        {
            strSelectSqlQuery += String.format(" AND (ItemBarcode = '%s' OR ItemCode = '%s')",
                    strItemBarcode, strItemBarcode);
        }
        // An ItemID of 0 or less adds no ID filter; with an empty barcode as well, every item is
        // returned.
        if (intItemID > 0)
        {
            strSelectSqlQuery += String.format(" AND ItemID = %s",
                    intItemID);
        }
        // log tag = "SqLite"
        Log.w("SqLite", strSelectSqlQuery);

        conSqLite con = new conSqLite(context);
        return con.selectCursor(strSelectSqlQuery);
    }

    /**
     * Only rows with IsExported = 0 are selected. An ItemTableID of 0 or less returns all of them,
     * otherwise at most that one row.
     */
    public static Cursor selectItemsForPublish(Context context, int intItemTableID)
    {
        String strSqlQuery = "SELECT ItemTableID, ItemID, ItemName, ItemCategoryID, " +
                "CostPrice, SalePrice, SalePriceCurrencyID, WholesalePrice1, WholesalePrice2 " +
                "FROM Item WHERE IsExported = 0";
        if (intItemTableID > 0)
        {
            strSqlQuery += String.format(" AND ItemTableID = %s",
                    intItemTableID);
        }

        conSqLite con = new conSqLite(context);
        return con.selectCursor(strSqlQuery);
    }

    /**
     * Returns every column of the single row with this ItemTableID, or an empty cursor when there
     * is none.
     */
    public static Cursor selectItemsForEdit(Context context, int intItemTableID)
    {
        String strSqlQuery = String.format("SELECT * FROM Item WHERE ItemTableID = %s",
                intItemTableID);

        conSqLite con = new conSqLite(context);
        return con.selectCursor(strSqlQuery);
    }

    /**
     * Sets both the export flag and ItemID on the row chosen by ItemTableID, so a row's ItemID can
     * be replaced here.
     */
    public static boolean updateItemIsExported(Context context,
                                                         int intIsExported,
                                                         int intItemID,
                                                         int intItemTableID)
    {
        conSqLite con = new conSqLite(context);
        String strSqlQuery = String.format("UPDATE Item" +
                " SET IsExported = %s," +
                " ItemID = %s" +
                " WHERE ItemTableID = %s",
                intIsExported,
                intItemID,
                intItemTableID);

        con.updateDatabase(strSqlQuery);
        con.close();
        return true;
    }

    /**
     * Rows are picked by ItemTableID, not by ItemID. One currency id fills both
     * SalePriceCurrencyID and CostPriceCurrencyID. IsExported is reset to 0, so
     * selectItemsForPublish picks the row up again.
     */
    public static boolean updateItem(Context context,
                                                int intItemTableID,
                                                String strItemName,
                                                double dblSalePrice,
                                                int intCurrencyID,
                                                double dblCostPrice,
                                                int intItemCategoryTableID,
                                                int intItemCategoryID)
            throws Exception
    {
        // Unlike insertItem, the name is not trimmed. A null name becomes the quoted text 'null'
        // in both queries.
        String strItemNameEscaped = strItemName == null ? null : strItemName.replace("'", "''");

        conSqLite con = new conSqLite(context);
        //----------------------------------------------------------------------------
        String strSelectSqlQuery = String.format("SELECT COUNT(1) AS ItemCount FROM Item" +
                        " WHERE ItemName = '%s' AND ItemTableId <> %s",
                strItemNameEscaped, intItemTableID);
        // The row being edited is left out, so saving row 4 under its own current name passes.
        int intItemCount = con.selectInteger(strSelectSqlQuery);
        if (intItemCount > 0)
        {
            con.close();
            throw new Exception("ITEM_ALREADY_EXISTS");
        }
        //----------------------------------------------------------------------------
        String strSqlQuery = String.format("UPDATE Item SET " +
                "ItemName = '%s'," +
                " SalePrice = %s," +
                " SalePriceCurrencyID = %s," +
                " CostPrice = %s," +
                " CostPriceCurrencyID = %s," +
                " ItemCategoryID = %s," +
                " ItemCategoryTableID = %s," +
                " IsExported = 0" +
                " WHERE ItemTableID = %s",
                strItemNameEscaped,
                dblSalePrice,
                intCurrencyID,
                dblCostPrice,
                intCurrencyID,
                intItemCategoryID,
                intItemCategoryTableID,
                intItemTableID
        );
        con.updateDatabase(strSqlQuery);
        con.close();
        return true;
    }
}
