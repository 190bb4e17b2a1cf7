/*
 * Defines and maintains the app's local SQLite schema and offers static utilities around it.
 * onCreate builds every table on a fresh install, then calls
 * createWebServiceClientPrefixTableData, which reseeds the prefix lookup table and in turn calls
 * createTableIndexes. onUpgrade instead brings an existing database forward with idempotent steps:
 * addColumnIfNotExists, IF NOT EXISTS creates and delete-then-insert seeding. The static members
 * clear transactional tables, read typed values from cursors, look up prefix paths, and copy the
 * database file out to external storage or replace it from a content Uri.
 */
package com.talbedor.mobilepos;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class databaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "EasyBill_DB";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs. The value is
     * also embedded in backup file names, so 75 gives names starting EasyBill_DB_V75_.
     */
    public static final int DATABASE_VERSION = 75;
    /**
     * Kept so onUpgrade can show its Toast, which needs a Context.
     */
    Context context;

    public databaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Empties the invoice, inventory, payment, warehouse-transfer and order tables with their
     * detail tables, leaving master data such as Client, Item, Currency and Warehouse untouched.
     * Each DELETE is a separate updateDatabase call on one connection. The method returns true
     * whatever happens.
     */
    public static boolean deleteAllTransactions(Context context) {
        conSqLite con = new conSqLite(context);
        String sql = "";

        sql = "DELETE FROM Invoice";
        con.updateDatabase(sql);

        sql = "DELETE FROM InvoiceDetails";
        con.updateDatabase(sql);

        sql = "DELETE FROM Inventory";
        con.updateDatabase(sql);

        sql = "DELETE FROM InventoryDetails";
        con.updateDatabase(sql);

        sql = "DELETE FROM Transactions";
        con.updateDatabase(sql);

        sql = "DELETE FROM WarehouseTransfer";
        con.updateDatabase(sql);

        sql = "DELETE FROM WarehouseTransferDetails";
        con.updateDatabase(sql);

        sql = "DELETE FROM InvoiceOrder";
        con.updateDatabase(sql);

        sql = "DELETE FROM InvoiceOrderDetails";
        con.updateDatabase(sql);

        con.close();
        return true;
    }

    public static String getStringFromCursorByColumnName(Cursor c, String columnName) {
        // getColumnIndex returns -1 when the name is not among the cursor's columns, so callers
        // must select the column under exactly this name.
        return c.getString(c.getColumnIndex(columnName));
    }

    public static int getIntFromCursorByColumnName(Cursor c, String columnName) {
        return c.getInt(c.getColumnIndex(columnName));
    }

    public static double getDoubleFromCursorByColumnName(Cursor c, String columnName) {
        return c.getDouble(c.getColumnIndex(columnName));
    }

    public static boolean getBooleanFromCursorByColumnName(Cursor c, String columnName) {

        // Booleans are stored as INT flags, so only the value 1 maps to true; 0, 2 or any other
        // stored value reads as false.
        return c.getInt(c.getColumnIndex(columnName)) == 1;
    }

    /**
     * Runs only when no database file exists yet. A table or column added here must also be added
     * in onUpgrade, or devices that already have the database never get it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        String sql = "";
        // ClientTableID is declared INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the
        // rowid and may reuse the highest freed id, unlike the AUTOINCREMENT keys in the later
        // tables.
        sql = "CREATE TABLE Client (ClientTableID INTEGER PRIMARY KEY, ClientID INTEGER, AccountType TEXT NOT NULL, AccountNumber TEXT NOT NULL, " +
                "ClientName TEXT NOT NULL, CurrencyID INTEGER NOT NULL, Address TEXT NOT NULL, PhoneNumber TEXT NOT NULL, EmailAddress TEXT NOT NULL, " +
                "CurrentBalance REAL, BalanceDate TEXT, GoogleMapLocationURL TEXT NOT NULL, IsExported INT NOT NULL, " +
                "DefaultItemPriceType TEXT NOT NULL DEFAULT '', ClientCode TEXT NOT NULL DEFAULT '');";
        db.execSQL(sql);

        sql = "CREATE TABLE ItemCategory (ItemCategoryTableID INTEGER PRIMARY KEY AUTOINCREMENT, ItemCategoryID INTEGER NOT NULL, ItemCategoryDescription TEXT NOT NULL, IsExported INT NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE Item (ItemTableID INTEGER PRIMARY KEY AUTOINCREMENT, ItemID INTEGER NOT NULL, ItemName TEXT NOT NULL, " +
                "ItemBarcode TEXT, ItemCode TEXT, SalePrice REAL NOT NULL, SalePriceCurrencyID INTEGER NOT NULL, CostPrice REAL NOT NULL, " +
                "CostPriceCurrencyID INTEGER NOT NULL, WholesalePrice1 REAL NOT NULL, WholesalePrice2 REAL NOT NULL, ItemQuantity REAL, " +
                "ItemCategoryTableID INTEGER, ItemCategoryID INT, IsExported INT NOT NULL, UnitType TEXT NOT NULL, UnitPacking REAL NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE Invoice (InvoiceID INTEGER PRIMARY KEY AUTOINCREMENT, InvoiceNumber INT, InvoiceType TEXT NOT NULL, IsPayedCash INT NOT NULL, " +
                "ClientTableID INTEGER NOT NULL, ClientID INT NOT NULL, InvoiceDate TEXT NOT NULL, CurrencyID INT NOT NULL, " +
                "InvoiceTotal REAL NOT NULL, DiscountAmount REAL NOT NULL, CurrencyRate REAL NOT NULL, VatPercentage REAL NOT NULL, " +
                "VatAmount REAL NOT NULL, InvoiceNetTotal REAL NOT NULL, UserID INT NOT NULL, SalesmanID INT NOT NULL, WarehouseID INT NOT NULL, VATCurrencyRate REAL NOT NULL, " +
                "IsExported INT NOT NULL, ExportType TEXT NOT NULL, " +
                "GoogleMapLocationURL TEXT NOT NULL DEFAULT '', " +
                "LocationFoundDate TEXT NOT NULL DEFAULT '', " +
                "ClientName TEXT NOT NULL" +
                ");";
        db.execSQL(sql);

        sql = "CREATE TABLE InvoiceDetails (InvoiceDetailsID INTEGER PRIMARY KEY AUTOINCREMENT, InvoiceID INTEGER NOT NULL, InvoiceNumber INT, " +
                "InvoiceType TEXT NOT NULL, ItemTableID INTEGER NOT NULL, ItemID INTEGER NOT NULL, " +
                "ItemQuantity REAL NOT NULL, UnitType TEXT NOT NULL, UnitBarcode TEXT NOT NULL, UnitPacking REAL NOT NULL, " +
                "ItemPrice REAL NOT NULL, ItemTotal REAL NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE Inventory (InventoryID INTEGER PRIMARY KEY AUTOINCREMENT, InventoryDate TEXT NOT NULL, IsExported INT NOT NULL, Salesman TEXT NOT NULL, InventoryTotal REAL NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE InventoryDetails (InventoryID INTEGER NOT NULL, ItemCode TEXT NOT NULL, ItemQuantity REAL NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE Transactions (TransactionID INTEGER PRIMARY KEY AUTOINCREMENT, TransactionType TEXT NOT NULL, TransactionDate TEXT NOT NULL, " +
                "ClientTableID INTEGER NOT NULL, ClientID INTEGER NOT NULL, TransactionAmount REAL NOT NULL, CurrencyRate REAL NOT NULL, CurrencyID INT, UserID INTEGER NOT NULL, IsExported INT NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE Salesman (SalesmanID INTEGER PRIMARY KEY, SalesmanName TEXT NOT NULL);";
        db.execSQL(sql);

        // WarehouseID is declared INT rather than INTEGER, so SQLite treats it as an ordinary
        // unique key and not as a rowid alias.
        sql = "CREATE TABLE Warehouse (WarehouseID INT NOT NULL PRIMARY KEY, WarehouseName TEXT, IsDefault INTEGER NOT NULL)";
        db.execSQL(sql);

        sql = "CREATE TABLE WarehouseTransfer (WarehouseTransferID INTEGER PRIMARY KEY AUTOINCREMENT, WarehouseTransferDate TEXT NOT NULL, " +
                "IsExported INT NOT NULL, FromWarehouseID TEXT NOT NULL, ToWarehouseID TEXT NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE WarehouseTransferDetails (WarehouseTransferID INTEGER NOT NULL, ItemID INTEGER NOT NULL, ItemQuantity REAL NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE Notes (NotesID INTEGER PRIMARY KEY AUTOINCREMENT, NotesDate TEXT NOT NULL, NotesTitle TEXT NOT NULL, NotesDetails TEXT NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE Currency (CurrencyID INTEGER PRIMARY KEY, CurrencySymbol TEXT NOT NULL, CurrencyRate REAL NOT NULL, IsDefault INTEGER NOT NULL, ExchangeOperation TEXT NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE ItemUnit (UnitType TEXT NOT NULL, UnitDescription TEXT NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE ClientItemPrice (ClientTableID INTEGER, ClientID INT, ItemTableID INTEGER, ItemID INTEGER, ItemSalePrice REAL, ItemSalePriceCurrencyID INT)";
        db.execSQL(sql);

        sql = "CREATE TABLE InvoiceOrder (InvoiceOrderID INTEGER PRIMARY KEY AUTOINCREMENT, InvoiceOrderDate TEXT NOT NULL, IsExported INT NOT NULL, ClientID INT NOT NULL, UserID INT NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE InvoiceOrderDetails (InvoiceOrderID INTEGER NOT NULL, ItemID INT NOT NULL, ItemQuantity REAL NOT NULL);";
        db.execSQL(sql);

        sql = "CREATE TABLE Users (UserID INTEGER NOT NULL, UserName TEXT NOT NULL, FullName TEXT NOT NULL);";
        db.execSQL(sql);

        // Besides seeding the prefix table, this call also creates the indexes, so onCreate needs
        // no separate createTableIndexes call.
        createWebServiceClientPrefixTableData(db);

        Log.w(databaseHelper.class.getSimpleName(), "onCreate");
    }

    /**
     * Creates the prefix lookup table if missing, then replaces its whole content with twelve
     * fixed abbreviation-to-path rows. Deleting first lets the method run on every upgrade without
     * the inserts colliding with the abbreviation primary key.
     */
    void createWebServiceClientPrefixTableData(SQLiteDatabase db) {
        String sql = "";
        sql = "CREATE TABLE IF NOT EXISTS WebServiceClientPrefix (WebServiceClientPrefixAbbreviation TEXT NOT NULL PRIMARY KEY, WebServiceClientPrefixPath TEXT NOT NULL);";
        db.execSQL(sql);

        sql = "DELETE FROM WebServiceClientPrefix";
        db.execSQL(sql);

        // All twelve rows go into one multi-row INSERT, so a single execSQL call is enough.
        sql = "INSERT INTO WebServiceClientPrefix";
        sql += "\nVALUES";
        sql += "\n('SM', 'ClientAlpha')";
        sql += ",\n('SG', 'ClientBravo')";
        sql += ",\n('STC', 'ClientCharlie')";
        sql += ",\n('BFS', 'ClientDelta')";
        sql += ",\n('FK', 'ClientEcho')";
        sql += ",\n('AM', 'ClientFoxtrot')";
        sql += ",\n('LO', 'ClientGolf')";
        sql += ",\n('TEST', 'Test')";
        sql += ",\n('SH', 'ClientHotel')";
        sql += ",\n('SHB', 'ClientIndia')";
        sql += ",\n('QT', 'ClientJuliet')";
        sql += ",\n('MT', 'ClientKilo')";
        db.execSQL(sql);

        // Indexes are created at the end so that every caller of this method, whether onCreate or
        // onUpgrade, also gets them.
        createTableIndexes(db);
    }

    /**
     * Every statement uses IF NOT EXISTS, so the method can run repeatedly; onUpgrade reaches it
     * twice, once through the prefix seeding and once directly.
     */
    void createTableIndexes(SQLiteDatabase db) {
        String sql = "";

        // The NOCASE collation on the ItemCode and ItemName indexes lets SQLite use them for
        // case-insensitive comparisons on those columns.
        sql = "CREATE INDEX IF NOT EXISTS IX_Item_ItemCode\n" +
                "ON Item(ItemCode COLLATE NOCASE);\n";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS IX_Item_ItemName\n" +
                "ON Item(ItemName COLLATE NOCASE);";
        db.execSQL(sql);


        sql = "CREATE INDEX IF NOT EXISTS IX_Item_ItemID " +
                "ON Item(ItemID);";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS IX_Item_ItemBarcode " +
                "ON Item(ItemBarcode);";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS IX_ItemCategory_ItemCategoryID " +
                "ON ItemCategory(ItemCategoryID);";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS IX_Client_ClientID " +
                "ON Client(ClientID);";
        db.execSQL(sql);

        // The composite order puts ClientID first, so the index also serves lookups by ClientID
        // alone, not by ItemID alone.
        sql = "CREATE INDEX IF NOT EXISTS IX_ClientItemPrice_ClientID_ItemID " +
                "ON ClientItemPrice(ClientID, ItemID);";
        db.execSQL(sql);
    }

    boolean checkTableExistence(SQLiteDatabase db, String strTableName) {
        // Escape single quotes so the name cannot break out of the literal
        String safeTableName = strTableName == null ? null : strTableName.replace("'", "''");
        String sql = String.format("SELECT name FROM sqlite_master WHERE type='table' AND name = '%s'", safeTableName);
        Cursor cursor = db.rawQuery(sql, null);
        // moveToFirst is true only when sqlite_master returned a row, meaning a table with exactly
        // that name exists.
        boolean tableExists = cursor.moveToFirst();
        cursor.close();

        return tableExists;
    }

    /**
     * Returns a cursor over the stored path for an abbreviation; the matching is case-insensitive,
     * so 'sm' finds the 'SM' row. Neither the cursor nor the conSqLite object is closed here, and
     * null comes back when an exception is thrown.
     */
    public static Cursor selectWebServiceClientPrefixPath(Context context, String strWebServiceClientPrefixAbbreviation) {
        try {
            // Escape single quotes so the value cannot break out of the literal
            String safeAbbreviation = strWebServiceClientPrefixAbbreviation == null
                    ? null : strWebServiceClientPrefixAbbreviation.replace("'", "''");
            String sql = String.format("SELECT WebServiceClientPrefixPath FROM WebServiceClientPrefix " +
                    "WHERE WebServiceClientPrefixAbbreviation = '%s' COLLATE NOCASE;", safeAbbreviation);

            conSqLite con = new conSqLite(context);
            return con.selectCursor(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Applies every upgrade step on each version bump, whatever oldVersion is, relying on each
     * step being repeatable: columns are added only when absent, tables use IF NOT EXISTS, and the
     * prefix table is cleared before reseeding.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The added columns mirror columns that onCreate already declares, so upgraded and fresh
        // databases end up with the same shape.
        addColumnIfNotExists(db, "Item", "UnitType", "TEXT NULL DEFAULT 'U'");
        addColumnIfNotExists(db, "Item", "UnitPacking", "REAL NULL DEFAULT 1");
        addColumnIfNotExists(db, "Transactions", "ClientTableID", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfNotExists(db, "Invoice", "GoogleMapLocationURL", "TEXT NOT NULL DEFAULT ''");
        addColumnIfNotExists(db, "Invoice", "LocationFoundDate", "TEXT NOT NULL DEFAULT ''");
        addColumnIfNotExists(db, "Client", "DefaultItemPriceType", "TEXT NOT NULL DEFAULT ''");
        addColumnIfNotExists(db, "Client", "ClientCode", "TEXT NOT NULL DEFAULT ''");
        addColumnIfNotExists(db, "Invoice", "ClientName", "TEXT NOT NULL DEFAULT ''");
        // Must run before the UPDATE statements below only insofar as the LocationFoundDate column
        // must already exist, which the addColumnIfNotExists call above ensures.
        createWebServiceClientPrefixTableData(db);

        String sql = "";

        // This update is to make sure all numbers in the LocationFoundDate column are standard numbers.
        sql = "UPDATE Invoice SET LocationFoundDate = REPLACE(LocationFoundDate, '٠', '0');\n";
        sql += "UPDATE Invoice SET LocationFoundDate = REPLACE(LocationFoundDate, '١', '1');\n";
        sql += "UPDATE Invoice SET LocationFoundDate = REPLACE(LocationFoundDate, '٢', '2');\n";
        sql += "UPDATE Invoice SET LocationFoundDate = REPLACE(LocationFoundDate, '٣', '3');\n";
        sql += "UPDATE Invoice SET LocationFoundDate = REPLACE(LocationFoundDate, '٤', '4');\n";
        sql += "UPDATE Invoice SET LocationFoundDate = REPLACE(LocationFoundDate, '٥', '5');\n";
        sql += "UPDATE Invoice SET LocationFoundDate = REPLACE(LocationFoundDate, '٦', '6');\n";
        sql += "UPDATE Invoice SET LocationFoundDate = REPLACE(LocationFoundDate, '٧', '7');\n";
        sql += "UPDATE Invoice SET LocationFoundDate = REPLACE(LocationFoundDate, '٨', '8');\n";
        sql += "UPDATE Invoice SET LocationFoundDate = REPLACE(LocationFoundDate, '٩', '9');";
        // execSQL runs only one statement, so each UPDATE is executed separately
        for (String statement : sql.split(";\n")) {
            db.execSQL(statement);
        }

        final String msg = String.format("Database has been upgraded from version %s to version %s", oldVersion, newVersion);
        // Show a Toast message on the main UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });

        // Brings the Users table, which onCreate also declares, to databases created before it
        // existed.
        sql = "CREATE TABLE IF NOT EXISTS Users (UserID INTEGER NOT NULL, UserName TEXT NOT NULL, FullName TEXT NOT NULL);";
        db.execSQL(sql);
        createTableIndexes(db);

        Log.w("SQLITE_DB", msg);
    }

    public void addColumnIfNotExists(SQLiteDatabase db, String strTableName, String strColumnName, String strColumnType) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + strTableName + ")", null);
        boolean columnExists = false;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String currentColumn = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (currentColumn.equals(strColumnName)) {
                    columnExists = true;
                    break;
                }
            }
            cursor.close();
        }

        if (!columnExists) {
            // SQLite requires a default for a NOT NULL column added to a table that may hold rows,
            // which is why the NOT NULL calls in onUpgrade all supply a DEFAULT.
            String alterTable = "ALTER TABLE " + strTableName + " ADD COLUMN " + strColumnName + " " + strColumnType;
            db.execSQL(alterTable);
        }
    }

    /**
     * Asks for storage read and write permission, and only when both are granted copies the live
     * database file into a Database_Backup folder on external storage. If either permission is
     * refused nothing happens, and if the database file does not exist no file is written and no
     * Toast appears.
     */
    public static void backupDB(Activity activity) {
        UIHelper uiHelper = new UIHelper(activity);

        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            try {
                                // The English locale keeps the digits in the file name ASCII
                                // regardless of the device language.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.ENGLISH);

                                String strDirectoryName = Environment.getExternalStorageDirectory().getPath() + "/Database_Backup";
                                // The file name has the form EasyBill_DB_V75_ followed by the
                                // formatted time and .db, so backups taken at different seconds do
                                // not overwrite each other.
                                String strFileName = String.format("%s_V%s_%s.db", DATABASE_NAME, DATABASE_VERSION, dateFormat.format(Calendar.getInstance().getTime()));

                                File backupDB = new File(strDirectoryName);

                                if (!backupDB.exists() || !backupDB.isDirectory()) {
                                    backupDB.mkdir();
                                }

                                backupDB = new File(strDirectoryName, strFileName);

                                File currentDB = activity.getDatabasePath(DATABASE_NAME); // database name
                                if (currentDB.exists()) {
                                    FileChannel src = new FileInputStream(currentDB).getChannel();
                                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                                    // Copies src.size() bytes starting at position 0 of the
                                    // destination, giving a byte-for-byte copy of the database
                                    // file.
                                    dst.transferFrom(src, 0, src.size());
                                    src.close();
                                    dst.close();

                                    uiHelper.toastLongOnUIThread("Database exported");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                uiHelper.showErrorMessageDialogOnGuiThread(e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues the request so the system dialog appears without showing a
                        // rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Overwrites the app's database file with the bytes read from the given Uri, then reports
     * success or the exception message in a dialog.
     */
    public static void restoreDatabaseFromUri(Activity activity, Uri uri) {
        UIHelper uiHelper = new UIHelper(activity);

        try {
            String databasePath = activity.getDatabasePath(DATABASE_NAME).getAbsolutePath();
            File destinationFile = new File(databasePath);

            // Open the database and close it again before overwriting the file
            SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
            if (db != null && db.isOpen()) {
                db.close();
            }

            // Create parent directory if needed
            File parentDir = destinationFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // Open input stream from the URI
            InputStream inputStream = activity.getContentResolver().openInputStream(uri);
            OutputStream outputStream = new FileOutputStream(destinationFile);

            // Copy file
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at end of stream, so the loop stops there; up to 8192 bytes are
            // copied per pass.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            // Close streams
            inputStream.close();
            // Flushing before close makes sure every buffered byte has reached the database file
            // before success is reported.
            outputStream.flush();
            outputStream.close();

            Log.d("Restore", "Database restore successful");
            uiHelper.showMessageDialog(activity.getString(R.string.database_restored_successfully), activity.getString(R.string.restore_database));

        } catch (Exception e) {
            Log.e("Restore", "Error restoring database", e);
            uiHelper.showErrorMessageDialog(e.getMessage());
        }
    }
}
