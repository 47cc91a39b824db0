/*
 * Exposes an order's user id, shipping method and destination, and items, together with a
 * replaceable price-info holder.
 */
package com.telvefen.api;

import java.util.Vector;

public interface JPxOrder
{
	/**
	 * Every amount, including the shipping weight, is held as an int.
	 */
	public static class OrderPriceInfo 
	{
		public int iSubTotal;
		public int iSalesTax;
		public int iShippingCost;
		public int iShippingWeight;
		public int iGrandTotal;
	}
		
	public String getUserId();

	public OrderPriceInfo getPriceInfo();
	public void setPriceInfo(OrderPriceInfo oPriceInfo);
	
	public String getShippingMethod();
	public String getShippingState();
	public String getShippingZip();
	
	/**
	 * Returns a raw Vector, so the element type is not declared.
	 */
	public Vector getItems()
			throws Exception;
}
