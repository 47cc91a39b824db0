package com.telvefen.core;

import com.telvefen.api.JPxPrintPageParser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.w3c.dom.NodeList;

/**
 * Request handlers for image editing, print layout and print page submission. Most handlers fill
 * meta variables on m_stringUtil and then either return an HTML template through returnDocument or
 * redirect to a partner URL expanded from those variables.
 */
public class PxWebServerHandler extends PxImageServerHandler {

	public PxWebServerHandler (ServletContext a_context,
							   PxWebContext a_con,
							   Connection a_db,
							   PxImageSupport a_imageSupport) throws Exception
	{
		super (a_context, a_con, a_db, a_imageSupport);
	}

// 
// Edit Image
//

	public void onEdit () throws Exception, SQLException
	{
		String partnerCode = getStrParam ("P");
		String partnerUserID = getStrParam ("U");
		String imageURL = getStrParam ("I");
		
		// Get a session ID
		String sessionID = m_cDirect.CreateSession (partnerCode, partnerUserID, imageURL, null);
		
		doEditSession (sessionID);
	}

	public void onEditSession () throws Exception, SQLException
	{
		String sessionID = getStrParam ("ID");
		doEditSession (sessionID);
	}
							   
	/**
	 * Fails if the session or its image record is missing, so the editor page is never returned
	 * without an image to edit.
	 */
	protected void doEditSession (String a_sessionID) throws Exception, SQLException
	{
		PxSession session = PxSession.getSessionBySessionId (m_cDb, a_sessionID);
		if (null == session) throw new Exception ("Unable to find session " + a_sessionID);
		PxImage sesImage = session.getSessionImage ();
		if (null == sesImage) throw new Exception ("Unable to find image for session " + session.getId());
		
		String strImgName = extractImageName (sesImage.m_strUrl);
		
		m_stringUtil.SetMeta ("Brws", getStrParam ("Brws"));
		m_stringUtil.SetMeta ("XImage", strImgName);
		m_stringUtil.SetMeta ("Session", a_sessionID);
	
		// Each asset folder becomes a list that the editor template substitutes through its own
		// meta variable.
		String strTextures = PxUtility.getDirImageList (m_cMapper.mapPath ("textures", ""));
		m_stringUtil.SetMeta ("TextureItems", strTextures);
		String strTemplates = PxUtility.getDirImageList (m_cMapper.mapPath ("templates", ""));
		m_stringUtil.SetMeta ("TemplateItems", strTemplates);
		String strCoolEdges = PxUtility.getDirImageList (m_cMapper.mapPath ("cooledges", ""));
		m_stringUtil.SetMeta ("CoolEdgesItems", strCoolEdges);
		
		int forcePlugIn = 0;
		String forcePlugInStr = getStrParam ("ForcePlugIn");
		// Only the exact value "1" turns the plug-in on; anything else, including a missing
		// parameter, gives 0.
		if (forcePlugInStr != null && forcePlugInStr.compareTo ("1") == 0) forcePlugIn = 1;
		m_stringUtil.SetMeta ("ForcePlugIn", Integer.toString (forcePlugIn));

			// Get the current image and journal for the session and get their undo buffer dimensions
		String strImage = session.getSessionInfo ().m_strImageURL;
		String strJournal = m_cDirect.GetSessionJournalXML (a_sessionID, false);
		String strDims = m_cDirect.GetUndoInfoList (strImage, strJournal, "");
		m_stringUtil.SetMeta ("ImageDimensions", strDims);
		
		String name = "ImageEditor";
		returnDocument (lookupPageFile (name, name + ".htm"));
	}

							   
// 
// SAVE ------------------------------------------------------------
// 

	public void onSaveImage () throws Exception, SQLException
	{
		String strSessID = getStrParam ("I");
		if (null == strSessID) throw new Exception ("The session ID parameter (I) is required but was not specified");
		
		// Look up session
		PxSession session = PxSession.getSessionBySessionId (m_cDb, strSessID);
		if (null == session) throw new Exception ("The session specified ("
								+ strSessID + ") does not exist");
		
		// Now look up user
		PxUser user = PxUser.getUserByUserId (m_cDb, session.m_iUserId);
		
		// Look up partner from user
		PxPartner partner = PxPartner.getPartnerByPartnerCode (m_cDb, user.m_strPartnerCode);
		String strSaveURL = partner.getProperty ("SaveURL");
		
		// Setup meta variables
		m_stringUtil.SetMeta ("User", user.m_strPartnerUserID);
		// Session and User must be set before ExpandString below so the partner's SaveURL can
		// substitute them.
		m_stringUtil.SetMeta ("Session", getStrParam ("I"));
	
		// If there is a url for saving, log the save and then redirect the user
		//  to the expanded url
		if (null != strSaveURL)
		{
			// With no SaveURL property for the partner, the save is neither logged nor redirected
			// and this handler writes no response.
			PxLogEntry.newLogEntry (m_cDb, "SVS," + getStrParam ("I"));
			m_con.redirect (m_stringUtil.ExpandString (strSaveURL));
		}
	}
	
// 
// Textures ------------------------------------------------------------
// 

	public void onGetTexture () throws Exception
	{
	  	GetDirImage ("textures", 
					 null,
					 getStrParam ("texture"),
					 getIntParam ("width"), getIntParam ("height"), 
					 "JPEG", getIntParam ("Q"),
					 getStrParam ("Pad"));
	}

// 
// Templates ------------------------------------------------------------
// 

	public void onGetTemplate () throws Exception
	{
	  	// Templates are always served as PNG with quality 0 and no padding, whatever the caller
	  	// sends.
	  	GetDirImage ("templates", null,
					 getStrParam ("template"),
					 getIntParam ("width"), getIntParam ("height"),
					 "PNG", 0, "");
	}

	public void onGetImageTexture () throws Exception
	{
	  	GetImageTexture (getStrParam ("ID"),
					 "textures", null,
					 getStrParam ("texture"),
					 getIntParam ("width"), getIntParam ("height"), 
					 getIntParam ("Q"));
	}

// 
// Cool Edges ------------------------------------------------------------
// 

	public void onGetCoolEdges () throws Exception
	{
	  	GetDirImage ("cooledges", null,
					 getStrParam ("cooledges"),
					 getIntParam ("width"), getIntParam ("height"),
					 "JPEG", getIntParam ("Q"),
					 getStrParam ("Pad"));
	}

// 
// Print Image
// 

	public void onPrint () throws Exception, SQLException
	{
		String partnerCode = getStrParam ("P");
		String partnerUserID = getStrParam ("U");
			// Look up our user object
		PxUser user = PxUser.getUserByPartnerAndPartnerUserID (m_cDb, partnerCode, partnerUserID);
		if (null == user)
		{
			user = PxUser.newUser (m_cDb, partnerCode, partnerUserID);
			if (null == user)
				throw new Exception ("Cannot find or add user " + partnerUserID);
			// With auto-commit off, a newly created user is committed at once, before the print
			// count update below.
			if (!m_cDb.getAutoCommit())
				m_cDb.commit();
		}
		// The count goes up on every call, including repeat visits by the same user.
		user.m_iPrintCount++;
		user.update ();
		
		String strSessionIDs = "";
		String strImgURLs = getStrParam ("I");
		if (strImgURLs != null && strImgURLs.length () != 0)
		{	
				// Break up into URLs or session IDs.  
				// Strings prefixed with "sess:" are considered to be session IDs
			String strRefs[];
			strRefs = PxUtility.splitString (strImgURLs, ",");
			for (int i=0; i < strRefs.length; i++)
			{
				String strRef = strRefs[i];
				
				// A "sess:" prefix (5 characters) marks an existing session ID. For example,
				// "sess:42" becomes "42" with no lookup.
				if (strRef.indexOf ("sess:") == 0)
					strRef = strRef.substring (5);
				else
				{
						// Create a session, since this is not a session ID.
						// Look up image for the given URL, making record if necessary.
					PxImage image = PxImage.getImageByURL (m_cDb, strRef);
					if (null == image)
					{
						image = PxImage.newImage (m_cDb, strRef);
						if (null == image)
							throw new Exception ("Unable to add image to database");
					}
							
					 	// Create record for the image and then get its auto-generated ID, which
					    //   is the session ID
					PxSession session = PxSession.newSession (m_cDb, user.getId(), image.getId(), null);
					// Logged as NPS with session, image and user IDs for each session created from
					// a URL.
					PxLogEntry.newLogEntry (m_cDb, "NPS," + session.getId() + "," + session.m_strImageId + "," + session.m_iUserId);
					strRef = session.getId();
				}
				
				// Entries keep their input order. For example, "sess:42,a.jpg" gives "42,<new
				// session ID>".
				if (i != 0) strSessionIDs += ",";
				strSessionIDs += strRef;
			}
		}
		
			// Get layout items
		String strLayoutItems = PxUtility.getDirImageList (m_cMapper.mapPath ("layouts", ""));

			// Get page parameters
		String strActivePages = getStrParam ("Pgs");
		if (strActivePages == null)
			strActivePages = "0";
			
			// Initialize the page list and current page parameters.  The strActivePages parameter
			// contains a single zero if no active page list is present
		String strCurrPage = "0";
		String strPages = "";
		// Pgs holds a count followed by page IDs. For example, "2,17,18" gives pages "17,18" and
		// current page "17". A bare "0" means no page list.
		if (strActivePages.compareTo ("0") != 0)
		{
		    String strPagesParsed[] = PxUtility.splitString (strActivePages, ",");
			int numPages;
			int j;

	    	try{
				numPages = Integer.parseInt (strPagesParsed[0]);
			}
			catch (NumberFormatException ex) {
				throw new Exception ("Invalid page count");
			}
			// Elements 1 through the stated count must exist; the count in element 0 is trusted as
			// the number that follow.
			for (j=1; j <= numPages; ++j)
			{
				if (j != 1) strPages += ",";
				strPages += strPagesParsed[j];
			}
			strCurrPage = strPagesParsed[1];
		}
		
			// Force the Java plug-in
		int nForcePlugIn = 0;
		String strForcePlugIn = getStrParam ("ForcePlugIn");
		if (strForcePlugIn != null && strForcePlugIn.compareTo ("1") == 0) {
			nForcePlugIn = 1;
		}
		String strForceBrowser = "";
		if (nForcePlugIn != 0) {
			strForceBrowser = "PlugIn";
		}
		
		// The raw Pgs string, count included, is passed as InitPgs. onSubmitPrints and onDoPrintOp
		// skip element 0 of that list for this reason.
		PreparePrintHTML (strSessionIDs,
						  partnerUserID, partnerCode,
						  strCurrPage, strPages, strLayoutItems, strActivePages, strForceBrowser);
	}
	
// 
// New print image method.  (we call it "extended")
// 

	public void onXPrint () throws Exception, SQLException
	{
		String partnerCode = getStrParam ("P");
		String partnerUserID = getStrParam ("U");
			// Look up our user object
		PxUser user = PxUser.getUserByPartnerAndPartnerUserID (m_cDb, partnerCode, partnerUserID);
		if (null == user)
		{
			user = PxUser.newUser (m_cDb, partnerCode, partnerUserID);
			if (null == user)
				throw new Exception ("Cannot find or add user " + partnerUserID);
			if (!m_cDb.getAutoCommit())
				m_cDb.commit();
		}
		user.m_iPrintCount++;
		user.update ();
		
		String strSessionIDs = getStrParam ("I");
		if (strSessionIDs == null)
			strSessionIDs = "";
		
			// Get layout items
		String strLayoutItems = PxUtility.getDirImageList (m_cMapper.mapPath ("layouts", ""));

			// Get page parameters
		String strActivePages = getStrParam ("Pgs");
		if (strActivePages == null)
			strActivePages = "0";
			
			// Initialize the page list and current page parameters.  The strActivePages parameter
			// contains a single zero if no active page list is present
		String strCurrPage = "0";
		String strPages = "";
		if (strActivePages.compareTo ("0") != 0)
		{
		    String strPagesParsed[] = PxUtility.splitString (strActivePages, ",");
			int numPages;
			int j;

	    	try{
				numPages = Integer.parseInt (strPagesParsed[0]);
			}
			catch (NumberFormatException ex) {
				throw new Exception ("Invalid page count");
			}
			for (j=1; j <= numPages; ++j)
			{
				if (j != 1) strPages += ",";
				strPages += strPagesParsed[j];
			}
			strCurrPage = strPagesParsed[1];

				// Log event
			PxLogEntry.newLogEntry (m_cDb, "XPS," + user.getId() + "," + numPages);
		}
		
			// Respect the current page if specified by the caller.  If this parameter is not
			// present, we just use the first page
		String strCurrPage2 = getStrParam ("Curr");
		// Curr, when present, replaces the first listed page as the current page, even if the Pgs
		// list gave none.
		if (strCurrPage2 != null)
		    strCurrPage = strCurrPage2;
		
			// Force the Java plug-in
		int nForcePlugIn = 0;
		String strForcePlugIn = getStrParam ("ForcePlugIn");
		if (strForcePlugIn != null && strForcePlugIn.compareTo ("1") == 0) {
			nForcePlugIn = 1;
		}
		String strForceBrowser = "";
		if (nForcePlugIn != 0) {
			strForceBrowser = "PlugIn";
		}
		
		PreparePrintHTML (strSessionIDs,
						  partnerUserID, partnerCode,
						  strCurrPage, strPages, strLayoutItems, strActivePages, strForceBrowser);
	}

	protected static String VaultURLEscape (String a_str)
	{
		return PxEscStrUtils.escape (a_str);
	}

	/**
	 * Builds the image list from the user's image vault XML
	 */
	public static String BuildImageVaultList (PxUser a_cUser) throws Exception
	{
		String strImgVaultXML = a_cUser.m_strImageVaultXML;
		if (null == strImgVaultXML) return "";
		
		if (strImgVaultXML.equals (""))
			return "";
		String strImgList = "";
		
		PxXMLParser xmlParser = new PxXMLParser ();
		try {
			xmlParser.parse (strImgVaultXML);
	
				// Do a lookup of the PxImageVault node to parse image list
			NodeList imageVaultNode = xmlParser.getNode (null, 0, "PxImageVault");
			if (imageVaultNode == null)
				throw new Exception ("ImageVault Error");
	
				// Do a lookup of the Images node
			xmlParser.getNode (imageVaultNode, 0, "Images");
			if (imageVaultNode == null)
				throw new Exception ("ImageVault Error");
	
				// Do a lookup of the Image nodes
			NodeList imgNodeList = xmlParser.getNode (imageVaultNode, 0, "Image");
			if (imgNodeList == null)
				throw new Exception ("ImageVault Error");

			// Grab the information out of each Image node
			for (int i = 0; i < imgNodeList.getLength(); ++i)
			{
				if (i != 0) strImgList += ",";
				String strHiResLocator = xmlParser.getNodeValue (imgNodeList, i, "HiResLocator");
				String strLoResLocator = xmlParser.getNodeValue (imgNodeList, i, "LoResLocator");
				if (strLoResLocator != null && strLoResLocator.length () > 0)
				{
					// Sizes default to 0. The four fields are parsed in order, so the first bad or
					// missing value leaves it and every later size at 0.
					int hiWidth = 0, hiHeight = 0;
					int loWidth = 0, loHeight = 0;
					try {
						hiWidth = Integer.parseInt (xmlParser.getNodeValue(imgNodeList, i, "HiResWidth"));
						hiHeight = Integer.parseInt (xmlParser.getNodeValue(imgNodeList, i, "HiResHeight"));
						loWidth = Integer.parseInt (xmlParser.getNodeValue(imgNodeList, i, "LoResWidth"));
						loHeight = Integer.parseInt (xmlParser.getNodeValue(imgNodeList, i, "LoResHeight"));
					} catch (NumberFormatException ex) {
					}
					String strEntry = "imglst://" + VaultURLEscape (strLoResLocator) + "(" + loWidth + "-" + loHeight + ")"
								+ "!" + VaultURLEscape (strHiResLocator) + "(" + hiWidth + "-" + hiHeight + ")";
					strImgList += strEntry;
					
				}
				else
					strImgList += "imglst://" + VaultURLEscape (strHiResLocator);
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a missing Image list, is reported as a single exception that
			// carries the inner message.
			throw new Exception ("Unable to parse image vault (" + ex.getMessage() + ")");
		}
		
		return strImgList;
	}
	
	/**
	 * Sets every meta variable the print template expects and returns the page named by HTML, or
	 * ImagePrintSrvrFrame when InFrame is 1. A null current page is treated as "0".
	 */
	protected void PreparePrintHTML (String a_strSessionIDs,
									 String a_strPartnerUserID,
									 String a_strPartnerCode,
									 String a_strCurrPage,
									 String a_strActivePages,
									 String a_strLayoutItems,
									 String a_strInitPages,
									 String a_strForceBrowser) throws Exception
	{
		String strFrameInfo = "";
		String strFrameInfoEx = "";
	
			// If we aren't passed a page, use "0" (no current page)
		 if (a_strCurrPage == null)
			 a_strCurrPage = "0";
		 
		 // Frame lists are only built for a real current page; for "0" they stay empty strings.
		 if (!a_strCurrPage.equals ("0"))
		 {
			 PxPrintPage cPage = PxPrintPage.getPrintPageByPrintPageID (m_cDb, a_strCurrPage);
			 if (null == cPage)
					throw new Exception ("Unable to get PxPrintPage record for current page (" + a_strCurrPage + ")");
			 strFrameInfo = m_cImageSupport.GetFrameList ("", cPage.getLayoutXML());
			 strFrameInfoEx = m_cImageSupport.GetFrameListEx ("", cPage.getLayoutXML());
		 }
				
		Vector<PxPrintLayout> vLayouts = PxPrintLayout.getPrintLayouts (m_cDb);
		int nLayouts = vLayouts.size ();
		String strThumbLayouts = "";
		String strThumbLayouts2 = "";
			for (int j=0; j < nLayouts; ++j)
			{
				PxPrintLayout layout = vLayouts.elementAt (j);
				if (j > 0) {
					strThumbLayouts += ",";
					strThumbLayouts2 += ",";
				}
				
				strThumbLayouts += layout.getId();
				strThumbLayouts2 += layout.getId();
				
				// Thumbnails are half the layout size, truncated by integer division. For example,
				// 801x600 gives 400,300.
				int pixelWidth = layout.m_iPixelWidth;
				int pixelHeight = layout.m_iPixelHeight;
				pixelWidth /= 2;
				pixelHeight /= 2;
				strThumbLayouts += "," + pixelWidth;
				strThumbLayouts += "," + pixelHeight;
				
				strThumbLayouts2 += "," + pixelWidth;
				strThumbLayouts2 += "," + pixelHeight;
				// Layouts carries id,width,height triples; Layouts2 adds the description, making
				// groups of four.
				strThumbLayouts2 += "," + layout.m_strDescription;
			}
			// An empty session list (but not a null one) is replaced by the user's image vault
			// list, if the user exists.
			if (a_strSessionIDs != null && a_strSessionIDs.compareTo ("") == 0)
			{
				PxUser user = PxUser.getUserByPartnerAndPartnerUserID (m_cDb, a_strPartnerCode, a_strPartnerUserID);
				if (user != null)
				{
					a_strSessionIDs = BuildImageVaultList (user);
				}
			}
			else
			if (a_strSessionIDs != null)
			{
				String origIDs[] = PxUtility.splitString (a_strSessionIDs, ",");
				// Element 0 is not checked as an entry, because it serves as the base prefix for
				// entries that lack "://".
				for (int i=1; i < origIDs.length; ++i)
				{
					// Validate the session IDs passed in
					try {
						// Any entry that parses as an integer is accepted without a database
						// lookup.
						Integer.parseInt (origIDs[i]);
					}
					catch (NumberFormatException ex) {
						// Session is not a number: a session id, else try treating it as a url
						if (PxSession.exists (m_cDb, origIDs[i]))
							continue;
						String strURL = origIDs[i];
						if (strURL.indexOf ("://") == -1){
								// Without a url prefix, prepend the first list element
							strURL = origIDs[0] + strURL;
						}
						m_con.log (PxUtility.LOG_LEVEL_DEBUG, "Trying " + strURL + "," + a_strPartnerCode);
						// An entry that is neither numeric, an existing session nor a valid URL
						// for this partner and user aborts the whole page.
						if (!m_cImageSupport.IsValidURL (strURL, a_strPartnerCode, a_strPartnerUserID))
							throw new Exception ("Invalid image URL specified (" + origIDs[i] + ")");
					}
				}
			}
			
		// This may be the vault list built above rather than the IDs the caller passed.
		m_stringUtil.SetMeta ("Session", a_strSessionIDs);
		m_stringUtil.SetMeta ("Layouts", strThumbLayouts);
		m_stringUtil.SetMeta ("Layouts2", strThumbLayouts2);
		m_stringUtil.SetMeta ("Backgrounds", a_strLayoutItems);
		m_stringUtil.SetMeta ("CurrPage", a_strCurrPage);
		m_stringUtil.SetMeta ("ActivePages", a_strActivePages);
		m_stringUtil.SetMeta ("InitPgs", a_strInitPages);
		m_stringUtil.SetMeta ("FrameInfo", strFrameInfo);
		m_stringUtil.SetMeta ("FrameInfoEx", strFrameInfoEx);
		m_stringUtil.SetMeta ("User", a_strPartnerUserID);
		m_stringUtil.SetMeta ("Partner", a_strPartnerCode);
		m_stringUtil.SetMeta ("ForceBrws", a_strForceBrowser);
		
			// Clip art image list
		String strClipArtFilePath = m_cMapper.mapPath ("clipart", "imageinfo.lst");
			// If the file does not exist, we rebuild it
		File clipartFile = new File (strClipArtFilePath);
		// imageinfo.lst acts as a cache of clip art sizes; it is rebuilt only when the file is
		// missing, so new clip art needs an explicit rebuild.
		if (clipartFile.exists() == false)
			onRebuildClipArtImageList ();
		String strClipArtList = PxUtility.readWholeFile (strClipArtFilePath);
		m_stringUtil.SetMeta ("ClipArt", strClipArtList);
		
		String strRefID = getStrParam ("RefID");
		if (strRefID == null) strRefID = "";
		m_stringUtil.SetMeta ("RefID", strRefID);
		String strProduct = getStrParam ("Product");
		if (strProduct == null) strProduct = "";
		m_stringUtil.SetMeta ("Product", strProduct);
		String strLytWid = getStrParam ("LytWid");
		if (strLytWid == null) strLytWid = "";
		m_stringUtil.SetMeta ("LytWid", strLytWid);
		String strLytHgt = getStrParam ("LytHgt");
		if (strLytHgt == null) strLytHgt = "";
		m_stringUtil.SetMeta ("LytHgt", strLytHgt);
		
		String pageToUse = getStrParam ("HTML");
		if(pageToUse== null) pageToUse = "ImagePrint";
		// The page name must be a bare file name with no path separators, because it is used to
		// pick a page file.
		if (!pageToUse.equals (new File (pageToUse).getName ()) || pageToUse.indexOf ('/') != -1 || pageToUse.indexOf ('\\') != -1)
			throw new Exception ("Invalid page name specified (" + pageToUse + ")");
		m_stringUtil.SetMeta ("HTMLPage", pageToUse);
		String strInFrame = getStrParam ("InFrame");
		// InFrame=1 changes the page that is returned, but HTMLPage still holds the requested
		// name.
		if (strInFrame != null && strInFrame.compareTo ("1") == 0)
			pageToUse = "ImagePrintSrvrFrame";
		returnDocument (lookupPageFile (pageToUse, pageToUse + ".htm"));
	}

// 
// Submit print pages
// 


	// Submit print pages previously updated in the applet
	public void onSubmitPrints () throws Exception, SQLException
	{
		// Persists the pages edited in the applet, deletes original pages missing from the
		// submission, hands the new order to the hooks, then answers or redirects.
		long databaseTime = 0;
		String strPartnerCode = getStrParam ("P");
		String strPartnerUserID = getStrParam ("U");
		
		String encodedPages = "";
		String params = (String) m_con.getParam ("Pages");
		
			// We examine the "fmt" parameter to determine what format is being used
		String strFmtVer = getStrParam ("fmt");
		if(null == strFmtVer)
			strFmtVer = "XML";
		
		// ZXML data is armored and compressed. After decompression the bytes are decoded with the
		// platform default charset.
		if(strFmtVer.equals ("ZXML"))
		{
				// Unarmor and decompress the page data
			byte data[] = PxCrypto.UnarmorBytes (getStrParam ("Pages"));
			if (data == null)
				throw new Exception ("Invalid print pages specified");
			data = m_cImageSupport.decompress (data);
			params = new String (data);
		}
		else
			params = getStrParam ("Pages");
			
		// Layout is "n|layout|page|xml|layout|page|xml...". For example, n=2 uses elements 1 to 6,
		// and page i occupies elements 3i+1 to 3i+3.
		String strPages[] = PxUtility.splitString (params, "|");
		
			// The page list contains 3 values for each page
		if (null == strPages || strPages.length < 3)
			throw new Exception ("Invalid page list");
		
		int n = 0;
		
			// First element of argument is the number of
			// pages in the list
		try {
			n = Integer.parseInt (strPages[0]);
		} 
		catch (NumberFormatException e) {
			throw new Exception ("Invalid page list");
		}
		
		String strOrigPageList = getStrParam ("InitPgs");
		// The literal "***InitPgs***" is the unexpanded template placeholder and is treated as no
		// original list.
		if (strOrigPageList == null || strOrigPageList.compareTo ("***InitPgs***") == 0)
			strOrigPageList = "";
		String strRefID = getStrParam ("RefID");
		if (strRefID == null) strRefID = "";
			
		Vector UAorD = new Vector ();
		// The page list starts at index 1
		String strOrigPages[] = PxUtility.splitString (strOrigPageList, ",");
		int countA = 0;
		// Determine if any page references local images that need uploading
		boolean bCheckImageDownload = false;
		for (int i=0; i < n; ++i)
		{
			int nLayoutID = Integer.parseInt (strPages[(i*3) + 1],10);
			String strPrintPageID = strPages[(i*3) + 2];
			String strLayoutData = strPages[(i*3) + 3];

			if (strLayoutData.indexOf ("local://") != -1)
				bCheckImageDownload = true;
			
			boolean bFound = false;
			
			// Check modified and unmodified pages first
			for (int posFind = 1; posFind < strOrigPages.length; ++posFind)
			{
				// if we find the page in the original list, then mark it
				// this page is pulled out later when all pages remaining are marked as deleted
				if (strPrintPageID.equals (strOrigPages[posFind]))
				{
					UAorD.addElement (strPrintPageID + ",U");
					// Blanking the matched entry keeps the deletion pass from removing this page.
					strOrigPages[posFind] = "";
					bFound = true;
					
					long timeBegin = System.currentTimeMillis();
					
					PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID (m_cDb, strPrintPageID);
					
					cPrintPage.setLayoutXML (strLayoutData);
					cPrintPage.update ();
					
					// Only lookups and updates of pages found in the original list, plus the order
					// hook, count toward the logged DB time.
					databaseTime += System.currentTimeMillis() - timeBegin;
					
					m_cDirect.ClearPrintPageCache (strPrintPageID);
			
					UpdatePrintPage (strRefID, strPrintPageID, "U", i);
					m_con.log (PxUtility.LOG_LEVEL_DEBUG, "onSubmitPrints - Updated " + strPrintPageID);
				}
				
			}
			
			// if we don't find the page in the original list, then either it
			// was added to the list, or the original list was empty in the first place.
			// Either way we need to add the page to the server
			if (!bFound)
			{
				// Check added pages second
				PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID (m_cDb, strPrintPageID);
				String strIndex = "U";
				// if this isn't found in the database, we add it
				// and mark it as new
				if (null == cPrintPage)
				{
					m_con.log (PxUtility.LOG_LEVEL_DEBUG, "onSubmitPrints - calling newPrintPage with pageID=" + strPrintPageID + ", layoutID=" + nLayoutID);
					// A page that is neither in the original list nor in the database becomes a
					// new record with a new ID. Later references use that ID, not the submitted
					// one.
					cPrintPage = PxPrintPage.newPrintPage (m_cDb, nLayoutID, strLayoutData);
					strIndex = "N";
					m_con.log (PxUtility.LOG_LEVEL_DEBUG, "onSubmitPrints - Couldn't find added page for " + strPrintPageID + ", added " + cPrintPage.getId());
				}
				else 
					m_con.log ( PxUtility.LOG_LEVEL_DEBUG, "onSubmitPrints - Updated added page " + strPrintPageID);
				
					// Store the layout data on the page
				cPrintPage.setLayoutXML (strLayoutData);
				cPrintPage.update ();
				
				m_cDirect.ClearPrintPageCache (strPrintPageID);
				// Add the id from the database to our list
				UAorD.addElement (cPrintPage.getId() + ",N");
				// countA also counts added pages that already existed in the database; only the
				// hook's operation code distinguishes "N" from "U".
				++countA;
			
				UpdatePrintPage (strRefID, cPrintPage.getId(), strIndex, i);
			}
		}
		
		int countD = 0;
		
			// Check deleted pages
		for (int posFind = 1; posFind < strOrigPages.length; ++posFind)
		{
				// Not found in the list goes in a special place, for deleted pages
			if (strOrigPages[posFind] != null && strOrigPages[posFind].length () != 0)
			{
						// Save it off
					UAorD.addElement (strOrigPages[posFind] + ",D");
				
						// Get the page
					PxPrintPage cTmpPage = PxPrintPage.getPrintPageByPrintPageID (m_cDb, strOrigPages[posFind]);
					if (null != cTmpPage)
					{
							// And delete it
						cTmpPage.delete ();
						++countD;
			
						// For deletions, the position is the index in the original list (starting
						// at 1), not in the submitted list.
						UpdatePrintPage (strRefID, cTmpPage.getId(), "D", posFind);
						m_con.log ( PxUtility.LOG_LEVEL_DEBUG, "onSubmitPrints - Deleted page " + strOrigPages[posFind]);
					}
			}
			
		}
		
			// save off some debugging info
		PxLogEntry.newLogEntry (m_cDb, "SUP," + countA + "," + countD);
		
		// need to have a string for the new list order
		
			// prepend a number telling us the total count of pages
		int count = UAorD.size();
		// Order string is the entry count followed by id,op pairs. For example, "3,12,U,45,N,7,D"
		// yields 7 items, or 2×3+1.
		String strOrder = Integer.toString(count);
		for (int k=0; k < UAorD.size(); ++k)
		{
			strOrder += ",";
			strOrder += UAorD.elementAt (k);
		}
			
		long timeBegin = System.currentTimeMillis();
			
		// Hook for subclasses to update the page order
		UpdatePrintPageOrder (strRefID, strOrder);
		
		long timeEnd = System.currentTimeMillis();
		databaseTime += timeEnd - timeBegin;
		m_con.log (PxUtility.LOG_LEVEL_INFO, "Total DB time = " + Long.toString (databaseTime));
		
			// If no page change is wanted, answer directly instead of redirecting
		if (0 != getIntParam ("NoPageChange"))
		{
				// Send back the update page-list string if they want it
			if (1 == getIntParam ("Ctrl") ) {
				// With Ctrl=1 the reply is "0", or "0=<order string>" when SendUpdate is present.
				String strResult = "0";
				if (getStrParam ("SendUpdate") != null)
					strResult += "=" + strOrder;
				m_con.log (PxUtility.LOG_LEVEL_DEBUG, "SubmitPrints printString(0)");
				m_con.printString (strResult);
			} else {
				m_con.log (PxUtility.LOG_LEVEL_DEBUG, "SubmitPrints setNoContent");
				m_con.setNoContent ();
			}
		}
		else
		{
			PxPartner partner = PxPartner.getPartnerByPartnerCode (m_cDb, strPartnerCode);
			if (null == partner)
				throw new Exception ("Unable to locate partner record for " + strPartnerCode);
		
				String strURL; 
				// Generate an output url
				// Add the PrintPages meta-variable for substitution
				m_stringUtil.SetMeta ("PrintPages", strOrder);
				// When RefID is non-empty, PrintPageRefURL replaces PrintPagesURL, and the
				// PrintPages meta set above is available to either during expansion.
				strURL = partner.getProperty ("PrintPagesURL");
				if (strRefID.compareTo ("") != 0)
					strURL = partner.getProperty ("PrintPageRefURL");
	 		String expandedURL = m_stringUtil.ExpandString (strURL);
			// The appended parameter begins with "&", so the configured URL must already carry a
			// query string.
			if (strRefID.compareTo ("") != 0)
			    expandedURL = expandedURL + "&RefID=" + strRefID;
			
			m_con.log (PxUtility.LOG_LEVEL_DEBUG, "SubmitPrints redirects to " + expandedURL);
			// Pages with local images get the upload page, which carries the redirect URL, instead
			// of an immediate redirect.
			if (bCheckImageDownload)
			{
				CheckLocalImageUpload (expandedURL, strOrder);
			}
			else
		    	m_con.redirect (expandedURL);
		}
	}
		
		// Hooks for derived classes to add information that we don't
		// want in the common library
	protected void UpdatePrintPage (String strRefID, String strPage, String strOper, int nPos) throws Exception, SQLException
	{
	}
	
	/**
	 * Both callers pass the RefID value as the first argument.
	 */
	protected void UpdatePrintPageOrder (String strTableName, String strPages) throws Exception, SQLException
	{
	}
	
	public void CheckLocalImageUpload (String a_strNextURL, String a_strPageList) throws Exception
	{
		// Parse the page list and construct a comma-delimited list of page IDs that have
		//   been either updated or added
		String strPageInfo[] = PxUtility.splitString (a_strPageList, ",");
		// The list must be a count followed by exactly that many id,op pairs, so its length is
		// always odd and equals 2n+1.
		if ((strPageInfo.length % 2) != 1)
			throw new Exception ("Invalid page information string (" + a_strPageList + ")");
		int numPages = Integer.parseInt (strPageInfo[0]);
		if (numPages*2 + 1 != strPageInfo.length) {
			throw new Exception ("Invalid page information string (" + a_strPageList + ")");
		}
			
			// Create a vector and add items that have been updated or added
		Vector vUploadPages = new Vector ();
		// Deleted pages are left out; only updated or added pages can need image upload.
		for (int i=1; i < strPageInfo.length; i += 2) {
			if (strPageInfo[i+1].compareTo("U") == 0 || strPageInfo[i+1].compareTo("N") == 0) {
				vUploadPages.addElement (strPageInfo[i]);
			}
		}
		
			// Create the delimited list to pass to the client that will actually
			//   do the uploading
		String strUploadPages = "";
		for (int i=0; i < vUploadPages.size(); ++i) {
			if (i != 0) strUploadPages += ",";
			strUploadPages += vUploadPages.elementAt(i);
		}
		
			// Add meta-variables to the HTML and return it
		m_stringUtil.SetMeta ("Pages", strUploadPages);
		m_stringUtil.SetMeta ("RedirectURL", a_strNextURL);
		String name = "LocalImageUpload";
		returnDocument (lookupPageFile (name, name + ".htm"));
	}
	
//		
// Do print operation
//		

	public void onDoPrintOp () throws Exception, SQLException
	{
		// Runs one page-list operation from Op (submit, add, delete, prev, next, changeLayout or
		// init) on the Pgs list and Curr page. Except for submit, it then rebuilds the print page
		// with the resulting list.
		m_con.setNoCache ();
		String strOp = getStrParam ("Op");
		strOp.toLowerCase ();
		
			// Get active page list
		Vector cPageList = PxUtility.splitStringToStringVector (getStrParam ("Pgs"), ",");
	    String strCurrPage = getStrParam ("Curr");
		String strOrigPageList = getStrParam ("InitPgs");
		String strRefID = getStrParam ("RefID");
			
	    PxPrintPage cNewPage = null;
		PxPrintLayout cLayout = null;
				
		if (strOp.compareTo ("submit") == 0)
		{
			String strOrigPages[] = PxUtility.splitString (strOrigPageList, ",");
			Vector UAorD = new Vector ();
			int countA = 0;
			int countD = 0;
			for (int i=0; i < cPageList.size (); ++i)
			{
				String strPrintPageID = (String) cPageList.elementAt (i);
				boolean bFound = false;
			
				// Check modified and unmodified pages first
				for (int posFind = 1; posFind < strOrigPages.length; ++posFind)
				{
						// Add to a vector with the U designation
					if (strPrintPageID.equals (strOrigPages[posFind]))
					{
						UAorD.addElement (strPrintPageID + ",U");
						// Unlike onSubmitPrints, matched entries are marked with "0" rather than
						// "", and the deletion pass below tests for "0".
						strOrigPages[posFind] = "0";
						bFound = true;
					}
						
				}
					// Not found in the list goes in a special place, for added pages
				if (!bFound) {
					UAorD.addElement (strPrintPageID + ",N");
					++countA;
				}
			}
			
				// Check deleted pages
			for (int posFind = 1; posFind < strOrigPages.length; ++posFind)
			{
					// Not found in the list goes in a special place, for deleted pages
				if (!strOrigPages[posFind].equals ("0")) {
						UAorD.addElement (strOrigPages[posFind] + ",D");
						++countD;
				}
			}

				// Get partner record
			PxPartner partner = PxPartner.getPartnerByPartnerCode (m_cDb, getStrParam ("P"));
			if (null == partner)
				throw new Exception ("Unable to find partner " + getStrParam ("P"));

				// save off some debugging info
			PxLogEntry.newLogEntry (m_cDb, "POS," + countA + "," + countD);
		
				// Generate a new order string
			String strOrder = Integer.toString(UAorD.size());
		
			// Submit here only computes and reports the order; no page record is updated or
			// deleted in this branch.
			for (int k=0; k < UAorD.size(); ++k)
			{
				strOrder += ",";
				strOrder += UAorD.elementAt (k);
			}
				
			UpdatePrintPageOrder (strRefID, strOrder);
			
			// Generate an output url
			// Add the PrintPages meta-variable for substitution
			m_stringUtil.SetMeta ("PrintPages", strOrder);
			String strURL = partner.getProperty ("PrintPagesURL");
			if (strRefID != null && strRefID.compareTo ("") != 0)
			    strURL = partner.getProperty ("PrintPageRefURL");
	 		strURL = m_stringUtil.ExpandString (strURL);
			// Only a missing RefID omits the suffix; an empty RefID still appends "&RefID=".
			String strRedirURL = strURL + (strRefID == null ? "" : "&RefID=" + strRefID);
			m_con.redirect (strRedirURL);
			return;
		}
		
	    else if (strOp.compareTo ("add") == 0)
	    {
			String strPrintPageID = null;
			int nLayoutID = 0;
			String strLayoutXML = "";
			
				// Look up the layout.  The op value is either a print page ID and layout ID 
				// (comma-delimited) or a zero and a layout ID
			try {
			    // OpValue must be exactly "pageID,layoutID". A pageID of "0" starts from the
			    // layout file; any other value duplicates that page.
			    strLayoutXML = getStrParam ("OpValue");
			    String strParts[] = PxUtility.splitString (strLayoutXML, ",");
				if (strParts.length != 2)
				    throw new NumberFormatException ();
	 	    	strPrintPageID = strParts[0];
			    nLayoutID = Integer.parseInt (strParts[1]);
			}
			catch (NumberFormatException ex) {
				throw new Exception ("Invalid arguments for add operation: " + strLayoutXML);
			}

				// If there is a print page ID, get it and get the layout XML from there.  This is
				// used to get the image references from an existing page for an "add" operation
				// that results in a duplicate page
				if (!strPrintPageID.equals ("0"))
				{
					// When duplicating, the existing page's XML and layout ID replace the layout
					// ID given in OpValue.
					PxPrintPage cCurrPage = PxPrintPage.getPrintPageByPrintPageID (m_cDb, strPrintPageID);
					if (null == cCurrPage)
					   throw new Exception ("Unable to locate print page ID " + strPrintPageID);
				    strLayoutXML = cCurrPage.getLayoutXML ();
					nLayoutID = cCurrPage.m_iLayoutId;
				}
				else
				{
					// Get the specified layout object
					cLayout = PxPrintLayout.getPrintLayoutByLayoutID (m_cDb, nLayoutID);
					if (null == cLayout)
						throw new Exception ("Unable to locate print layout ID " + nLayoutID);
					
					// Read in the layout XML
					String strPath = m_cMapper.mapPath ("layouts", cLayout.m_strPath);
					strLayoutXML = PxUtility.readWholeFile (strPath);
					if (null == strLayoutXML)
						throw new Exception ("Unable to read layout XML file: " + strPath);
				}
		
			// Create a parser object on the layout file
			PxPrintPageParser parser = new PxPrintPageParser (m_cImageSupport);
			parser.Initialize (strLayoutXML);
			
			// Take out the page content
			parser.RemoveContent ();
		
			// Set the layout file text
			parser.m_strLayoutFile = Integer.toString (nLayoutID);
			
			// The new page is saved before it is placed in the list, so it exists even if
			// placement falls through to the end.
			String strXML = parser.GetXML();
		    cNewPage = PxPrintPage.newPrintPage (m_cDb, nLayoutID, strXML);
			m_con.log ( PxUtility.LOG_LEVEL_DEBUG, "onDoPrintOp - added page " + cNewPage.getId() + " after " + strCurrPage);
			
				// Find the print page ID of the current page and add the new page
			// after that one
			boolean bAdded = false;
			// The last element is never matched, so a current page at the end falls to the append
			// below. For example, [5,8,9] with Curr 8 gives [5,8,new,9]; with Curr 9 it gives
			// [5,8,9,new].
			for (int i=0; i < cPageList.size() - 1; ++i)
			{
				if (((String) cPageList.elementAt (i)).compareTo (strCurrPage) == 0)
				{
					cPageList.insertElementAt (cNewPage.getId (), i+1);
					UpdatePrintPage (strRefID, cNewPage.getId(), "N", i);
					m_con.log ( PxUtility.LOG_LEVEL_DEBUG, "onDoPrintOp - added page after " + Integer.toString (i+1));
					bAdded = true;
					break;
				}
			}
			
				// If it wasn't added after the current page somehow, add to the end of the list
			if (!bAdded)
			{
				cPageList.addElement (cNewPage.getId());
				// After the append, size-2 is the index of the page the new one follows, which
				// matches i in the loop above.
				UpdatePrintPage (strRefID, cNewPage.getId(), "N", cPageList.size()-2);
				m_con.log ( PxUtility.LOG_LEVEL_DEBUG, "onDoPrintOp - added page at end");
			}
				
			strCurrPage = cNewPage.getId ();
		}
		else if (strOp.compareTo ("delete") == 0)
		{
		    String sessionDel = strCurrPage;
			
				// Search for element, delete when found.
			int pageCount = cPageList.size();
			// If Curr is not in the list, nothing is removed or deleted and the current page stays
			// unchanged.
			for(int i = 0; i < pageCount; i++)
			{
				String id = (String) cPageList.elementAt (i);
				if(sessionDel.equals(id))
				{
					cPageList.removeElementAt(i);
					
						// Get this page
					PxPrintPage cPage = PxPrintPage.getPrintPageByPrintPageID (m_cDb, strCurrPage);
					if (null != cPage)
					{
							// Delete it
						UpdatePrintPage (strRefID, cPage.getId(), "D", 0);
						cPage.delete ();
						cPage = null;
					}

						// Figure out what the new page is based on where the page was deleted
					if (i < cPageList.size()) {
						// After the removal, index i holds the page that followed the deleted one.
						// A null current page is later shown as "0".
						strCurrPage = (String) cPageList.elementAt (i);
					} 
						// If we deleted the last page, and we weren't the last, use the new last page
					else if (cPageList.size() > 0 )
						strCurrPage = (String) cPageList.elementAt (cPageList.size() - 1);
					else
						strCurrPage = null;
					break;
				}
			}
		}
		else if (strOp.compareTo ("prev") == 0 || strOp.compareTo ("next") == 0)
		{
		    // There is no wrap-around: prev on the first page or next on the last leaves the
		    // current page unchanged.
		    boolean bIsPrev = strOp.compareTo ("prev") == 0;
			int pagesSz = cPageList.size();
		    
				// Need at least two pages to flip forwards or back
		    if(pagesSz > 1)
		    {
		        // Get the proper position
		        for (int ct = 0; ct < pagesSz; ct++)
			    {
			        // With two or more pages, Curr must be present.
			        if (strCurrPage.equals ((String)cPageList.elementAt (ct)))
				    {
				        // current matches move forward
						if (bIsPrev && 0 != ct)
						    strCurrPage = (String)cPageList.elementAt (ct - 1);
						else if (!bIsPrev)
						{
						    if(ct != (pagesSz - 1))
							{
								strCurrPage = (String)cPageList.elementAt(ct + 1);
							}
				  	    }
					    break;
			        }
			    }
			}
		}
		else if (strOp.compareTo ("changeLayout") == 0)
		{
            int newLayoutID = 0;
			String strLayoutXML;
			
			try {
				newLayoutID = Integer.parseInt (getStrParam ("OpValue"));
			
				// Get the layout
				cLayout = PxPrintLayout.getPrintLayoutByLayoutID (m_cDb, newLayoutID);
				if (null == cLayout)
					throw new Exception ("Unable to locate print layout " + newLayoutID);
					
				// Read in the layout XML
				String strPath = m_cMapper.mapPath ("layouts", cLayout.m_strPath);
				strLayoutXML = PxUtility.readWholeFile (strPath);
				if (null == strLayoutXML)
					throw new Exception ("Unable to read layout XML file: " + strPath);
			}
			
			catch (NumberFormatException ex) {
				throw new Exception ("Invalid argument for changelayout operation: " + getStrParam ("OpValue"));
			}
			 
				// Get the layout XML, create a parser, and change its layout
			PxPrintPage cCurrPage = PxPrintPage.getPrintPageByPrintPageID (m_cDb, strCurrPage);
			if (null == cCurrPage)
				throw new Exception ("Unable to find current print page ID " + strCurrPage);

			// The page's existing XML is reparsed, so its content is kept while its frames move to
			// the new layout.
			PxPrintPageParser parser = new PxPrintPageParser (m_cImageSupport);
			parser.Initialize (cCurrPage.getLayoutXML ());
		    
				// Note the current background.  We need to assign it to the new layout
				// if the new layout does not specify a background
				String strOldBackground = parser.m_strBackground;
		    
			parser.ChangeLayout (strLayoutXML, false, true);
			if (parser.m_strBackground == "")
			{
				parser.ChangeBackground (strOldBackground);
			}
				
			parser.m_strLayoutFile = Integer.toString (newLayoutID);
				
				// Get the new layout XML and change the page in the database
			cCurrPage.setLayoutXML (parser.GetXML());
			// The record's layout ID and the parser's layout file must agree, so both are set from
			// newLayoutID.
			cCurrPage.m_iLayoutId = newLayoutID;
			cCurrPage.update ();
		}
		else if (strOp.compareTo ("init") == 0)
		{
			// nothing to do
		}
		else
		{
			throw new Exception ("Invalid print operation: " + strOp);
		}
		
		
		// The edited list becomes ActivePages, while InitPgs keeps the original list so a later
		// submit can detect changes.
		String strActivePagesArg = PxUtility.listFromVector (cPageList, ",");
		
		        // Get the user session
		String strSessionID = getStrParam ("Sess");
		if (strSessionID == null)
			strSessionID = "";
		
				// Get layout items
			String strLayoutItems = PxUtility.getDirImageList (m_cMapper.mapPath ("layouts", ""));
			
		    //Get partner and user
		    String strPartnerUserID = getStrParam ("U");
            String strPartnerCode = getStrParam ("P");
		
			// Force the Java plug-in
		int nForcePlugIn = 0;
		String strForcePlugIn = getStrParam ("ForcePlugIn");
		if (strForcePlugIn != null && strForcePlugIn.compareTo ("1") == 0) {
			nForcePlugIn = 1;
		}
		String strForceBrowser = "";
		if (nForcePlugIn != 0) {
			strForceBrowser = "PlugIn";
		}
			
		// Sess is used as the session list; an empty value makes PreparePrintHTML fall back to the
		// image vault.
		PreparePrintHTML (strSessionID, strPartnerUserID, strPartnerCode,
								 strCurrPage, strActivePagesArg, strLayoutItems, strOrigPageList,
								 strForceBrowser);
	}
	
// 
// Web service methods
// 

		// Set up an image vault in one shot using an XML image vault specification
		public void onSetImageVault ()
	{
		// Reply codes: 0 success, -1 no XML, -2 malformed XML, -3 no images or any unexpected
		// exception, -4 user could not be created, -5 invalid locator.
		try {
			// Extract the XML vault specification
			String strXML = getStrParam ("XML");
			if (null == strXML)
			{
		    	m_con.printString ("SetImageVault=-1\nNo XML in query");
				return;
			}
		
			// Parse the vault specification
		    PxXMLParser cXMLParser = new PxXMLParser ();
			try {
		    	cXMLParser.parse (strXML);
			}
			catch (Exception ex) {
				m_con.printString ("SetImageVault=-2\nInvalid XML in query");
				return;
			}

			// Extract values from the parsed document
		    NodeList imageVaultNode = cXMLParser.getNode (null, 0, "PxImageVault");
			if (null == imageVaultNode) {
		    	m_con.printString ("SetImageVault=-2\nInvalid XML in query");
			    return;
			}
			
			// Extract partner and user values
		    String strPartner = cXMLParser.getNodeValue (imageVaultNode, 0, "Partner");
			String strUser = cXMLParser.getNodeValue (imageVaultNode, 0, "User");
			
				// Do a lookup of the Images node, which contains the <Image> nodes
		    cXMLParser.getNode (imageVaultNode, 0, "Images");
			if (imageVaultNode == null) {
		    	m_con.printString ("SetImageVault=-2\nInvalid XML in query");
			    return;
			}
		
				// Do a lookup of the Image nodes
		    NodeList imgNodeList = cXMLParser.getNode (imageVaultNode, 0, "Image");
			if (0 == imgNodeList.getLength ()) {
		    	m_con.printString ("SetImageVault=-3\nNo images specified in the vault.");
			    return;
			}
			
				// Grab the information out of each image reference
		    for (int i = 0; i < imgNodeList.getLength(); ++i)
			{
				// Make sure that each HiResLocator is valid.
				String strHiResLocator = cXMLParser.getNodeValue (imgNodeList, i, "HiResLocator");
				// Every HiResLocator is checked before the user is touched, so a rejected vault
				// leaves stored data unchanged.
				if (!m_cImageSupport.IsValidURL (strHiResLocator, strPartner, strUser))
				{
		    		m_con.printString ("SetImageVault=-5\nInvalid image reference.");
					return;
				}
			}
			
				// Look up the user.  If we don't find the user, create it
			PxUser cUser = PxUser.getUserByPartnerAndPartnerUserID (m_cDb, strPartner, strUser);
			// The whole XML is stored unchanged; BuildImageVaultList parses it again each time a
			// print page is built.
			if (cUser == null)
			{
				cUser = PxUser.newUser (m_cDb, strPartner, strUser);
				if (null == cUser)
				{
		    		m_con.printString ("SetImageVault=-4\nUnable to create user record in database.");
					return;
				}
				if (!m_cDb.getAutoCommit())
					m_cDb.commit();
			}
			
				// Save the XML into the user object
			cUser.m_strImageVaultXML = strXML;
			cUser.update ();
		
				// We survived all the way to here, indicating success
		    m_con.printString ("SetImageVault=0\nSuccessfully set image vault.");
			return;
		}
		catch (Exception ex) {
		    try {
		    	// A failure while writing the error reply is ignored, since nothing else can be
		    	// sent.
		    	m_con.printString ("SetImageVault=-3\nUnknown exception");
		    } catch (Exception ex2) {
		    }
		    return;
		}
	}

	/**
	 * Copies the four URL columns of every PxPartner row into PxPartnerProperty rows, then empties
	 * PxPartner. The DELETE is reached only after every row has been copied.
	 */
	public void onUpdatePartnerTableTo1_0_13 () throws Exception
	{
		final String strFldNames[] =
		{
		    "SaveURL", "PrintPagesURL", "PrintPageRefURL", "AlbumOrderURL"
		};

		// Copy all entries from the PxPartner table into the PxPartnerProperty table
		final String strCopyTableCmd = "SELECT * FROM PxPartner";
		PreparedStatement stmt = m_cDb.prepareStatement (strCopyTableCmd);
		try {
			m_con.printString ("Getting all entries from PxPartner table...<BR>\n");
			ResultSet res = stmt.executeQuery ();
			try {
				// An empty PxPartner table throws here; the outer catch prints it and returns
				// before anything is deleted.
				if (!res.next ())
					throw new Exception ("No entries in PxPartner to copy to PxPartnerProperty");
				
				// Loop over all entries
				while (true)
				{
					String strPartnerCode = res.getString ("PartnerCode");

					// For each value in our array, add entry
					for (int i=0; i < strFldNames.length; ++i)
					{
						// Get the existing value
						String strValue = res.getString (strFldNames[i]);
						// This text is only printed for the operator; the insert below binds the
						// same values as parameters.
						String strLogCmd = "INSERT into PxPartnerProperty  (PartnerCode,PropertyName,PropertyValue) VALUES ('"
										+ strPartnerCode + "','" + strFldNames[i] + "','" + strValue + "')";
						m_con.printString ("Adding entry: " + strLogCmd + "<BR>\n");

						// Do the insert
						PreparedStatement stmt2 = m_cDb.prepareStatement ("INSERT into PxPartnerProperty  (PartnerCode,PropertyName,PropertyValue) VALUES (?,?,?)");
						try {
							stmt2.setString (1, strPartnerCode);
							stmt2.setString (2, strFldNames[i]);
							stmt2.setString (3, strValue);
							stmt2.executeUpdate ();
						}
						catch (Throwable ex) {
							// The first failed insert stops the migration, leaving PxPartner
							// intact. Rows already inserted stay in PxPartnerProperty.
							m_con.printString ("&nbsp;&nbsp;&nbsp;Exception: " + ex.getMessage() + "<BR>\n");
							m_con.printString ("Cancelling operation... your PxPartnerProperty table doesn't appear to exist, or you have bad values in PxPartner.");
							// Cancel without clearing the PxPartner table
							return;
						}
						finally {
							stmt2.close ();
						}
					}
					
					// Move to the next result
					if (!res.next())
						break;
				}
			}
			finally {
				res.close ();
			}
		}
		catch (Throwable ex) {
			m_con.printString ("&nbsp;&nbsp;&nbsp;Exception: " + ex.getMessage() + "<BR>\n");
			// Cancel without clearing the PxPartner table
			return;
		}
		finally {
			stmt.close ();
		}

		// Clear the PxPartner table
		stmt = m_cDb.prepareStatement ("DELETE FROM PxPartner");
		// A failed DELETE is printed but still followed by the drop message.
		try {
			m_con.printString ("Deleting all entries from PxPartner table...<BR>\n");
			stmt.executeUpdate ();
		}
		catch (Throwable ex) {
			m_con.printString ("&nbsp;&nbsp;&nbsp;Exception: " + ex.getMessage() + "<BR>\n");
		}
		finally {
			stmt.close ();
		}

		m_con.printString ("PxPartner table can now be dropped.<BR>\n");
	}

	public void onGetFontList () throws Exception
	{
	    String fontNames[] = m_cImageSupport.GetFontList ();
	    String strResponse = new String ("<HTML><BODY>");
	    strResponse += "<H2>Font List:</H2>";
	    for (int i = 0; i < fontNames.length; ++i)
	    {
			strResponse += "<LI>" + fontNames[i] + "</LI><BR>";
	    }
	    strResponse += "End";
	    strResponse += "</BODY></HTML>";
	    m_con.printString (strResponse);
	}


public void onTestPrintPageParser ()
	throws Exception
{
    String strID = getStrParam ("ID");

    // Load the print page
    PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID (m_cDb, strID);
    if (null == cPrintPage)
	throw new Exception ("Unable to find print page record for " + strID);

    // Create a parser object
    PxPrintPageParser parser = new PxPrintPageParser (m_cImageSupport);

    parser.Initialize (cPrintPage.getLayoutXML ());

    m_con.printString ("Print page " + strID + "<BR>\n");
    m_con.printString ("  Page Width = " + parser.m_iPageWidth + "<BR>\n");
    m_con.printString ("  Page Height = " + parser.m_iPageHeight + "<BR>\n");
    m_con.printString ("  Num Frames = " + parser.m_iNumFrames + "<BR>\n");
    for (int i=0; i < parser.m_iNumFrames; ++i)
	{
	    JPxPrintPageParser.PxFrameInfo cFrameInfo = parser.m_vFrameInfo[i];
	    // Frame type 1 is an image frame, 2 is a text frame
	    if (cFrameInfo.m_iFrameType == 1)
		{
		    m_con.printString ("    Image frame at " + cFrameInfo.m_iLeft + "," + cFrameInfo.m_iTop + "\n");
		}
	    else if (cFrameInfo.m_iFrameType == 2)
		{
		    m_con.printString ("    Text frame at " + cFrameInfo.m_iLeft + "," + cFrameInfo.m_iTop + "\n");
		}
	}
}

public void onInstallControl () throws Exception
{
    m_stringUtil.SetMeta ("CtlName", getStrParam ("CtlName"));
    m_stringUtil.SetMeta ("CtlID", getStrParam ("CtlID"));
    m_stringUtil.SetMeta ("CtlCAB", getStrParam ("CtlCAB"));
    m_stringUtil.SetMeta ("PlugMime", getStrParam ("PlugMime"));
    m_stringUtil.SetMeta ("PlugJar", getStrParam ("PlugJar"));
    m_stringUtil.SetMeta ("Ver", getStrParam ("Ver"));
    m_stringUtil.SetMeta ("ControlName", getStrParam ("Name"));
    returnDocument (lookupPageFile ("InstallControl", "InstallControl.htm"));
}

public void onRebuildClipArtImageList ()
	throws Exception
{
	// Get a list of all clip art images
	String strFiles[] = PxUtility.getDirImageArray (m_cImageSupport.getPathMapper().mapPath ("clipart", ""), "");
	
	// For each clip art element, get its size
	String strText = Integer.toString (strFiles.length);
	// File format is the count followed by name,width,height triples. For example,
	// "2,a.png,100,50,b.png,20,20".
	for (int i=0; i < strFiles.length; ++i)
	{
		String strClipArtImagePath = m_cImageSupport.getPathMapper().mapPath ("clipart", strFiles[i]);
		PxImageSupport.ImageInfoEx cImgInfo = m_cImageSupport.GetImageFileInfo (strClipArtImagePath);
		strText += "," + strFiles[i]
				+ "," + cImgInfo.m_imageWidth
				+ "," + cImgInfo.m_imageHeight;
	}
	
	// Write the resulting list to a file
	String strImageInfoPath = m_cImageSupport.getPathMapper().mapPath ("clipart", "imageinfo.lst");
	// The file is overwritten in full, with text encoded in the platform default charset.
	FilterOutputStream file = new DataOutputStream (new FileOutputStream (strImageInfoPath));
	byte buffer[] = strText.getBytes();
	file.write (buffer);
	file.close();
}
	
}
