/*
 * Groups the fixed code sets for invoice types, account types and price tiers.
 */
package com.talbedor.mobilepos;

public class clsEnum
{
	public static enum invoiceTypes
	{
		SI, RS, PI, RP
	}
	
	public static enum accountTypes
	{
		CUST, SUPP
	}
	
	public static enum itemPriceType
	{
		SalePrice, WholesalePrice1, WholesalePrice2
	}
}
