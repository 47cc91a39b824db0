/*
 * Answers the four steps of an upload conversation with XML replies. onStartUpload checks the user
 * and hands out an upload ID with transfer and image settings, and onStartTransfer lists the
 * server file names for the images. onEndTransfer parses the client's report of the sent files and
 * passes each one to the shared handler, and onEndUpload echoes the ID. Each step reads partner
 * data from the PD parameter. Rejected input gets a status reply with a negative code through
 * ProcessError, and the step returns instead of throwing. The optional JPxUploadHandler4 and
 * JPxUploadHandler2 interfaces switch on richer handler calls when the configured handler
 * implements them.
 */
package com.telvefen.core;

import com.telvefen.api.JPxUploadHandler2;
import com.telvefen.api.JPxUploadHandler4;

import java.sql.Connection;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.w3c.dom.NodeList;

public class PxUploadManagerHandler extends PxUploadHandlerBase
{
	// $params$ -- the service asks us to interpret the following HTTP 
	//	    parameters: PD
	public PxUploadManagerHandler(ServletContext           sc,
				      PxWebContext             con,
				      Connection               cDb,
				      PxImageSupport           cImageSupport)
		throws Exception
	{
		super(sc, con, cDb, cImageSupport);
	}	
	
	/**
	 * Always false: none of these commands needs image support, whatever the command name.
	 */
	public static boolean isImageSupportRequired(String strCommand)
	{
		return false;
	}	

	public void onStartUpload()
		throws Exception
	{
		String PD = getPartnerData();
		String U = getStrParam("U");
		// A rejected user gets code -1, and no upload ID is allocated.
		if (!m_cHandler.IsValidUserId(U, PD)) {
			ProcessError(-1, "Invalid user ID", "StartUploadResponse");
			return;
		}

		// Works on a copy so that GetUploadIdEx may add or change properties for this upload
		// without altering m_cProps, the properties the handler returned.
		Properties cProps = (Properties)m_cProps.clone();
		long uploadID = 0;
		// Handlers implementing JPxUploadHandler4 get the requested image count and the property
		// copy, so they can tailor the settings; other handlers only see user and partner data,
		// and the base properties are used as they are.
		if ( m_cHandler instanceof JPxUploadHandler4 ) {
			int numImages = getIntParam("NumImages");
			uploadID = ((JPxUploadHandler4)m_cHandler).GetUploadIdEx(U, PD, numImages, cProps);
		}
		else {
			uploadID = m_cHandler.GetUploadId(U, PD);
		}

		m_con.getRequest().getServerName();

		// Missing transfer settings fall back to passive mode No, user anonymous and an empty
		// password; UploadURL has no default and prints as the text null when unset.
		String uploadURL = cProps.getProperty("UploadURL");
		String passiveFTP = cProps.getProperty("PassiveFTP");
		if ( null == passiveFTP ) passiveFTP = "No";
		String uploadUser = cProps.getProperty("UploadUser");
		if ( null == uploadUser ) uploadUser = "anonymous";
		String uploadPassword = cProps.getProperty("UploadPassword");
		if ( null == uploadPassword ) uploadPassword = "";
		
		String secondURL = cProps.getProperty("SecondURL");
		String secondUser = null;
		String secondPwd  = null;
		// The second destination's credentials are read, and emitted below, only when SecondURL is
		// configured.
		if ( null != secondURL ) {
			secondUser = cProps.getProperty("SecondUser");
			if ( null == secondUser ) secondUser = "anonymous";
			secondPwd = cProps.getProperty("SecondPwd");
			if ( null == secondPwd ) secondPwd = "";
		}


		// The pixel limits and scale option have no defaults, so an unset property appears as null
		// in the reply; the format list defaults to JPEG.
		String minPixelSize = cProps.getProperty("MinPixelSize");
		String maxPixelSize = cProps.getProperty("MaxPixelSize");
		String canScale     = cProps.getProperty("ScaleOption");
		String legalFormats  = cProps.getProperty("LegalFormats");
		if ( null == legalFormats ) legalFormats = "JPEG";

		// Code 0 marks success; error replies from ProcessError use the same root element and
		// Version but carry a negative code and a Message instead of the upload data.
		String strResult = "<?xml version=\"1.0\" ?>\n" +
		    "<StartUploadResponse>\n";

		strResult += "    <Version>1.0.0</Version>\n";
		strResult += "    <UploadID>"+uploadID+"</UploadID>\n";
		strResult += "    <Status>\n";
		strResult += "        <Code>0</Code>\n";
		strResult += "    </Status>\n";
		strResult += "    <ProtocolInfo>\n";
		strResult += "        <UploadURL>"+uploadURL+"</UploadURL>\n";
		strResult += "        <Passive>"+passiveFTP+"</Passive>\n";
		strResult += "        <User>"+uploadUser+"</User>\n";
		strResult += "        <Password>"+uploadPassword+"</Password>\n";
		if ( null != secondURL ) {
			strResult += "        <SecondURL>"+secondURL+"</SecondURL>\n";
			strResult += "        <SecondUser>"+secondUser+"</SecondUser>\n";
			strResult += "        <SecondPwd>"+secondPwd+"</SecondPwd>\n";
		}
		strResult += "    </ProtocolInfo>\n";
		strResult += "    <ImageInfo>\n";
		strResult += "        <MaxPixelSize>"+maxPixelSize+"</MaxPixelSize>\n";
		strResult += "        <MinPixelSize>"+minPixelSize+"</MinPixelSize>\n";
		strResult += "        <CanScale>"+canScale+"</CanScale>\n";
		strResult += "    </ImageInfo>\n";
		strResult += "    <FormatInfo>\n";
		strResult += "        <Formats>"+legalFormats+"</Formats>\n";
		strResult += "    </FormatInfo>\n";
		strResult += "</StartUploadResponse>\n";

		m_con.setContentType("text/xml");
		m_con.printString(strResult);	

		m_con.log(PxUtility.LOG_LEVEL_DEBUG, "PxUploadManager returning: "+strResult);
	}

    
	public void onStartTransfer()
		throws Exception
	{
		// get all the required params and make sure they're valid
		String PD = getPartnerData();
		long uploadID = 0;
		int numImages = 0;

		// Both numbers come from request parameters; a missing or non-numeric value gives code -2
		// before any output is written.
		try {
			uploadID = Long.parseLong(getStrParam("ID"));
			numImages = Integer.parseInt(getStrParam("NumImages"));
		}
		catch ( NumberFormatException e ) {
			ProcessError(-2, "Invalid number of files or upload ID specified", "StartTransferResponse");
			return;
		}

		String strResult = "<?xml version=\"1.0\" ?>\n" +
		    "<StartTransferResponse>\n";

		strResult += "    <Version>1.0.0</Version>\n";
		strResult += "    <UploadID>"+uploadID+"</UploadID>\n";
		strResult += "    <NumFiles>"+numImages+"</NumFiles>\n";
		strResult += "    <Status>\n";
		strResult += "        <Code>0</Code>\n";
		strResult += "    </Status>\n";
		strResult += "    <FileNames>\n";
		// Names are numbered from 1, so NumImages 3 asks the handler for names 1, 2 and 3, and a
		// zero or negative count yields an empty FileNames list; onEndTransfer later passes
		// 0-based indexes to the handler.
		for ( int i=1; i<=numImages; i++ ) {
		    strResult += "        <File>"+m_cHandler.GetUploadFileName(uploadID, i, PD)+"</File>\n";
		}
		strResult += "    </FileNames>\n";
		strResult += "</StartTransferResponse>\n";

		m_con.setContentType("text/xml");
		m_con.printString(strResult);	

		m_con.log(PxUtility.LOG_LEVEL_DEBUG, "PxUploadManager returning: "+strResult);
	}
    
	public void onEndTransfer()
		throws Exception
	{
		// parse the XML document to get User, UploadID, NumFiles
		// and to loop through UploadName, UserFileName, and FileSize
		String szXML = getStrParam("TransferInfo");
		PxXMLParser parser = new PxXMLParser();
		try {
			// A parse failure is reported as code -3 with the parser's message; every validation
			// failure in this method uses -3, and only the per-file handler results map to -4, -5
			// or -6.
			parser.parse(szXML);
		}
		catch ( Exception e ) {
			ProcessError(-3, "Unable to parse XML (" + e.getMessage() + ")", "EndTransferResponse");
			return;
		}
		NodeList endTransfer = parser.getNode(null,0,"EndTransfer");
		if ( endTransfer == null ) {
			ProcessError(-3, "Unable to parse XML (no EndTransfer node)", "EndTransferResponse");
			return;
		}
		
		// get all the required params and make sure they're valid
		String strUserId = parser.getNodeValue(endTransfer,0,"User");
		String strUploadId = parser.getNodeValue(endTransfer,0,"UploadID");
		String strNumFiles = parser.getNodeValue(endTransfer,0,"NumFiles");
		String PD = getPartnerData();
		int numFiles = 0;
		long uploadId = 0;
		try {
			numFiles = Integer.parseInt(strNumFiles);
			uploadId = Long.parseLong(strUploadId);
		}
		catch ( NumberFormatException e ) {
			ProcessError(-3, "Unable to parse XML (NumFiles or UploadID invalid)", "EndTransferResponse");
			return;
		}

		// The user is checked only after both numbers parse, so a bad number is reported before an
		// invalid user.
		if ( !m_cHandler.IsValidUserId(strUserId, PD) ) {
			ProcessError(-3, "Invalid user ID", "EndTransferResponse");
			return;
		}
		
		NodeList endTransferFiles = parser.getNode(endTransfer,0,"UploadFile");
		if ( endTransferFiles == null ) {
			ProcessError(-3, "No UploadFile elements found", "EndTransferResponse");
			return;
		}
		// The declared count must equal the actual number of UploadFile elements, so NumFiles 2
		// with three elements is rejected and the loop below never indexes past the list.
		if ( numFiles != endTransferFiles.getLength() ) {
			ProcessError(-3, "Mismatch between NumFiles and UploadFile element count", "EndTransferResponse");
			return;
		}
		
        // remoteURL gets one entry per file, filled only by JPxUploadHandler2 handlers; bRetVals
        // records that case so that only then does the reply list RemoteURL elements.
        String remoteURL[] = new String[numFiles];
        boolean bRetVals = false;
		for ( int i=0; i<numFiles; i++ ) {
			String strFileName = parser.getNodeValue(endTransferFiles,i,"UploadName");
			String strUserFileName = parser.getNodeValue(endTransferFiles,i,"UserFileName");
			String strFileSize = parser.getNodeValue(endTransferFiles,i,"FileSize");
			// -1 marks an absent or non-numeric FileSize so that the check below rejects the
			// entry.
			long fileSize = -1;
			try {
				fileSize = Long.parseLong(strFileSize);
			}
			catch ( NumberFormatException e ) { }
			if ( strFileName == "" || strUserFileName == "" || fileSize == -1 ) {
				ProcessError(-3, "Unable to parse XML (Invalid UploadFile node ("+strFileName+","+strUserFileName+","+fileSize+")", "EndTransferResponse");
				return;
			}
			
			// Files go to the handler one at a time in element order with 0-based index i; the
			// first failure sends an error and stops, after earlier files were already passed on.
			int nRet;
			if ( m_cHandler instanceof JPxUploadHandler2 ) {
			    bRetVals = true;
			    nRet = 0;
			    // HandleFileEx reports through its string: null becomes -999, "-1" and "-2" become
			    // those codes, and any other value is kept as the file's remote URL with status 0.
			    String url = ((JPxUploadHandler2)m_cHandler).HandleFileEx(strFileName, fileSize, strUserId, strUserFileName, uploadId, i, PD);
			    if (null == url)
				nRet = -999;
			    else if ( url.equals("-1") ) {
				nRet = -1;
			    }
			    else if ( url.equals("-2") ) {
				nRet = -2;
			    }
			    else {
				remoteURL[i] = url;
			    }
			}
			else {
			    nRet = m_cHandler.HandleFile(strFileName, fileSize, strUserId, strUserFileName, uploadId, i, PD);
			}
			
			// Handler codes map to reply codes: -1 (wrong size) gives -5, -2 (missing file) gives
			// -4, and any other nonzero value such as -999 gives -6.
			if ( -1 == nRet ) {
				ProcessError(-5, "Uploaded file ("+strFileName+") is the wrong size", "EndTransferResponse");
				return;
			}
			else if ( -2 == nRet ) {
				ProcessError(-4, "Uploaded file ("+strFileName+") doesn't exist", "EndTransferResponse");
				return;
			}
			else if ( 0 != nRet ) {
				ProcessError(-6, "Uploaded file ("+strFileName+") had an unknown error", "EndTransferResponse");
				return;
			}
		}
		
		String strResult = "<?xml version=\"1.0\" ?>\n" +
		    "<EndTransferResponse>\n";

		strResult += "    <Version>1.0.0</Version>\n";
		// Echoes the UploadID text as received in the report rather than the parsed number, so
		// "007" is returned as "007".
		strResult += "    <UploadID>"+strUploadId+"</UploadID>\n";
		strResult += "    <NumFiles>"+numFiles+"</NumFiles>\n";
		if ( bRetVals ) {
		    for ( int i=0; i<numFiles; i++ )
			strResult += "    <RemoteURL>"+remoteURL[i]+"</RemoteURL>\n";
		}
		strResult += "    <Status>\n";
		strResult += "        <Code>0</Code>\n";
		strResult += "    </Status>\n";
		strResult += "</EndTransferResponse>\n";

		m_con.setContentType("text/xml");
		m_con.printString(strResult);	

		m_con.log(PxUtility.LOG_LEVEL_DEBUG, "PxUploadManager returning: "+strResult);
	}
		
	public void onEndUpload()
		throws Exception
	{
		// get all the required params and make sure they're valid
		String PD = getPartnerData();
		long uploadID = 0;
		try {
			// Only the ID is checked and no handler is called, so ending an upload just confirms
			// the parsed ID.
			uploadID = Long.parseLong(getStrParam("ID"));
		}
		catch ( NumberFormatException e ) {
			ProcessError(-2, "Invalid upload ID specified", "EndUploadResponse");
			return;
		}

		String strResult = "<?xml version=\"1.0\" ?>\n" +
		    "<EndUploadResponse>\n";

		strResult += "    <Version>1.0.0</Version>\n";
		strResult += "    <UploadID>"+uploadID+"</UploadID>\n";
		strResult += "    <Status>\n";
		strResult += "        <Code>0</Code>\n";
		strResult += "    </Status>\n";
		strResult += "</EndUploadResponse>\n";

		m_con.setContentType("text/xml");
		m_con.printString(strResult);	
		
		m_con.log(PxUtility.LOG_LEVEL_DEBUG, "PxUploadManager returning: "+strResult);
	}

	/**
	 * Writes a complete XML error reply whose root element is szAction; every caller returns right
	 * after, so each request gets a single response document.
	 */
	private void ProcessError(int nErrNum, String szErrStr, String szAction)
		throws Exception
	{
		String strResult = "<?xml version=\"1.0\" ?>\n" +
		    "<"+szAction+">\n";

		strResult += "    <Version>1.0.0</Version>\n";
		strResult += "    <Status>\n";
		strResult += "        <Code>"+nErrNum+"</Code>\n";
		strResult += "        <Message>"+szErrStr+"</Message>\n";
		strResult += "    </Status>\n";
		strResult += "</"+szAction+">\n";

		m_con.setContentType("text/xml");
		m_con.printString(strResult);	

		m_con.log(PxUtility.LOG_LEVEL_DEBUG, "PxUploadManager returning: "+strResult);
	}

	/**
	 * A missing PD parameter becomes an empty string, so handler methods receive non-null partner
	 * data.
	 */
	private String getPartnerData()
	{
		String PD = getStrParam("PD");
		if ( PD == null ) PD = "";
		return PD;
	}
}
