package com.telvefen.core;

import com.telvefen.api.JPxSubmitOrderHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * This class provides an example of a handler class that will be used to
 * handle order uploads via the SubmitOrder API.
 */
public class PxDefaultSubmitOrderHandler implements JPxSubmitOrderHandler
{
	/** Servlet context */
	protected ServletContext m_ctx;

	/** Application properties */
	protected Properties m_cAppProps;


	/**
	 * Initializes the handler class with the servlet context, the
	 * initialization string and the application properties.
	 *
	 * @param	cServletContext		Servlet context
	 * @param	strInitString			Handler object specific initialization string
	 *
	 * @param	cAppProps					Application properties
	 *
	 * @throws Exception Thrown if there is an error during set-up
	 */
	public void setContext(ServletContext cServletContext, String strInitString, Properties cAppProps)
			throws Exception
	{
		m_ctx = cServletContext;
		m_cAppProps = cAppProps;
	}

	/**
	 * Authenticates a user.
	 *
	 * @param	strLogonClientId		Logon client id
	 * @param	strLogonAlbumId		Logon album id
	 * @param	strLogonLocale			Logon locale
	 *
	 * @return	True if the user is authenticated
	 *
	 * @throws Exception Thrown if there is an error during the authentication
	 *                   process
	 */
	public boolean authenticate(String strLogonClientId, String strLogonAlbumId,
			 			String strLogonLocale)
			 		throws Exception
	{
		/**
		 * Every user is accepted.
		 */
		return(true);
	}

	/**
	 * This method is called with the image file information needed in order
	 * to map from an uploaded image reference to some local file.  Using this
	 * information, you can determine the name of the local file where the
	 * uploaded image file should be stored.
	 *
	 * @param strLogonClientId		Logon client id
	 * @param strLogonAlbumId	  	Logon album id
	 * @param strLogonLocale    	Logon locale
	 * @param strImageRef					Image reference from the XML file
	 * @param lFileSize						Uploaded file's size
	 * @param strDescription			Description sent with the image
	 *
	 * @return Image file information
	 *
	 * @throws Exception Thrown if there is an error performing this operation
	 */
	public ImageFileInfo mapImageRefToFile(String strLogonClientId, String strLogonAlbumId,
					String strLogonLocale, String strImageRef, long lFileSize, String strDescription)
			throws Exception
	{
		ImageFileInfo cImageFileInfo = new ImageFileInfo();

		/**
		 *  Initialize the image reference
		 */
		cImageFileInfo.m_strImageRef = strImageRef;

		/**
		 * Strip any scheme prefix (e.g. 'http://' or 'file://') from the image
		 * reference.  The file is saved under the upload image directory,
		 * keeping the last directory of the reference as a subdirectory.  For
		 * example, 'http://host.example/images/pic1.jpg' is saved as
		 * 'images/pic1.jpg' under the upload image directory.
		 */
		int iSchemeIndex = strImageRef.indexOf("://");
		// Only text after the first "://" is kept; the +3 skips those three characters.
		String strImageRefPath = iSchemeIndex != -1 ? strImageRef.substring(iSchemeIndex +3) : strImageRef;

		/**
		 * Parse out the file name and directory components of the image file
		 * reference.
		 */
		String strFileName;
		String strSubdir = null;
		String strParentDir;

		// Splits at the last slash. "images/pic1.jpg" gives file "pic1.jpg" and parent "images". A
		// reference with no slash leaves the parent empty.
		int iSlashIndex = strImageRefPath.lastIndexOf("/");
		if(iSlashIndex != -1)
		{
  		strFileName = strImageRefPath.substring(iSlashIndex +1);
  		strParentDir = strImageRefPath.substring(0, iSlashIndex);
		}
		else
		{
		  strFileName = strImageRefPath;
		  strParentDir = "";
  	}

  	/**
  	 * If there is a sub-directory out in front of the file image, leave the
  	 * sub-directory on the destination path.
  	 */
  	iSlashIndex = strParentDir.lastIndexOf("/");
  	// Only the last component of the parent is kept. "host.example/images" gives subdir "images",
  	// and any deeper levels are dropped.
  	if (iSlashIndex != -1)
		{
  		strSubdir = strParentDir.substring(iSlashIndex +1);
		}
		else if (strParentDir.equals("") == false)
		{
      strSubdir = strParentDir;
		}

		/**
		 * A parent-directory reference would leave the upload image directory
		 */
		if (strFileName.equals("..") || "..".equals(strSubdir))
			throw(new Exception("Invalid image reference"));

  	/**
		 * Get the image location parent directory and determine if we want
		 * to create the upload directories
		 */
		String  strDir   = strSubdir != null ? strSubdir + "/" : "";
		// Paths are built by plain concatenation, so uploadImageDir must end with a separator. For
		// example, "/data/up/" + "images/" + "pic1.jpg".
		String  strUpDir = m_cAppProps.getProperty(
				"telvefen.site.fulfillment.uploadImageDir");
		String  strMkUpDir = m_cAppProps.getProperty(
				"telvefen.site.fulfillment.createUploadImageDirs");

		/**
		 * Create the upload image directory and its sub-directory (if there
		 * is one)
		 */
		if ((strMkUpDir != null) && (strMkUpDir.equalsIgnoreCase("YES")))
		{
  		// mkdir creates one level only, so the parent of the upload directory must already exist.
  		// The mkdir results are not checked.
  		File cFile = new File(strUpDir);
  		if (cFile.exists() == false)
  			cFile.mkdir();
  		if(strSubdir != null)
  		{
  			String strSubDirPath = strUpDir + strSubdir;
  			File cDir = new File(strSubDirPath);
  			if (cDir.exists() == false)
  				cDir.mkdir();
  		}
    }

    /*--- get the image destination file name and path ---*/
		cImageFileInfo.m_strImagePath = strUpDir + strDir + strFileName;

		/**
		 * Does this destination file already exist with the expected size
		 * (any size if the size is given as 0)?
		 */
 		cImageFileInfo.m_bFileExists = false;
		File cFile = new File(cImageFileInfo.m_strImagePath);
		// A size of 0 accepts any existing file at the destination.
		if(cFile.exists() && ((lFileSize == 0) || (cFile.length() == lFileSize)))
			cImageFileInfo.m_bFileExists = true;

		/**
		 * Unless the upload directory is flagged as not being the image
		 * directory, the image files are uploaded directly to their final
		 * location.
		 */
		String strDefaultSetup = m_cAppProps.getProperty(
				"telvefen.site.fulfillment.uploadDirIsImageDir");
		// In this mode the upload lands under a flat, prefixed name, and handleUploadedFile later
		// copies it to m_strImagePath. For example, client "c1", album "a2" and "pic1.jpg" give
		// "c1_a2_pic1.jpg".
		if((strDefaultSetup != null) && (strDefaultSetup.equalsIgnoreCase("no")))
		{
			/** Components are: Client id + Album id + file name */
			strFileName = strLogonClientId +"_"+ strLogonAlbumId +
					"_"+ strFileName;
			// The ids come from the logon. A slash in them would put the upload file in a
			// different directory.
			if (strFileName.indexOf('/') != -1)
				throw(new Exception("Invalid logon client or album id"));
			cImageFileInfo.m_strUploadUrl = m_cAppProps.getProperty(
					"telvefen.site.fulfillment.uploadImageUrl")
					+ strFileName;
			cImageFileInfo.m_strUploadFilePath = m_cAppProps.getProperty(
					"telvefen.site.fulfillment.uploadImageDir")
					+ strFileName;
		}
		else
		{
  		/*--- compute image url of the uploaded image ---*/
			cImageFileInfo.m_strUploadUrl = m_cAppProps.getProperty(
					"telvefen.site.fulfillment.uploadImageUrl")
					+ strDir + strFileName;
			// The upload path equals the final path, so handleUploadedFile has nothing to move.
			cImageFileInfo.m_strUploadFilePath = cImageFileInfo.m_strImagePath;
		}
		return(cImageFileInfo);
	}

	/**
	 * This method is called when a particular image file has been fully
	 * uploaded and needs to be 'handled'.  If the upload directory is not the
	 * image directory, the file pointed to by the m_strUploadFilePath member
	 * is copied to the m_strImagePath location and then deleted.
	 *
	 * @param strLogonClientId		Logon client id
	 * @param strLogonAlbumId	  	Logon album id
	 * @param strLogonLocale    	Logon locale
	 * @param cImageFileInfo			Image file information object
	 *
	 * @throws Exception Thrown by some exception condition in handling
	 *                   the specified file
	 */
	public void handleUploadedFile(String strLogonClientId, String strLogonAlbumId,
					String strLogonLocale, ImageFileInfo cImageFileInfo)
			throws Exception
	{
		// This must test the property exactly as mapImageRefToFile does. Otherwise a file already
		// in place would be moved, or an uploaded file would be left behind.
		String strDefaultSetup = m_cAppProps.getProperty(
				"telvefen.site.fulfillment.uploadDirIsImageDir");
		if((strDefaultSetup != null) && (strDefaultSetup.equalsIgnoreCase("no")))
		{
  		/**
  		 * Move the uploaded image into its permanent storage location.
  		 */
  		File cFile = new File(cImageFileInfo.m_strUploadFilePath);
  		if(cFile.exists() == false)
  		{
  			throw(new Exception("Uploaded file doesn't exist: " +
  					cImageFileInfo.m_strUploadFilePath));
  		}

  		/*--- open a stream on the uploaded image ---*/
  		FileInputStream cFileIn  = new FileInputStream(
  				cImageFileInfo.m_strUploadFilePath);

  		/*--- open a stream to the target file ---*/
  		FileOutputStream cFileOut = new FileOutputStream(
  				cImageFileInfo.m_strImagePath);

  		/*--- copy the data into the target location ---*/
  		byte[] buffer = new byte[32768];
  		int iBytesAvailable = cFileIn.available();
  		while(iBytesAvailable != 0)
  		{
  			/**
  			 * The array can usually be read fully on each read request - with
  			 * files larger than the array, we have to read and write in chunks
  			 */
  			int iBytesToRead = buffer.length;
  			if(iBytesToRead > iBytesAvailable)
  				iBytesToRead = iBytesAvailable;
  			cFileIn.read(buffer, 0, iBytesToRead);
  			cFileOut.write(buffer, 0, iBytesToRead);
  			iBytesAvailable -= iBytesToRead;
  		}
  		cFileIn.close();
  		cFileOut.close();	

  		/**
  		 * Now that we've moved the file to its permanent location, we can
  		 * delete the uploaded file.
  		 */
  		cFile.delete();
		}
	}

	/**
	 * Adds an ordering album to a shopping cart.  Not supported by this
	 * handler.
	 *
	 * @param strLogonClientId		Logon client id
	 * @param strLogonAlbumId	  	Logon album id
	 * @param strLogonLocale    	Logon locale
	 * @param strAlbumId				Id of the album to be added to the cart
	 * @param iProductId				Product id of the album
	 * @param iQuantity				Number of copies
	 *
	 * @return Cart item id of the newly created album order
	 *
	 * @throws Exception Always, since carts are not supported
	 */
	public String addAlbumToCart(String strLogonClientId, String strLogonAlbumId,
					String strLogonLocale, String strAlbumId, int iProductId, int iQuantity)
			throws Exception
	{
		/**
		 *  In this class, we don't support cart items.
		 */
		throw(new Exception("The default handler does not support uploading to a cart"));
	}

	/**
	 * Finalizes the cart.  Not supported by this handler.
	 *
	 * @param strLogonClientId		Logon client id
	 * @param strLogonAlbumId	  	Logon album id
	 * @param strLogonLocale    	Logon locale
	 * @param strOrderId				Id of the order to be finalized
	 *
	 * @throws Exception Always, since carts are not supported
	 */
	public void finalizeCart(String strLogonClientId, String strLogonAlbumId,
					String strLogonLocale, String strOrderId)
			throws Exception
	{
		/**
		 *  In this class, we don't support cart items.
		 */
		throw(new Exception("The default handler does not support uploading to a cart"));
	}
}
