/*
 * Adds HandleFileEx, which takes the same arguments as HandleFile in JPxUploadHandler but returns
 * a String instead of an int.
 */
package com.telvefen.api;

public interface JPxUploadHandler2 extends JPxUploadHandler
{
	public String    HandleFileEx(String strFilePath,
                         long lFileSize,
                         String strPxUserInfo,
                         String strUserFileName,
                         long lUploadId,
                         int iFileOrder,
                         String strSiteInfo)
			                   throws Exception;
                                  
}
