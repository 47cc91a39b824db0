package com.telvefen.api;

import java.util.Properties;

import javax.servlet.ServletContext;

public interface JPxUploadHandler
{
         
	public class HtmlUploadStatus
	{
		public String m_strFileName; // Uploaded file Name
		public int  m_iStatus;        // One of the UPLOAD_ codes
		public String m_strFileFormat; // Tag (file type) for photo
		public int m_iPixelWidth;   // Image dimensions if uploaded
		public int m_iPixelHeight;

		/**
		 * The status codes start at 1, so a value of 0 matches none of them.
		 */
		public static final int UPLOAD_SUCCESS = 1;
		public static final int UPLOAD_INVALID = 2;
		public static final int UPLOAD_TOO_SMALL = 3;
		public static final int UPLOAD_CONVERTED = 4;
		public static final int UPLOAD_HANDLE_FAILED = 5;
		
		/**
		 * Starts as UPLOAD_INVALID with -1 dimensions, so the status stays failed until the
		 * handler fills it in; -1 means the size is unknown.
		 */
		public HtmlUploadStatus()
		{
			m_strFileName = "";
			m_iStatus = UPLOAD_INVALID;
			m_strFileFormat = "JPEG";
			m_iPixelWidth = -1;
			m_iPixelHeight = -1;
		}	
	}

    public void setContext(ServletContext oContext, String strInitString)
                    throws Exception;
                    
	// Parameter keys
	// UPLOAD_MAX_HEIGHT - Max height of photo
	// UPLOAD_MAX_WIDTH - Max width of photo
	// UPLOAD_MAX_BYTES - Max size (in bytes) allowed per upload
	// UPLOAD_MAX_BYTES_PROFILE - Max size (in bytes) allowed for profile photo
	// UPLOAD_MAX_IMAGES_PER_USER - Max images allowed per upload (quota)

	public Properties GetUploadProperties()
	                  throws Exception;

	public boolean    IsValidUserId(String strPxUserInfo, 
                             String strPxSiteInfo)
                             throws Exception;

	public long      GetUploadId(String strPxUserInfo, String strPxSiteInfo)
					  throws Exception;
					  
	/**
	 * lUploadId comes from GetUploadId, which is why both use a long.
	 */
	public String    GetUploadFileName(long lUploadId, 
                                  int iFileId,
                                  String strPxSiteInfo)
                                  throws Exception;
                                  
	/**
	 * Returns an int, while HandleFileEx in JPxUploadHandler2 takes the same inputs but returns a
	 * String.
	 */
	public int       HandleFile(String strFilePath,
                         long lFileSize,
                         String strPxUserInfo,
                         String strUserFileName,
                         long lUploadId,
                         int iFileOrder,
                         String strSiteInfo)
			                   throws Exception;


	public String		GetUploadDirName();           
	
	/**
	 * iFileCount is passed apart from the array, so it tells how many entries of uploadedFiles to
	 * read.
	 */
	public String    EndHtmlUpload(String strPxUserInfo, 
                             int iFileCount,
                             HtmlUploadStatus uploadedFiles[],
                             String strRedirectUrl,
                             String strSiteInfo)
                             throws Exception;
    
					  
}
