package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

public class clsNotes
{

    public static boolean insertNotes(Context local,
                                      String strNotesTitle,
                                      String strNotesDetails)
    {
        conSqLite con = new conSqLite(local);

        // DATETIME() stores the current UTC time as YYYY-MM-DD HH:MM:SS text, which is why ORDER
        // BY NotesDate sorts chronologically. A null title or details is written as the text null.
        String strSqlQuery = String.format("INSERT INTO Notes (NotesDate, NotesTitle, NotesDetails) VALUES (DATETIME(), '%s', '%s')",
                strNotesTitle == null ? null : strNotesTitle.replace("'", "''"),
                strNotesDetails == null ? null : strNotesDetails.replace("'", "''"));
        con.updateDatabase(strSqlQuery);
        con.close();
        return true;
    }

    /**
     * The criteria must be non-null. An empty value gives LIKE '%%', which matches every note
     * whose title or details is not NULL.
     */
    public static Cursor searchNotes(Context local,
                                     String strNotesSearchCriteria)
    {
        String strNotesSearchCriteriaEscaped = strNotesSearchCriteria.trim().replace("'", "''");

        String strSelectSqlQuery = "SELECT NotesID, NotesDate, NotesTitle FROM Notes " +
                "WHERE NotesTitle LIKE '%" + strNotesSearchCriteriaEscaped + "%'" +
                " OR NotesDetails LIKE '%" + strNotesSearchCriteriaEscaped + "%'" +
                " ORDER BY NotesDate DESC";

        conSqLite con = new conSqLite(local);

        Cursor dt = con.selectCursor(strSelectSqlQuery);
        return dt;
    }

    public static Cursor selectNotesDetails(Context local,
                                            int intNotesID)
    {
        String strSqlQuery = String.format("SELECT NotesTitle, NotesDetails FROM Notes WHERE NotesID = %s",
                intNotesID);
        conSqLite con = new conSqLite(local);
        Cursor dt = con.selectCursor(strSqlQuery);
        return dt;
    }

    public static boolean updateNotes(Context local,
                                      int intNotesID,
                                      String strNotesTitle,
                                      String strNotesDetails)
    {
        conSqLite con = new conSqLite(local);
        // A null argument is stored as the text null, the same as in insertNotes.
        String strSqlQuery = String.format("UPDATE Notes SET NotesTitle = '%s', NotesDetails = '%s' WHERE NotesID = %s",
                strNotesTitle == null ? null : strNotesTitle.replace("'", "''"),
                strNotesDetails == null ? null : strNotesDetails.replace("'", "''"),
                intNotesID);
        con.updateDatabase(strSqlQuery);
        con.close();
        return true;
    }

    public static boolean deleteNotes(Context local,
                                      int intNotesID)
    {
        conSqLite con = new conSqLite(local);
        String strSqlQuery = String.format("DELETE FROM Notes WHERE NotesID = %s", intNotesID);
        con.updateDatabase(strSqlQuery);
        con.close();
        return true;
    }

}
