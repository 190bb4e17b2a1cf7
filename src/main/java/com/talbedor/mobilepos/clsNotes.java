/*
 * Stores free-text notes in the Notes table through conSqLite. A note gets its time from SQLite on
 * insert, is found by a substring of its title or details (newest first), and is read, updated or
 * deleted by NotesID. Quotes are doubled in the formatted SQL, writes close their connection, and
 * the two selects return an open Cursor.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

public class clsNotes
{

    public static boolean insertNotes(Context context,
                                      String strNotesTitle,
                                      String strNotesDetails)
    {
        conSqLite con = new conSqLite(context);

        // DATETIME() with no arguments gives the current UTC time as YYYY-MM-DD HH:MM:SS text. A
        // null title or details becomes the quoted text 'null'.
        String strSqlQuery = String.format("INSERT INTO Notes (NotesDate, NotesTitle, NotesDetails) VALUES (DATETIME(), '%s', '%s')",
                strNotesTitle == null ? null : strNotesTitle.replace("'", "''"),
                strNotesDetails == null ? null : strNotesDetails.replace("'", "''"));
        con.updateDatabase(strSqlQuery);
        con.close();
        return true;
    }

    public static Cursor searchNotes(Context context,
                                     String strNotesSearchCriteria)
    {
        // A null criterion throws here. Because the text is not LIKE-escaped, a % or _ typed by
        // the user acts as a wildcard, and an empty criterion matches every note that has a
        // non-null title or details.
        String strNotesSearchCriteriaEscaped = strNotesSearchCriteria.trim().replace("'", "''");

        // Sorting NotesDate as text is chronological, because the fixed-width DATETIME() format
        // sorts the same way as the times it stands for.
        String strSelectSqlQuery = "SELECT NotesID, NotesDate, NotesTitle FROM Notes " +
                "WHERE NotesTitle LIKE '%" + strNotesSearchCriteriaEscaped + "%'" +
                " OR NotesDetails LIKE '%" + strNotesSearchCriteriaEscaped + "%'" +
                " ORDER BY NotesDate DESC";

        conSqLite con = new conSqLite(context);

        return con.selectCursor(strSelectSqlQuery);
    }

    public static Cursor selectNotesDetails(Context context,
                                            int intNotesID)
    {
        // Returns only the title and details of one note; the date is available from searchNotes.
        String strSqlQuery = String.format("SELECT NotesTitle, NotesDetails FROM Notes WHERE NotesID = %s",
                intNotesID);
        conSqLite con = new conSqLite(context);
        return con.selectCursor(strSqlQuery);
    }

    public static boolean updateNotes(Context context,
                                      int intNotesID,
                                      String strNotesTitle,
                                      String strNotesDetails)
    {
        conSqLite con = new conSqLite(context);
        // NotesDate is not changed, so an edited note keeps its original place in the search
        // order.
        String strSqlQuery = String.format("UPDATE Notes SET NotesTitle = '%s', NotesDetails = '%s' WHERE NotesID = %s",
                strNotesTitle == null ? null : strNotesTitle.replace("'", "''"),
                strNotesDetails == null ? null : strNotesDetails.replace("'", "''"),
                intNotesID);
        con.updateDatabase(strSqlQuery);
        con.close();
        return true;
    }

    public static boolean deleteNotes(Context context,
                                      int intNotesID)
    {
        conSqLite con = new conSqLite(context);
        // Deletes at most the one note whose NotesID matches; an unknown id changes nothing.
        String strSqlQuery = String.format("DELETE FROM Notes WHERE NotesID = %s", intNotesID);
        con.updateDatabase(strSqlQuery);
        con.close();
        return true;
    }

}
