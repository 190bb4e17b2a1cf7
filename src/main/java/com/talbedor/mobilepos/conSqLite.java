/*
 * Wraps one writable SQLite database obtained through databaseHelper. It runs raw SQL statements
 * and queries, returning either a Cursor or the first column of the first row as an int, double or
 * String.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class conSqLite
{
    private SQLiteDatabase database;
    private databaseHelper dbHelper;
    private Context context;

    public conSqLite(Context context)
    {
        this.context = context;
        dbHelper = new databaseHelper(this.context);
        // The database is opened once per instance and stays open until close() is called.
        database = dbHelper.getWritableDatabase();
    }

    public void close()
    {
        database.close();
    }

    public boolean updateDatabase(String sql)
    {
        // execSQL throws on a failed statement, so true is the only value this method returns.
        database.execSQL(sql);
        return true;
    }

    public Cursor selectCursor(String sql)
    {
        return database.rawQuery(sql, null);
    }

    public Cursor selectCursor(String sql, String[] selectionArgs)
    {
        return database.rawQuery(sql, selectionArgs);
    }

    public int selectInteger(String sql)
    {
        Cursor c = database.rawQuery(sql, null);
        // Only the first column of the first row is read; with an empty result moveToNext returns
        // false and the getInt call then throws.
        c.moveToNext();
        int i =  c.getInt(0);
        c.close();
        return i;
    }

    public double selectDouble(String sql)
    {
        Cursor c = database.rawQuery(sql, null);
        c.moveToNext();
        double d = c.getDouble(0);
        c.close();
        return d;
    }

    public String selectString(String sql)
    {
        Cursor c = database.rawQuery(sql, null);
        c.moveToNext();
        String s =  c.getString(0);
        c.close();
        return s;
    }
}
