package com.telvefen.fulfiller;

import com.telvefen.core.PxPrintProduct;

/**
 * A fulfiller with page counts and status updates. As a JPxFulfiller it gets init first.
 */
public interface JPxFulfiller2 extends JPxFulfiller
{
	/**
	 * The number of pages the fulfiller adds to the product for this partner.
	 */
	public int getExtraProductPageCount(PxPrintProduct cProduct, String strPartner)
			throws Exception;

	/**
	 * Asks the fulfiller for the latest status of the order's items and stores it.
	 */
	public void updateOrderStatus(String strOrderId)
			throws Exception;
}
