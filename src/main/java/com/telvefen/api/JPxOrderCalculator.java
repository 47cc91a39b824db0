/*
 * Prices a whole order or a single item from its option properties, using a caller-supplied JDBC
 * connection, a user id and a currency code.
 */
package com.telvefen.api;

import java.sql.Connection;
import java.util.Properties;

public interface JPxOrderCalculator
{
	public void calculateOrderPrices(Connection dbConn, JPxOrder anOrder, String strUserId, String strCurrencyCode)
			throws Exception;
			
	public int calculateItemPrice(Connection dbConn, Properties props, String strUserId, String strCurrencyCode)
				throws Exception;	
}
