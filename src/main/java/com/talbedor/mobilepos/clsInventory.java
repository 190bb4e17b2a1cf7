/*
 * Records stock counts in the local Inventory and InventoryDetails tables and tracks which counts
 * still need exporting. A count is created with insertInventory, which returns its new ID, its
 * lines are added with insertInventoryDetails under that ID, and once sent the header is flagged
 * through updateInventoryIsExported; the two select methods feed that export.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

public class clsInventory
{
	public static Cursor insertInventory(Context context, String strSalesman, double dblInventoryTotal)
  {
  	conSqLite con = new conSqLite(context);
  	// 1- Insert Into Inventory Table
  	String sql = String.format("INSERT INTO Inventory (InventoryDate, IsExported, Salesman, InventoryTotal) VALUES(DATE('now'), 0, '%s', %s)", strSalesman.replace("'", "''"), dblInventoryTotal);
  	// The date comes from SQLite's DATE('now'), which is UTC with no time of day, and every new
  	// count starts with IsExported = 0 so the not-exported query picks it up.
  	con.updateDatabase(sql);
  	// Get The Cursor That Has The New Inventory ID
		sql = "SELECT InventoryID, strFTime('%d/%m/%Y', InventoryDate) AS InventoryDate FROM Inventory ORDER BY InventoryID DESC LIMIT 1";
  	// The highest InventoryID is read back as the row just inserted, with its date reformatted as
  	// dd/mm/yyyy; the caller owns the returned Cursor.
  	return con.selectCursor(sql);
  }
  
  public static boolean insertInventoryDetails(Context context, int intInventoryID, String strItemCode, int intItemQuantity)
  {
  	conSqLite con = new conSqLite(context);
	  // 3- Insert Into InventoryDetails Table
  	String sql = String.format("INSERT INTO InventoryDetails(InventoryID, ItemCode, ItemQuantity) VALUES(%s, '%s', %s)", intInventoryID, strItemCode.replace("'", "''"), intItemQuantity);
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
  }

  public static boolean updateInventoryIsExported(Context context, int intInventoryID, int intIsExported)
  {
  	conSqLite con = new conSqLite(context);
  	// 4- Update IsExported
		String sql = String.format("UPDATE Inventory SET IsExported = %s WHERE InventoryID = %s", intIsExported, intInventoryID);
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
  }
  
  public static boolean deleteAllInventorys(Context context)
  {
  	conSqLite con = new conSqLite(context);
  	
  	String sql = "DELETE FROM Inventory";
  	con.updateDatabase(sql);
  	// Headers and lines are cleared together, so no detail row outlives its header.
  	sql = "DELETE FROM InventoryDetails";
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
  }
  
  public static Cursor selectInventorysNotExported(Context context, int intInventoryID)
  {
  	String sql = "SELECT INV.InventoryID, INV.InventoryDate, INV.Salesman, INV.InventoryTotal FROM " +
  							 "Inventory AS INV " + 
  							 "WHERE INV.IsExported = 0"; 
  	// An ID of 0 or less applies no filter and returns every unexported count.
  	if(intInventoryID > 0)
  	{
  		sql += String.format(" AND INV.InventoryID = %s", intInventoryID);
  	}
  	conSqLite con = new conSqLite(context);
  	return con.selectCursor(sql);
  }
  
  public static Cursor selectInventoryDetailsForPublish(Context context, int intInventoryID)
  {
  	String sql = String.format("SELECT ItemCode, ItemQuantity FROM InventoryDetails WHERE InventoryID = %s", intInventoryID);
  	conSqLite con = new conSqLite(context);
  	return con.selectCursor(sql);
  }
}
