/*
 * Stores and reads currencies in the local Currency table and converts amounts between them. Each
 * rate is kept relative to the one currency flagged IsDefault = 1, together with an operation, '*'
 * or anything else meaning divide, that turns a default amount into that currency.
 * exchangeMoneyAmountByCurrency pivots through the default: it applies a target's stored
 * operation, applies the inverse of a source's operation, or does both in turn for two non-default
 * currencies. The lookup helpers turn query failures into INVALID_CURRENCY_ID exceptions.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.database.Cursor;

public class clsCurrency
{

	public static String getCurrencySymbolByCurrencyID(Context context, int intCurrencyID)
	{
		conSqLite con = new conSqLite(context);
		return con.selectString(String.format("SELECT CurrencySymbol FROM Currency WHERE CurrencyID = %s", intCurrencyID));
	}
	
	/**
	 * Returns an open Cursor over every currency's ID and symbol; the caller owns it and is left
	 * to close it.
	 */
	public static Cursor selectAllCurrencyIDName(Context context)
  {
  	conSqLite con = new conSqLite(context);
  	String sql = "SELECT CurrencyID, CurrencySymbol FROM Currency";
  	return con.selectCursor(sql);
  }
	
	public static boolean deleteAllCurrencies(Context context)
  {
  	conSqLite con = new conSqLite(context);
  	
  	String sql = "DELETE FROM Currency";
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
  }

  public static boolean insertCurrency(Context context, int intCurrencyID, String strCurrencySymbol, double dblCurrencyRate, int intIsDefault, String strExchangeOperation)
  {
  	conSqLite con = new conSqLite(context);

  	// Insert Into Currency Table
  	String sql = String.format("INSERT INTO Currency VALUES(%s, '%s', %s, %s, '%s')", intCurrencyID, strCurrencySymbol.trim().replace("'", "''"), dblCurrencyRate, intIsDefault, strExchangeOperation.replace("'", "''"));
  	// Without a column list the five values fill the table's columns in declaration order, so the
  	// parameters have to line up with it; quotes in the two text values are doubled to stay inside
  	// their SQL literals.
  	con.updateDatabase(sql);
  	
  	con.close();
  	return true;
  }
  
	public static double exchangeMoneyAmountByCurrency(Context context, double dblAmount, int intFromCurrencyID, int intToCurrencyID, double dblCurrencyRate) throws Exception
	{
		// Same currency needs no lookup, so the amount comes back unchanged.
		if(intFromCurrencyID == intToCurrencyID)
		{
			return dblAmount;
		}
		
		int intDefaultCurrencyID = getDefaultCurrencyID(context);
		String strExchangeOperation;
		Cursor c;
		double dblExchangeRate;
		double dblResult;

		// Example with default currency D and currency X stored as '*' and 1500: D to X gives 10 *
		// 1500 = 15000; X to D flips to '/' and gives 15000 / 1500 = 10; X to Y converts to D
		// first, then applies Y's own operation and rate to that D amount.
		if(intFromCurrencyID == intDefaultCurrencyID)
		{
			// Exchange From Default Currency To Other Currency
			c = selectExchangeOperationCurrencyRateByCurrency(context, intToCurrencyID);
			// With no row for the target ID the cursor is closed before throwing, so it is not
			// left open.
			if(c.moveToNext())
			{
				strExchangeOperation = databaseHelper.getStringFromCursorByColumnName(c, "ExchangeOperation");
				dblExchangeRate = databaseHelper.getDoubleFromCursorByColumnName(c, "CurrencyRate");
				c.close();
			}
			else
			{
				c.close();
				throw new Exception("INVALID_CURRENCY_ID_" + intToCurrencyID);
			}
		}
		else
		{
			// The source's stored operation turns default into the source, so its opposite with
			// the same rate turns it back; anything other than '*' counts as divide, so its
			// inverse is '*'.
			if(intToCurrencyID == intDefaultCurrencyID)
			{
				// Exchange From Other Currency To Default Currency, by the inverse of its operation
				strExchangeOperation = getExchangeOperationByCurrency(context, intFromCurrencyID).equals("*") ? "/" : "*";
				dblExchangeRate = getCurrencyRateByCurrency(context, intFromCurrencyID);
			}
			else
			{
				// Exchange From Other Currency To Default Currency First
				double dblAmountExchanged = exchangeMoneyAmountByCurrency(context, dblAmount, intFromCurrencyID, intDefaultCurrencyID, dblCurrencyRate);
				// Then From this Default Currency To Current Currency
				c = selectExchangeOperationCurrencyRateByCurrency(context, intToCurrencyID);
				// By here the recursive call has converted the amount to the default currency;
				// that call has to equal the default and from unequal to it, so it takes the
				// branch above and never recurses further. The target's row is then read as in the
				// first branch.
				if(c.moveToNext())
				{
					strExchangeOperation = databaseHelper.getStringFromCursorByColumnName(c, "ExchangeOperation");
					dblExchangeRate = databaseHelper.getDoubleFromCursorByColumnName(c, "CurrencyRate");
					c.close();
				}
				else
				{
					c.close();
					throw new Exception("INVALID_CURRENCY_ID_" + intToCurrencyID);
				}
				
				// The default-currency amount replaces the input so the shared step below applies
				// the target's operation to it rather than to the original amount.
				dblAmount = dblAmountExchanged;
			}
		}
		
		// Only an exact '*' multiplies and any other string divides; a zero rate gives Infinity or
		// NaN under double division rather than an exception.
		if(strExchangeOperation.equals("*"))
		{
			dblResult = dblAmount * dblExchangeRate;
		}
		else
		{
			dblResult = dblAmount / dblExchangeRate;
		}

		return dblResult;
	}

	/**
	 * Reads the currency flagged IsDefault = 1; any exception from the lookup is printed and
	 * replaced by INVALID_CURRENCY_ID, dropping the original message.
	 */
	public static int getDefaultCurrencyID(Context context) throws Exception
	{
		conSqLite con = new conSqLite(context);
		int intDefaultCurrencyID;
		try
		{
			intDefaultCurrencyID = con.selectInteger("SELECT CurrencyID FROM Currency WHERE IsDefault = 1");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception("INVALID_CURRENCY_ID");
		}
		return intDefaultCurrencyID;
	}

	public static Cursor selectExchangeOperationCurrencyRateByCurrency(Context context, int intCurrencyID)
	{
		conSqLite con = new conSqLite(context);
  	String sql = String.format("SELECT ExchangeOperation, CurrencyRate FROM Currency WHERE CurrencyID = %s", intCurrencyID);

  	return con.selectCursor(sql);
	}

	/**
	 * Same wrapping as getDefaultCurrencyID, but the message carries the ID, e.g.
	 * INVALID_CURRENCY_ID_7; getCurrencyRateByCurrency below does the same.
	 */
	public static String getExchangeOperationByCurrency(Context context, int intCurrencyID) throws Exception
	{
		conSqLite con = new conSqLite(context);
		String strExchangeOperation;
		try
		{
			strExchangeOperation = con.selectString(String.format("SELECT ExchangeOperation FROM Currency WHERE CurrencyID = %s", intCurrencyID));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception("INVALID_CURRENCY_ID_" + intCurrencyID);
		}
		return strExchangeOperation;
	}

	public static double getCurrencyRateByCurrency(Context context, int intCurrencyID) throws Exception
	{
		conSqLite con = new conSqLite(context);
		double dblCurrencyRate;
		try
		{
			dblCurrencyRate = con.selectDouble(String.format("SELECT CurrencyRate FROM Currency WHERE CurrencyID = %s", intCurrencyID));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception("INVALID_CURRENCY_ID_" + intCurrencyID);
		}
		return dblCurrencyRate;
	}
}
