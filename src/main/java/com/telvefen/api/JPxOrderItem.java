/*
 * An order line with a quantity, options and an int price that can be set.
 */
package com.telvefen.api;

import java.util.Properties;

public interface JPxOrderItem
{
	public int getQuantity();
	public int getPrice();
	public Properties getOptions()
			        throws Exception;

 public void setPrice(int iPrice);
}
