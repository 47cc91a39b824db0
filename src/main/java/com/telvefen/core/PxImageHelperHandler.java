/*
 * Serves three commands: a rendered image for a session, a rendered and cropped print page, and
 * the print page's image-resolution XML. Each reads request parameters through the inherited
 * getters, commits any open transaction before calling the renderer where it does so, and writes
 * the result through m_con.
 */
package com.telvefen.core;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.servlet.ServletContext;

/**
 *
 * <p>PxImageHelperHandler class,<br>
 * Similar to PxImageServerHandler class, serves images and print pages.</p>
 *
 */
public class PxImageHelperHandler extends PxImageServerHandler
{
    public PxImageHelperHandler( ServletContext ctx, PxWebContext wctx, Connection c, PxImageSupport IS ) throws Exception
    {
		super( ctx, wctx, c, IS );
    }

    public void onGetImage() throws Exception
    {
		String strSessionID = getStrParam("S");
		// String concatenation turns a missing S parameter into "sess:null".
		strSessionID = "sess:" + strSessionID;
		
		int width = getIntParam("width");
		int height = getIntParam("height");
		String strFormat = getStrParam("fmt");
		int qual = getIntParam("Q");
		String cut = getStrParam("CI");
		
		if ( null == strFormat )
			strFormat = "JPEG";
		
 		GetImage( strSessionID, width, height, strFormat, qual, null, cut, true );
    }
	
    public void onGetPrintPage() throws Exception
    {	
		// A width or height of 0 becomes -1, and a missing or non-positive crop size falls back to
		// it, so xSize 0 with width 0 ends up as -1.
		int width = getIntParam("width");
		if ( width == 0 )
			width = -1;
		
		int height = getIntParam("height"); 
		if ( height == 0 )
			height = -1;
		
		int xPos = getIntParam("xPos");
		int yPos = getIntParam("yPos");
		int xSize = getIntParam("xSize");
		int ySize = getIntParam("ySize");
		
		if ( xSize <= 0 )
			xSize = width;
		
		if ( ySize <= 0 )
			ySize = height;
		    
		// The -1 values also pass this test, so a request with neither size set takes the caching
		// path.
		if ( ( width <= 96 ) && ( height <= 96 ) )  // small sizes may be served from the browser cache
    	{
	    	String strIfModifiedSince = m_con.getRequest().getHeader("If-Modified-Since");
	    	long currentTime = System.currentTimeMillis();
		
	    	try {
			// The If-Modified-Since header is parsed with a clone of the shared formatter, because
			// SimpleDateFormat is not thread-safe. The lifetime property is in seconds: a header
			// 30 seconds old with a lifetime of 60 gives 30000 < 60000 and answers "not modified".
			// A missing header makes parse throw NullPointerException, which is caught.
			if ( ( currentTime - ((SimpleDateFormat) PxCommandHandler.sm_RFC822_formatter.clone()).parse(strIfModifiedSince).getTime() ) < (long)1000*Long.parseLong(m_con.getAppProperty("telvefen.site.caching.ImageLifetime")) )
			{
		    	// This image is cached in the web browser.
		    	m_con.setNotModified();
		    	return;
			}
	    	} catch (ParseException e) { 
			/* ok - no cached version */
	    	} catch (NullPointerException npe) {
			/* ok - no cached version */
			}
			
	    	// Reached only when the cached copy is not accepted, and marks the response with the
	    	// current time.
	    	m_con.setModifiedTime( currentTime );
    	}
		    
		String strID = getStrParam("ID");
		String strFormat = getStrParam("fmt");

		if ( null == strFormat )
			strFormat = "JPEG";
		
		String strContentType = getContentType(strFormat);
		String sPad = getStrParam("Pad");
		
		String sRenderSpecs = "";

		// A null watermark ends the request without writing any image.
		String sWaterMark = GetWaterMark( width, height );
		if ( sWaterMark == null )
		    return;

		if ( sWaterMark !=null )
			sRenderSpecs = "<RenderSpecs> " + sWaterMark + "</RenderSpecs>";
		
		if ( ! m_cDb.getAutoCommit() )
			m_cDb.commit();
		   
		byte byImage[] = m_cDirect.RenderCroppedPrintPageByID(strID, width, height, xPos, yPos,
						      xSize, ySize, strFormat, getIntParam("Q"), PxUtility.getColor(sPad), null, null, null, getStrParam("CI"), -1, sRenderSpecs );

		// A render is logged when either size is unset or either exceeds 800: 1024x600 is logged,
		// 640x480 is not.
		if ( null != byImage && (width == -1 || height == -1 || width > 800 || height > 800) ) // small requests are not logged
		{
			// Save a public log entry for the remote render request
			PxLogEntry.newLogEntry( m_cDb, "RPP," + strID + "," + width + "," + height );
		}

		m_con.returnArray( byImage );
			
    	m_con.setContentType(strContentType);
    }

    public void onGetPrintPageImageRes() throws Exception
    {
		String strID = getStrParam("ID");
		
		if ( ! m_cDb.getAutoCommit() )
		    m_cDb.commit();
		    
		// The XML is looked up by print page ID and the CI parameter and returned as text/xml.
		String strImageRes = m_cDirect.GetPrintPageImageResByID(strID, getStrParam("CI"));
		m_con.setContentType("text/xml");
		m_con.printString( strImageRes );
    }	
}
