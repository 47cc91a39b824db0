package com.telvefen.fulfiller;

import com.telvefen.core.PxUtility;
import java.sql.Connection;
import java.util.Properties;

/**
 * A print fulfiller, created by the class name the site property telvefen.site.fulfiller.<id>
 * gives for a product's PrintFulfillerID.
 */
public interface JPxFulfiller
{
	/**
	 * Called once after creation; strPropName is the site property that named the class, and the
	 * logger may be null.
	 */
	public void init(Connection dbConn, PxUtility.FilenameMapper cMapper, PxUtility.Logger cLogger,
	                 String strPropName, Properties cSiteProps)
			throws Exception;
}
