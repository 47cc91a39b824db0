/*
 * Adds EndHtmlUploadEx, which takes EndHtmlUpload's parameters plus the HttpServletRequest, so
 * implementations can read the servlet request that finishes an upload.
 */
package com.telvefen.api;

import javax.servlet.http.HttpServletRequest;

public interface JPxUploadHandler3 extends JPxUploadHandler2
{
	public String EndHtmlUploadEx(String strPxUserInfo, 
                            int iFileCount,
                            HtmlUploadStatus uploadedFiles[],
                            String strRedirectUrl,
                            String strSiteInfo,
                            HttpServletRequest oRequest)
                            throws Exception;
}
