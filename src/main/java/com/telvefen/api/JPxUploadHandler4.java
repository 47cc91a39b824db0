/*
 * Extends the upload handler chain with three calls. It builds upload ids from a user id, a
 * session id, an image limit and properties. It looks up an uploaded file's path by upload id and
 * file name.
 */
package com.telvefen.api;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface JPxUploadHandler4 extends JPxUploadHandler3
{
			  
	public long	GetUploadIdEx(String strPxUserId, String strUniqueSessionId, 
		  	                	  int iMaxImages, Properties oPropertyList)
	                throws Exception;
	                
	public String	GetUploadedImagePath(long lUploadId, String strFileName)
			            throws Exception;
	                
	/**
	 * Unlike EndHtmlUploadEx, this takes the upload id first and also receives the
	 * HttpServletResponse, so the end-of-upload step can write to the response.
	 */
	public String	EndHtmlUploadEx2(long lUploadId,
                        String strPxUserId,
                        int iFileCount,
                        HtmlUploadStatus uploadedFiles[],
                        String strRedirectUrl,
                        String strSiteInfo,
                        HttpServletRequest oRequest,
                        HttpServletResponse response)
          throws Exception;
}
