/*
 * Holds one client row as a value object and provides static helpers that read and write the local
 * Client table through conSqLite, each building its SQL with String.format. A client has two keys:
 * ClientTableID, the local row key, and ClientID, which updateClientIsExported can overwrite and
 * which insertClient treats as unmatched when it is 0. The lookup helpers convert between the two
 * keys. Text values are escaped by doubling single quotes so they stay inside their SQL literals.
 * Write and lookup helpers open and close their own connection, while the cursor-returning selects
 * leave closing the cursor to the caller.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Serializable;

/**
 * Serializable, so every field must stay a serializable type; all of them are primitives or
 * Strings.
 */
public class clsClient implements Serializable {

    /**
     * Local row key, distinct from intClientID; the static lookups below convert between the two.
     */
    int intClientTableID;
    int intClientID;
    String strAccountNumber;
    String strClientName;
    String strAddress;
    int intCurrencyID;
    String strPhoneNumber;
    /**
     * Balance captured at construction; getCurrentBalanceFromLocalDatabase rereads the stored
     * value instead.
     */
    double dblCurrentBalance;
    String strBalanceDate;
    String strGoogleMapLocationURL;
    String strDefaultItemPriceType;

    /**
     * intCurrencyID comes before strAddress here, unlike the field order, so callers mapping
     * cursor columns must follow this signature.
     */
    public clsClient(int intClientTableID, int intClientID, String strAccountNumber,
                     String strClientName, int intCurrencyID,
                     String strAddress, String strPhoneNumber,  double dblCurrentBalance,
                     String strBalanceDate, String strGoogleMapLocationURL, String strDefaultItemPriceType)    {

        this.intClientTableID = intClientTableID;
        this.intClientID = intClientID;
        this.strAccountNumber = strAccountNumber;
        this.strClientName = strClientName;
        this.intCurrencyID = intCurrencyID;
        this.strAddress =strAddress;
        this.strPhoneNumber =strPhoneNumber;
        this.dblCurrentBalance = dblCurrentBalance;
        this.strBalanceDate = strBalanceDate;
        this.strGoogleMapLocationURL = strGoogleMapLocationURL;
        this.strDefaultItemPriceType = strDefaultItemPriceType;
    }

    public int getClientTableID() {
        return this.intClientTableID;
    }

    public int getClientID() {
        return this.intClientID;
    }

    public String getGoogleMapLocationURL() {
        return this.strGoogleMapLocationURL;
    }

    public String getDefaultItemPriceType()  {
        return this.strDefaultItemPriceType;
    }

    public static boolean updateClientBalance(Context context, int intClientID, double dblCurrentBalance, String strBalanceDate) {
        conSqLite con = new conSqLite(context);
        // Doubling quotes keeps a date such as O'x inside the literal; a null date passes through
        // and %s writes the text null between the quotes.
        String strEscapedBalanceDate = strBalanceDate == null ? null : strBalanceDate.replace("'", "''");
        // %s formats the double with Double.toString, which is locale-independent, so 1250.5
        // becomes CurrentBalance = 1250.5 with a dot even on comma-decimal locales.
        String sql = String.format("UPDATE Client SET CurrentBalance = %s, BalanceDate = '%s' WHERE ClientID = %s",
                dblCurrentBalance, strEscapedBalanceDate, intClientID);
        con.updateDatabase(sql);
        con.close();
        // Returns true whatever the update did, so callers cannot detect a missing ClientID from
        // this value.
        return true;
    }

    public static int getClientTableID_ByClientID(Context context, int intClientID) {
        conSqLite con = new conSqLite(context);
        // 0 stays as the result when no row matches or the query throws, so 0 means not found.
        int intClientTableID =  0;
        try {
            Cursor c = con.selectCursor(String.format("SELECT ClientTableID FROM Client WHERE ClientID = %s", intClientID));
            if (c.moveToNext()) {
                intClientTableID = databaseHelper.getIntFromCursorByColumnName(c, "ClientTableID");
            }
            c.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            con.close();
        }
        con.close();
        return intClientTableID;
    }

    public static int getClientTableID_ByClientCode(Context context, String strClientCode) {
        conSqLite con = new conSqLite(context);
        int intClientTableID = 0;
        try {
            String strEscapedClientCode = strClientCode == null ? null : strClientCode.replace("'", "''");
            // Only the first matching row is read, so a duplicated AccountNumber yields whichever
            // row the cursor returns first.
            Cursor c = con.selectCursor(String.format("SELECT ClientTableID FROM Client WHERE AccountNumber = '%s'", strEscapedClientCode));

            if (c.moveToNext()) {
                intClientTableID = databaseHelper.getIntFromCursorByColumnName(c, "ClientTableID");
            }
            c.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            con.close();
        }
        con.close();
        return intClientTableID;
    }

    /**
     * Reverse of getClientTableID_ByClientID, again returning 0 when nothing matches or the query
     * fails.
     */
    public static int getClientID_ByClientTableID(Context context, int intClientTableID) {
        conSqLite con = new conSqLite(context);
        int intClientID = 0;
        try {
            Cursor c = con.selectCursor(String.format("SELECT ClientID FROM Client WHERE ClientTableID = %s", intClientTableID));

            if (c.moveToNext()) {
                intClientID = databaseHelper.getIntFromCursorByColumnName(c, "ClientID");
            }
            c.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            con.close();
        }
        con.close();
        return intClientID;
    }

    public String getAccountNumber() {
        return this.strAccountNumber;
    }

    public String getClientName() {
        return this.strClientName;
    }

    public String getAddress() {
        return  this.strAddress;
    }

    public int getCurrencyID() {
        return this.intCurrencyID;
    }

    public String getPhoneNumber() {
        return this.strPhoneNumber;
    }

    public String getBalanceDate() {
        return this.strBalanceDate;
    }

    public double getCurrentBalance() {
        return this.dblCurrentBalance;
    }

    public double getCurrentBalanceFromLocalDatabase(Context context) {

        conSqLite con = new conSqLite(context);
        // Queries by this object's ClientID, not by ClientTableID.
        double dblBalance = con.selectDouble(String.format("SELECT CurrentBalance FROM Client WHERE ClientID = %s", this.getClientID()));
        con.close();
        return dblBalance;
    }

    /**
     * Every text argument except strDefaultItemPriceType is trimmed, so a null in any of them
     * throws NullPointerException before the database is opened.
     */
    public  static int insertClient(Context context, int intClientID, String strAccountType, String strAccountNumber,
                                    String strClientName, int intCurrencyID, String strAddress, String strPhoneNumber,
                                    String strEmailAddress, double dblCurrentBalance, String strBalanceDate,
                                    String strGoogleMapLocationURL, int intIsExported, String strDefaultItemPriceType)   {


        //Inserts the client, or updates it when the ClientID already exists, and returns the highest ClientTableID

        int intClientTableID_Inserted = 0;

        strAccountType = strAccountType.trim().replace("'","''");
        strAccountNumber = strAccountNumber.trim().replace("'","''");
        strClientName = strClientName.trim().replace("'","''");
        strAddress = strAddress.trim().replace("'","''");
        strPhoneNumber = clsCommon.getDigitsOnlyFromString(strPhoneNumber.trim().replace("'", "''"));
        strEmailAddress = strEmailAddress.trim().replace("'","''");
        strBalanceDate = strBalanceDate.trim().replace("'","''");
        strGoogleMapLocationURL = strGoogleMapLocationURL.trim().replace("'","''");
        strDefaultItemPriceType = strDefaultItemPriceType == null ? null : strDefaultItemPriceType.replace("'","''");

        conSqLite con = new conSqLite(context);

        String sql;
        int intAccountCount;
        boolean blnInsertNewAccount;

        // The ClientID <> 0 condition means a ClientID of 0 never counts as existing, so two calls
        // with 0 insert two separate rows.
        sql = String.format("SELECT COUNT(1) AS ClientsCount FROM Client WHERE ClientID = %s AND ClientID <> 0", intClientID);
        intAccountCount = con.selectInteger(sql);
        if (intAccountCount == 0)  {
            blnInsertNewAccount = true;
        }
        else {
            blnInsertNewAccount = false;
        }

        String sqlInsertOrUpdate;

        if (blnInsertNewAccount)  {
            sqlInsertOrUpdate = String.format("INSERT INTO Client (ClientID, AccountType, AccountNumber, ClientName, CurrencyID, Address, PhoneNumber, EmailAddress, CurrentBalance, BalanceDate, GoogleMapLocationURL, IsExported, DefaultItemPriceType) VALUES (%s, '%s', '%s', '%s', %s, '%s', '%s', '%s', %s, '%s', '%s', %s, '%s')",
                    intClientID, strAccountType, strAccountNumber, strClientName, intCurrencyID, strAddress, strPhoneNumber, strEmailAddress, dblCurrentBalance, strBalanceDate, strGoogleMapLocationURL, intIsExported, strDefaultItemPriceType );
        }
        else {
            // The update path leaves IsExported unchanged; intIsExported is only written when a
            // new row is inserted.
            sqlInsertOrUpdate = String.format("UPDATE Client SET AccountType = '%s', AccountNumber = '%s', ClientName = '%s', CurrencyID = %s, Address = '%s', PhoneNumber = '%s', EmailAddress = '%s', CurrentBalance = %s, BalanceDate = '%s', GoogleMapLocationURL = '%s', DefaultItemPriceType = '%s' WHERE ClientID = %s",
                    strAccountType, strAccountNumber, strClientName, intCurrencyID, strAddress, strPhoneNumber, strEmailAddress, dblCurrentBalance, strBalanceDate, strGoogleMapLocationURL, strDefaultItemPriceType, intClientID );
        }
        con.updateDatabase(sqlInsertOrUpdate);

        // This is the table-wide maximum; after an update it need not be the updated client's row,
        // which getClientTableID_ByClientID returns instead.
        intClientTableID_Inserted = con.selectInteger("SELECT MAX(ClientTableID) FROM Client");
        con.close();

        return intClientTableID_Inserted;

    }



    public static boolean deleteAllClients(Context context )   {
        conSqLite con = new conSqLite(context);

        // Clears every client row and, like the other writers, always returns true.
        con.updateDatabase("DELETE FROM Client");
        con.close();
        return true;

    }

    public static Cursor selectClientOfflineBalance(Context context, int intClientID)  {

        //This function returns the account balance for the
        //given client by a cursor that has a single row in it

        String sql = "SELECT CurrentBalance, CurrencyID, BalanceDate " +
                "FROM Client WHERE ClientID = " + intClientID ;
        conSqLite con = new conSqLite(context);

        return con.selectCursor(sql);
    }


    public static Cursor selectAllClientsForSharedDataSearch(Context context, String strAccountType)  {

        // When the company setting is on, the account type argument is ignored and clients of
        // every type are returned.
        if (clsCompanyInfo.getShowAllAccountTypesInInvoiceForMobileApp(context)) {
            strAccountType = "";
        }

        String sql =  "SELECT\n" +
                "ClientTableID, ClientID, AccountNumber, ClientName, CurrentBalance,\n" +
                "CurrencyID, Address, PhoneNumber, " +
                "BalanceDate, GoogleMapLocationURL, DefaultItemPriceType\n"+
                "FROM Client\n" ;
                // An empty account type adds no WHERE clause; a null one throws here unless the
                // setting above replaced it with an empty string.
                if (!strAccountType.equals("")) {
                    sql += String.format("WHERE AccountType = '%s'\n", strAccountType.replace("'", "''"));
                }
                // NOCASE makes adam sort before Bob, where plain byte order would put Bob first.
                sql += "ORDER BY ClientName COLLATE NOCASE";

        conSqLite con = new conSqLite(context);
        return con.selectCursor(sql);
    }

    public static Cursor searchClient(Context context, String strSearchText, String strAccountType, int limit, int offset, CancellationSignal cancellationSignal)  {

        strSearchText = strSearchText.trim().replace("'","''");
        // Both inputs are trimmed, so a null search text or account type throws
        // NullPointerException.
        strAccountType = strAccountType.trim().replace("'", "''");

        String sql = "SELECT ClientTableID, ClientID, AccountNumber, ClientName, CurrentBalance, CurrencyID, Address, PhoneNumber, BalanceDate, GoogleMapLocationURL FROM Client WHERE 1 = 1";

        // The type filter applies only when a type is given and the company setting does not show
        // all types.
        if (!strAccountType.equals("") && !clsCompanyInfo.getShowAllAccountTypesInInvoiceForMobileApp(context)) {
            sql += String.format(" AND (AccountType = '%s')", strAccountType);
        }
        // The parenthesis opened here is closed on the ORDER BY line, so for text ab the name
        // matches anywhere (%ab%) or the phone starts with ab, and both stay under the type
        // filter.
        sql += " AND (ClientName LIKE '%" + strSearchText + "%'" ;
        sql += " OR PhoneNumber LIKE '" + strSearchText + "%'" ;
        // Paging: limit 20 with offset 40 returns rows 41 to 60 of the name-ordered result.
        sql += String.format(") ORDER BY ClientName LIMIT %s OFFSET %s", limit, offset);

        conSqLite con = new conSqLite(context);
        return con.selectCursor(sql);
    }




    public static int getAccountsCount(Context context)  {
        conSqLite con = new conSqLite(context);
        int intAccountsCount =  con.selectInteger("SELECT COUNT(1) AS ClientsCount FROM Client");
        con.close();
        return intAccountsCount;
    }




    /**
     * Rows are matched by ClientTableID because this call replaces the ClientID and AccountNumber
     * themselves.
     */
    public static boolean updateClientIsExported(Context context, int intClientTableID, int intIsExported, int intClientID_Inserted, String strAccountNumber)   {
        conSqLite con = new conSqLite(context);
        String strEscapedAccountNumber = strAccountNumber == null ? null : strAccountNumber.replace("'", "''");
        String sql = String.format("UPDATE Client SET IsExported = %s, ClientID = %s, AccountNumber = '%s' WHERE ClientTableID = %s", intIsExported, intClientID_Inserted, strEscapedAccountNumber, intClientTableID);

        con.updateDatabase(sql);
        con.close();
        return true;
    }

    /**
     * An intClientTableID of 0 or less returns every client, not a single row.
     */
    public static Cursor selectClientByClientTableID(Context context, int intClientTableID)  {

        String sql = "SELECT * FROM Client";

        if (intClientTableID > 0) {
            sql += String.format(" WHERE ClientTableID = %s", intClientTableID);
        }

        conSqLite con = new conSqLite(context);
        return con.selectCursor(sql);
    }

    /**
     * An intClientTableID of 0 or less selects all unexported clients.
     */
    public static Cursor selectClientsForPublish(Context context, int intClientTableID)  {
        // IsExported = 0 stays in both cases, so an already exported client yields an empty cursor
        // even when its ClientTableID is given.
        String sql = "SELECT * FROM Client WHERE IsExported = 0";

        if (intClientTableID > 0) {
            sql += String.format(" AND ClientTableID = %s", intClientTableID);
        }

        conSqLite con = new conSqLite(context);
        return con.selectCursor(sql);
    }


}
