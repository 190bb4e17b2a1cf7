/*
 * Stores customer item orders in the local InvoiceOrder and InvoiceOrderDetails tables and tracks
 * which remain to be exported. insertInvoiceOrder creates a header stamped with local time and
 * returns its ID, insertInvoiceOrderDetails adds item lines under that ID, and
 * updateInvoiceOrderIsExported flags a sent order; the two select methods read back the unexported
 * headers and their lines.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

public class clsInvoiceOrder
{
	public static Cursor insertInvoiceOrder(Context context, int intClientID, int intUserID)
  {
  	conSqLite con = new conSqLite(context);
  	// 1- Insert Into InvoiceOrder Table
  	String sql = String.format("INSERT INTO InvoiceOrder (InvoiceOrderDate, IsExported, ClientID, UserID) VALUES(DATETIME('now', 'localtime'), 0, %s, %s)", intClientID, intUserID);
  	// Unlike inventory counts, the stamp here is local time and includes the time of day.
  	con.updateDatabase(sql);
  	// Get The Cursor That Has The New Invoice Order ID
		sql = "SELECT InvoiceOrderID, strFTime('%Y-%m-%d %H:%M:%S', InvoiceOrderDate) AS InvoiceOrderDate FROM InvoiceOrder ORDER BY InvoiceOrderID DESC LIMIT 1";
  	// The highest InvoiceOrderID is read back as the new order, with its date as yyyy-mm-dd
  	// hh:mm:ss; the caller owns the returned Cursor.
  	return con.selectCursor(sql);
  }
  
  public static boolean insertInvoiceOrderDetails(Context context, int intInvoiceOrderID, int intItemID, double dblItemQuantity)
  {
  	conSqLite con = new conSqLite(context);
	  // 3- Insert Into InvoiceOrderDetails Table
  	String sql = String.format("INSERT INTO InvoiceOrderDetails(InvoiceOrderID, ItemID, ItemQuantity) VALUES(%s, %s, %s)", intInvoiceOrderID, intItemID, dblItemQuantity);
  	// Quantity is a double, so a fractional amount such as 0.5 is stored as given.
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
  }
  
  public static boolean updateInvoiceOrderIsExported(Context context, int intInvoiceOrderID, int intIsExported)
  {
  	conSqLite con = new conSqLite(context);
  	// 4- Update IsExported
		String sql = String.format("UPDATE InvoiceOrder SET IsExported = %s WHERE InvoiceOrderID = %s", intIsExported, intInvoiceOrderID);
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
  }
  
  public static boolean deleteAllInvoiceOrders(Context context)
  {
  	conSqLite con = new conSqLite(context);
  	
  	String sql = "DELETE FROM InvoiceOrder";
  	con.updateDatabase(sql);
  	// Both tables are emptied, leaving no lines behind for removed orders.
  	sql = "DELETE FROM InvoiceOrderDetails";
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
  }
  
  public static Cursor selectInvoiceOrdersNotExported(Context context, int intInvoiceOrderID)
  {
  	String sql = "SELECT InvoiceOrderID, InvoiceOrderDate, ClientID, UserID FROM InvoiceOrder WHERE IsExported = 0"; 
  	// An ID of 0 or less lists every unexported order; a positive ID narrows to that order.
  	if(intInvoiceOrderID > 0)
  	{
  		sql += String.format(" AND InvoiceOrderID = %s", intInvoiceOrderID);
  	}
  	conSqLite con = new conSqLite(context);
  	return con.selectCursor(sql);
  }
  
  public static Cursor selectInvoiceOrderDetailsForPublish(Context context, int intInvoiceOrderID)
  {
  	String sql = String.format("SELECT ItemID, ItemQuantity FROM InvoiceOrderDetails WHERE InvoiceOrderID = %s", intInvoiceOrderID);
  	conSqLite con = new conSqLite(context);
  	return con.selectCursor(sql);
  }
}
