/*
 * Keeps invoices in the local Invoice and InvoiceDetails tables and prepares them for export. A
 * new invoice is written by insertInvoice, which returns its ID and date, and its lines by
 * insertInvoiceDetails; an existing one is rewritten by updateInvoice, which clears its lines so
 * they can be inserted again. Local table IDs for clients and items are later swapped for exported
 * IDs, and after export the IsExported flag, plus the assigned number for new invoices, is written
 * back. The two select methods gather unexported headers and their lines.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

public class clsInvoice
{
	/**
	 * Every detail row that points at local item row intItemTableID gets the item ID now known,
	 * e.g. all lines for table row 12 receive ItemID 340.
	 */
	public static boolean updateInvoiceDetailsItemIDs(Context context, int intItemID_Inserted, int intItemTableID)
	{
		conSqLite con = new conSqLite(context);
		String sql = String.format("UPDATE InvoiceDetails SET ItemID = %s WHERE ItemTableID = %s", intItemID_Inserted, intItemTableID);
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
	}
	
	/**
	 * Sets ClientID on each invoice tied to the local client row; selectInvoicesNotExported skips
	 * an invoice until its ClientID is above zero.
	 */
	public static boolean updateInvoiceClientIDs(Context context, int intClientID_Inserted, int intClientTableID)
	{
		conSqLite con = new conSqLite(context);
		
		String sql = String.format("UPDATE Invoice SET ClientID = %s WHERE ClientTableID = %s", intClientID_Inserted, intClientTableID);
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
	}
	
	/**
	 * Header and lines are matched by InvoiceNumber plus InvoiceType, not InvoiceID, so the number
	 * has to be set already, as updateInvoiceIsExportedForInsertedInvoice does for both tables.
	 */
	public static Cursor updateInvoice(Context context, int intInvoiceNumber, String strInvoiceType, double dblInvoiceTotal, double dblDiscountAmount, double dblCurrencyRate, double dblInvoiceNetTotal)
	{
		conSqLite con = new conSqLite(context);
		// Escaped once here because the same value goes into three statements below.
		strInvoiceType = strInvoiceType.replace("'", "''");
		// 1- Update Invoice Table
		String sql = String.format("UPDATE Invoice SET InvoiceTotal = %s, DiscountAmount = %s, CurrencyRate = %s, InvoiceNetTotal = %s, IsExported = 0, ExportType = '%s' WHERE InvoiceNumber = %s AND InvoiceType = '%s'", 
															 dblInvoiceTotal, dblDiscountAmount, dblCurrencyRate, dblInvoiceNetTotal, clsCommon.InvoiceExportType.UPDATE.toString(), intInvoiceNumber, strInvoiceType);
	  // The header is marked unexported with ExportType UPDATE, so the next export sends it again
	  // as an update.
	  con.updateDatabase(sql);

	  // 2- Delete All Details Related To That Invoice Number And Type
		sql = String.format("DELETE FROM InvoiceDetails WHERE InvoiceNumber = %s AND InvoiceType = '%s'", intInvoiceNumber, strInvoiceType);
  	// All old lines are removed, so the current lines have to be inserted afresh using the
  	// InvoiceID in the returned Cursor.
  	con.updateDatabase(sql);
  	// Get The Cursor That Has The Updated Invoice ID
		String strConvertTodate = "strFTime('%Y-%m-%d %H:%M:%S', InvoiceDate)";
		sql = String.format("SELECT InvoiceID, %s AS InvoiceDate FROM Invoice WHERE InvoiceNumber = %s AND InvoiceType = '%s'", strConvertTodate, intInvoiceNumber, strInvoiceType);
  	return con.selectCursor(sql);
	}

	public static Cursor insertInvoice(Context context, String strInvoiceType, boolean blnIsPayedCash, int intClientTableID, int intClientID, String strInvoiceDate, int intCurrencyID, double dblInvoiceTotal, 
  		double dblDiscountAmount, double dblCurrencyRate, double dblVatPercentage, double dblVatAmount, double dblInvoiceNetTotal, int intUserID, int intSalesmanID, int intWarehouseID, double dblVATCurrencyRate, String strClientName)
  {
  	// An empty date means the current local time: SQLite's DATETIME expression goes in unquoted so
  	// the database evaluates it, while any other value becomes a quoted text literal with its
  	// quotes doubled.
  	int intIsPayedCash = clsCommon.convertBooleanToInt(blnIsPayedCash);
  	// 1- Validate Invoice Date
  	if(strInvoiceDate.equals("")) strInvoiceDate = "DATETIME('now', 'localtime')";
  	else strInvoiceDate = "'" + strInvoiceDate.replace("'", "''") + "'";
  	strClientName = strClientName.replace("'", "''");
  	
  	conSqLite con = new conSqLite(context);
  	// 2- Insert Into Invoice Table
  	String sql = String.format("INSERT INTO Invoice (InvoiceType, IsPayedCash, ClientTableID, ClientID, InvoiceDate, CurrencyID, InvoiceTotal, DiscountAmount, CurrencyRate, VatPercentage, VatAmount, InvoiceNetTotal, UserID,\n" +
  																									"SalesmanID, WarehouseID, VATCurrencyRate, IsExported, ExportType, GoogleMapLocationURL, LocationFoundDate, ClientName) VALUES('%s', %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, 0, '%s', '%s', '%s', '%s')",
  																									strInvoiceType.replace("'", "''"), intIsPayedCash, intClientTableID, intClientID, strInvoiceDate,
  																									intCurrencyID, dblInvoiceTotal, dblDiscountAmount, dblCurrencyRate,
  																									dblVatPercentage, dblVatAmount, dblInvoiceNetTotal, intUserID,
  																									intSalesmanID, intWarehouseID, dblVATCurrencyRate,
  																									clsCommon.InvoiceExportType.INSERT.toString(), clsSharedData.strLastLocationFound, clsSharedData.strLastLocationFoundDate, strClientName);
  	// New invoices start unexported with ExportType INSERT and store whatever location and
  	// location time the clsSharedData fields hold at this moment.
  	con.updateDatabase(sql);
  	// Get The Cursor That Has The New Invoice ID
		sql = "SELECT InvoiceID, strFTime('%Y-%m-%d %H:%M:%S', InvoiceDate) AS InvoiceDate FROM Invoice ORDER BY InvoiceID DESC LIMIT 1";
  	// The highest InvoiceID is read back as the new invoice, with its date as yyyy-mm-dd hh:mm:ss.
  	return con.selectCursor(sql);
  }
  
  public static boolean insertInvoiceDetails(Context context, int intInvoiceID, String strInvoiceType, int intItemTableID, int intItemID, double dblItemQuantity, String strUnitType, String strUnitBarcode, 
  		double dblUnitPacking, double dblItemPrice, double dblItemTotal)
  {
  	conSqLite con = new conSqLite(context);
	  // 3- Insert Into InvoiceDetails Table
  	String sql = String.format("INSERT INTO InvoiceDetails(InvoiceID, InvoiceType, ItemTableID, ItemID, ItemQuantity, UnitType, UnitBarcode, UnitPacking, ItemPrice, ItemTotal) VALUES(%s, '%s', %s, %s, %s, '%s', '%s', %s, " +
  												"%s, %s)", 
  														intInvoiceID, strInvoiceType.replace("'", "''"), intItemTableID, intItemID, dblItemQuantity, strUnitType.replace("'", "''"), strUnitBarcode.replace("'", "''"), dblUnitPacking, dblItemPrice, dblItemTotal);
  	// Numbers go through %s, i.e. Double.toString, which ignores the device locale, so a quantity
  	// of 2.5 reaches SQL as 2.5 and not 2,5.
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
  }
  
  public static boolean updateInvoiceIsExportedForInsertedInvoice(Context context, int intInvoiceID, int intIsExported, int intInvoiceNumber_Inserted)
  {
  	conSqLite con = new conSqLite(context);
  	// 4- Update IsExported, InvoiceNumber_Inserted
		String sql = String.format("UPDATE Invoice SET IsExported = %s, InvoiceNumber = %s WHERE InvoiceID = %s", intIsExported, intInvoiceNumber_Inserted, intInvoiceID);
  	// The exported number is written to the header and, below, to all its lines, which lets
  	// updateInvoice later find both by number and type.
  	con.updateDatabase(sql);
  	
  	sql = String.format("UPDATE InvoiceDetails SET InvoiceNumber = %s WHERE InvoiceID = %s", intInvoiceNumber_Inserted, intInvoiceID);
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
  }

  public static boolean updateInvoiceIsExportedForUpdatedInvoice(Context context, int intInvoiceID, int intIsExported)
  {
  	conSqLite con = new conSqLite(context);
  	// 4- Update IsExported
		String sql = String.format("UPDATE Invoice SET IsExported = %s WHERE InvoiceID = %s", intIsExported, intInvoiceID);
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
  }
  
  public static boolean deleteAllInvoices(Context context)
  {
  	conSqLite con = new conSqLite(context);
  	
  	String sql = "DELETE FROM Invoice";
  	con.updateDatabase(sql);
  	sql = "DELETE FROM InvoiceDetails";
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
  }
  
  public static Cursor selectInvoicesNotExported(Context context, int intInvoiceID)
  {
  	// Only invoices with ClientID above zero are listed; the LEFT JOIN keeps an invoice whose
  	// client row is absent, with the client columns null.
  	String sql = "SELECT INV.InvoiceID, INV.InvoiceNumber, INV.InvoiceType, INV.InvoiceDate, INV.ClientID, C.ClientName, C.AccountNumber, C.PhoneNumber, C.Address, INV.UserID, INV.SalesmanID, INV.WarehouseID,\n" +
  							 "INV.InvoiceTotal, INV.DiscountAmount, INV.CurrencyRate, INV.VatPercentage, INV.VatAmount, INV.InvoiceNetTotal, INV.VATCurrencyRate, INV.CurrencyID, INV.IsPayedCash, INV.ExportType, INV.GoogleMapLocationURL, INV.LocationFoundDate FROM " +
  							 "Invoice AS INV\n" + 
  							 "LEFT JOIN Client AS C ON INV.ClientTableID = C.ClientTableID WHERE INV.IsExported = 0 AND INV.ClientID > 0"; 
  	// A positive ID narrows the result to that one invoice; 0 or less lists them all.
  	if(intInvoiceID > 0)
  	{
  		sql += String.format(" AND INV.InvoiceID = %s", intInvoiceID);
  	}
  	conSqLite con = new conSqLite(context);
  	return con.selectCursor(sql);
  }
  
  /**
   * The LEFT OUTER JOIN keeps lines whose ItemID has no Item row, giving a null barcode and name
   * instead of dropping the line.
   */
  public static Cursor selectInvoiceDetailsForPublish(Context context, int intInvoiceID)
  {
  	String sql = "SELECT\n" +
  							 "DET.ItemID, I.ItemBarcode, I.ItemName, DET.ItemQuantity, DET.UnitType, DET.UnitBarcode, DET.UnitPacking, DET.ItemPrice, DET.ItemTotal\n" +
  							 "FROM InvoiceDetails AS DET\n" +
  							 "LEFT OUTER JOIN Item AS I ON DET.ItemID = I.ItemID\n" +
  					 		 String.format("WHERE DET.InvoiceID = %s", intInvoiceID);
  	conSqLite con = new conSqLite(context);
  	return con.selectCursor(sql);
  }
}
