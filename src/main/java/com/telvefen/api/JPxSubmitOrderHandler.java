package com.telvefen.api;

import java.util.Properties;

import javax.servlet.ServletContext;

public interface JPxSubmitOrderHandler
{
  public class ImageFileInfo
	{
		/**
		 * When this is false, the fields below describe the file still to be created.
		 */
		public boolean m_bFileExists;
		
		// If file does not exist, then the following should be populated
		//    (these are the details necessary to create the desired file)
		public String m_strLocalImageRef;    // Image ref in new album
		public String m_strImageRef;
		public String m_strImagePath;
		public String m_strUploadFilePath;
		public String m_strUploadUrl;
		public String m_strUploadExtraInfo;
	}
	

	public void setContext(ServletContext context, String strInitString, Properties props)
			 throws Exception;
			 
	// Returns true if user was authenticated, false if not
	public boolean authenticate(String strPartnerId, String strPartnerRef, 
			                        String strExtraInfo)
	        throws Exception;

	// Determine which file should be used for an image Ref (if it exists)
	public ImageFileInfo mapImageRefToFile(String strPartnerId, 
					String strPartnerRef, String strExtraInfo,
					String strImageRef, long lFileSize, 
					String strDescription)
			    throws Exception;

	/**
	 * Receives the ImageFileInfo that mapImageRefToFile returned for the same image ref.
	 */
	public void  handleUploadedFile(String strPartnerId, String strPartnerRef,
					String strExtraInfo, ImageFileInfo oImageInfo)
			    throws Exception;
			  
	// Adds an album based on the passed in parameters
	public String addAlbumToCart(String strPartnerId, String strPartnerRef, 
	   		       String strExtraInfo, String strAlbumRef,
	   		       int iProductId, int iQuantity)
					  throws Exception;

	// Finalizes the cart/order
	public void finalizeCart(String strPartnerId, String strPartnerRef, 
					String strExtraInfo, String strOrderId)
					  throws Exception;
}
