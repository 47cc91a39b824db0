package com.telvefen.core;

import com.telvefen.api.JPxUploadHandler;
import com.telvefen.api.JPxUploadHandler3;
import com.telvefen.api.JPxUploadHandler4;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletContext;

/**
 *
 * <p>PxHtmlUploadHandler class,<br>
 * Receives posted file data and calls the user handler.</p>
 *
 */
public class PxHtmlUploadHandler extends PxUploadHandlerBase
{
	/**
	 * Builds the HTML upload handler; the base class receives the servlet context, web context,
	 * database connection and image support.
	 */
	public PxHtmlUploadHandler(ServletContext ctx, PxWebContext wctx, Connection c, PxImageSupport IS) throws Exception
	{
		super(ctx, wctx, c, IS);
	}
	
	public static boolean isImageSupportRequired( String strCommand )
	{
		return true;
	}
	
	/**
	 * Validates the user, obtains an upload id, then stores and checks each posted file
	 * UploadFile1..UploadFile20, and finally passes the per-file status list to the user handler's
	 * end method.
	 */
	public void onDoHtmlUpload() throws Exception
	{
		long uploadId = 0;
		String strUser = getStrParam("User");
		if ( null == strUser )
			strUser = "";
		
		String strPassword = getStrParam("PD");
		if ( null == strPassword )
			strPassword = "";
		
		if ( !m_cHandler.IsValidUserId(strUser,strPassword) )
			throw new Exception("Invalid user ID");

		// A clone of the properties, so GetUploadIdEx may add or change entries for this upload
		// only.
		Properties props = (Properties)m_cProps.clone();
		
		if ( m_cHandler instanceof JPxUploadHandler4 ) // JPxUploadHandler4 interface for GetUploadId
		{
			int numImages = getIntParam("NumImages");
			uploadId = ((JPxUploadHandler4)m_cHandler).GetUploadIdEx(strUser, strPassword, numImages, props);
		}
		else
			uploadId = m_cHandler.GetUploadId(strUser,strPassword);
		
		// MinPixelSize is "long,short" or a single value used for both sides; MaxPixelSize is a
		// single limit applied to width and height.
		String strMinPixelSize = props.getProperty("MinPixelSize");
		String strMaxPixelSize = props.getProperty("MaxPixelSize");
		
		String strLegalFormats = props.getProperty("LegalFormats");
		if ( null == strLegalFormats )
			strLegalFormats = "JPEG";
		
		// With "600,800" the values are swapped, so minLongSide = 800 and minShortSide = 600.
		String[] sizes = PxUtility.splitString(strMinPixelSize, ",");
		int numImages = 0;
		int index = 0;
		// minimum sizes of the longer and the shorter image side
		int minLongSide = Integer.parseInt(sizes[index++]);
		int minShortSide;
		
		if ( sizes.length > 1 )
	    {
			minShortSide = Integer.parseInt(sizes[index++]);
	    	if ( minLongSide < minShortSide )
	    	{
	    		int tmp = minShortSide;
	    		minShortSide = minLongSide;
	    		minLongSide = tmp;
	    	}
	    }
		else
			minShortSide = minLongSide;

	    // The first listed format is the conversion target when an image must be converted.
	    String[] formats = PxUtility.splitString(strLegalFormats, ",");
		
		int iMaxPixels = Integer.parseInt(strMaxPixelSize);
		Vector v = new Vector();
		
		JPxUploadHandler.HtmlUploadStatus stat;
		String strFile; 
		String strParam;
		File f = null;
		
	    /* The posted parameters UploadFileN (N = 1..20) hold the uploaded file names,
	       the parameters UploadFileN.Content hold the content of the files.
	     */
		for ( int i = 1; i <= 20; i++)
		{
			stat = new JPxUploadHandler.HtmlUploadStatus();
			strFile = "UploadFile" + i;
			strParam = (String)(m_con.getParam(strFile));
		    // Slots whose name or content is missing are skipped, so the slot number i can have
		    // gaps while numImages counts only the processed files.
		    if ( null == strParam || 0 == strParam.length() )
	    		continue;			// defensive

			if ( null == m_con.getParam(strFile + ".Content") )
				continue;
			
    		// The name is requested per slot number, so each file gets its own storage name within
    		// the upload.
    		String strUploadFileName = m_cHandler.GetUploadFileName(uploadId, i, strPassword);
    		
			//
			// Save to local file.
			//
    		String strUploadFile;
    		if ( m_cHandler instanceof JPxUploadHandler4 )  // JPxUploadHandler4 method GetUploadedImagePath
			    strUploadFile = ((JPxUploadHandler4)m_cHandler).GetUploadedImagePath( uploadId, strUploadFileName );
    		else
    			strUploadFile = m_cHandler.GetUploadDirName() + "/" + strUploadFileName;
    		
		    f = new File(strUploadFile);
		    long fileSize = 0;
		    		    
		    // When the file already exists, nothing is written and fileSize stays 0.
		    if ( f.createNewFile() )
		    {
				FileOutputStream os = new FileOutputStream(f);
				byte[] bytes = (byte[])m_con.getParam(strFile + ".Content");
				try
				{
					os.write(bytes);
				}
				finally
				{
					os.close();
				}
				fileSize = bytes.length;
			}
		    
		    //
		    // remove characters not allowed in the initial file name
		    //
		    int posLastBackSlash = strParam.lastIndexOf("\\");
		    int posLastForeSlash = strParam.lastIndexOf("/");
		    // Keeps only the part after the last slash or backslash, since browsers may post a
		    // full client path; "C:\pics\a.jpg" gives "a.jpg".
		    String fileName = strParam.substring((posLastBackSlash > posLastForeSlash ? posLastBackSlash : posLastForeSlash) + 1);
		    try
		    {
		    	fileName = URLDecoder.decode(fileName); // remove % hex encodings
		    }
		    catch ( IllegalArgumentException e )
		    {
		    	// a '%' without two hex digits: the name is kept as posted
		    }
		    fileName = fileName.replace('&', '_' ).replace('?', '_' ).replace(',', '_' ).replace('<', '_' ).replace('>', '_' ).replace('\'', '_' ).replace('\"', '_' ).replace('%', '_');
		    stat.m_strFileName = fileName;
		    
		  //
		  // Check file format for error detection
		  //
		    PxImageSupport.ImageInfoEx info = m_cImageSupport.GetImageFileInfo( strUploadFile );
			
		    // Status codes: 1 ok, 2 file error, 3 too small, 4 needs conversion, 5 user handler
		    // message.
		    if ( info.m_status != 0 )
		    {
		    	stat.m_iStatus = JPxUploadHandler.HtmlUploadStatus.UPLOAD_INVALID; // file error
		    }
		    else
		    {
		    	stat.m_iPixelWidth = info.m_imageWidth;
		    	stat.m_iPixelHeight = info.m_imageHeight;
		    	stat.m_strFileFormat = info.m_strFormat;
		    	stat.m_iStatus = JPxUploadHandler.HtmlUploadStatus.UPLOAD_SUCCESS; // succeeded
				
		            //
		            // The image width and height must be in some min, max range.
		            //
		        int width = stat.m_iPixelWidth;
			int height = stat.m_iPixelHeight;
			boolean bTooSmall = false;
		            
		    	// The minimum for the long side is applied to whichever side is longer; a square
		    	// image counts as landscape.
		    	if ( width >= height )
		    	{
		    		if ( width < minLongSide || height < minShortSide ) // landscape: width is the longer side
		    			bTooSmall = true;
		    	}
		    	else
		    	{
		    		if ( width < minShortSide || height < minLongSide ) // portrait: height is the longer side
		    			bTooSmall = true;
		    	}

		    	if ( bTooSmall )
		    	{
					stat.m_iStatus = JPxUploadHandler.HtmlUploadStatus.UPLOAD_TOO_SMALL; // file too small
		    	}
		    	
		    	if ( stat.m_iStatus != JPxUploadHandler.HtmlUploadStatus.UPLOAD_TOO_SMALL )
		    	{
					//
				  	// Check pixel size
				  	//
				    if ( width <= iMaxPixels && height <= iMaxPixels )
				    {
					  	//
					  	// Check image format
					  	//
					  	boolean bValidFormat = false;
					  	for ( int f_index=0; f_index < formats.length; f_index++)
					  	{
					  		if ( stat.m_strFileFormat.compareTo(formats[f_index]) == 0 )
					  		{
					  			bValidFormat = true;
					  			break;
					  		}
					  	}
					  	if ( !bValidFormat )
					  	{
					  		stat.m_iStatus = JPxUploadHandler.HtmlUploadStatus.UPLOAD_CONVERTED; // requires resize
							// The shown file name gets the extension of the target format, "a.png"
							// becomes "a.png.jpg" when JPEG is first.
							if ((formats[0]).compareToIgnoreCase("JPEG") == 0)
					  			fileName = fileName + ".jpg";
					  		else
					  			fileName = fileName + "." + formats[0].toLowerCase();
						}
				    }
				    else
				    {
			    		stat.m_iStatus = JPxUploadHandler.HtmlUploadStatus.UPLOAD_CONVERTED; // requires resize
				    }
				  	
				  	  //
					  // The image requires resize, so convert the file prior to uploading.
					  {
					  	if ( stat.m_iStatus == JPxUploadHandler.HtmlUploadStatus.UPLOAD_CONVERTED )
					  	{
					  		String strNewFile = strUploadFile + "_NEW";
				  		
					  		// Converts into a separate "_NEW" file, which replaces the upload only
					  		// on success; on failure the original stays and the status becomes 2.
					  		info = m_cImageSupport.ConvertImageFile( strUploadFile, strNewFile, formats[0], iMaxPixels, iMaxPixels );

					  		if ( info.m_status == 0 )
							{
						    	stat.m_iPixelWidth = info.m_imageWidth;
						    	stat.m_iPixelHeight = info.m_imageHeight;
						    	stat.m_strFileFormat = info.m_strFormat;
					  			
					  			// Rename the output file as the uploaded file
					  			f = new File(strUploadFile);
					  			f.delete();
					  			f = new File(strNewFile);
					  			// Takes the size of the converted file, because the handler
					  			// receives the stored size.
					  			fileSize = f.length();
					  			f.renameTo( new File(strUploadFile) );
							}
					  		else
					  		{
					  			(new File(strNewFile)).delete();
						    	stat.m_iStatus = JPxUploadHandler.HtmlUploadStatus.UPLOAD_INVALID; // file error
					  		}
					  	}
				  	}
				  	
				  	// Files with status 1 or 4 reach HandleFile; file errors skip it, and files too small
				  	// (status 3) never get here.
				  	if ( stat.m_iStatus != JPxUploadHandler.HtmlUploadStatus.UPLOAD_INVALID )
				  	{
				  		String strUserText = "";
				  		int retval = m_cHandler.HandleFile(strUploadFileName, fileSize, strUser, fileName, uploadId, i, strPassword);
				  		// A return of -3 marks just this file; any other non-zero return aborts
				  		// the whole upload.
				  		if ( -3 == retval )
				  			stat.m_iStatus = JPxUploadHandler.HtmlUploadStatus.UPLOAD_HANDLE_FAILED; // other user error message
				  		else if ( 0 != retval )
						{
						    strUserText = "Unable to process file \"" + fileName + "\" ("+retval+")";
						    throw new Exception(strUserText);
						}
				  	}
		    	}
		    }
	    
				numImages++;
			    v.addElement(stat);
		} // for (int i...)
    
		// One status entry exists for each processed slot, in slot order, matching numImages.
		JPxUploadHandler.HtmlUploadStatus[] uploadStatus = (JPxUploadHandler.HtmlUploadStatus[])v.toArray(new JPxUploadHandler.HtmlUploadStatus[0]);
		
		String redirectURL = getStrParam("RedirectURL");
		if ( redirectURL == null )
			redirectURL = "";
		
		String text;
		// The most specific handler interface is used first, and each one receives more request
		// context.
		if ( m_cHandler instanceof JPxUploadHandler4 ) // JPxUploadHandler4 interface EndHtmlUploadEx2
			text = ((JPxUploadHandler4)m_cHandler).EndHtmlUploadEx2(uploadId, strUser, numImages, uploadStatus, redirectURL, strPassword, m_con.getRequest(), m_con.getResponse());
	  	else if (m_cHandler instanceof JPxUploadHandler3 ) // JPxUploadHandler3 interface EndHtmlUploadEx
			text = ((JPxUploadHandler3)m_cHandler).EndHtmlUploadEx(strUser, numImages, uploadStatus, redirectURL, strPassword, m_con.getRequest());
		else
			text = m_cHandler.EndHtmlUpload(strUser, numImages, uploadStatus, redirectURL, strPassword);

		m_con.printString(text);
	}
}
