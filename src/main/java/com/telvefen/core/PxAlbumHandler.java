package com.telvefen.core;

import com.telvefen.api.JPxPrintPageParser;
import com.telvefen.commerce.PxOrderCalculator;
import com.telvefen.demo.PxOrderItem;
import com.telvefen.fulfiller.JPxFulfiller;
import com.telvefen.fulfiller.JPxFulfiller2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.w3c.dom.NodeList;

/**
 * Servlet handler for album, calendar and card commands. Page order is kept in one of two ways,
 * chosen by bUseAlbumPages. Either PxAlbumPage records hold a sort order, or (when the flag is
 * false, as here) each print page holds RefID (the album ID) and RefNum (its 1-based position).
 * Every method that reads or writes pages branches on the flag, and both paths must be kept in
 * step.
 */
public class PxAlbumHandler extends PxWebServerHandler
{
	// When true, album page order is also kept in PxAlbumPage records
	static private boolean bUseAlbumPages = false;

	protected PxDirect m_cDirect;

	/**
	 * PxAlbumHandler constructor.
	 * @param con javax.servlet.ServletContext
	 * @param ctx web context
	 * @param db java.sql.Connection
	 * @param cImageSupport image support
	 */
	public PxAlbumHandler(ServletContext con, PxWebContext ctx, Connection db, PxImageSupport cImageSupport) throws Exception
	{
		super(con, ctx, db, cImageSupport);

		// PxDirect receives the binary site key from the application properties. The property must
		// hold a PxCrypto object or the cast throws.
		m_cDirect = new PxDirect(cImageSupport, db, (PxCrypto) ctx.getAppPropertyObject("telvefen.site.key.binary"),
			ctx.getAppProperties());
	}
	/**
	 * Fulfillment utility
	 */
	static protected com.telvefen.fulfiller.JPxFulfiller2 getFulfiller(PxWebContext ctx, Connection db, PxPrintProduct cProduct) throws Exception
	{
		String		strFulfiller = cProduct.m_strPrintFulfiller;
		// The product's fulfiller name picks the property whose value is the class to load; a
		// fulfiller named Lab looks up telvefen.site.fulfiller.Lab. The same key is passed to
		// init.
		String		strFulfillerClassProp = "telvefen.site.fulfiller." + strFulfiller;
		String		strFulfillerClass = ctx.getAppProperty(strFulfillerClassProp);
		if (null == strFulfillerClass) throw new Exception("Don't know how to create fulfiller " + strFulfiller);

		// Instantiate class
		JPxFulfiller cFulfiller = (JPxFulfiller) Class.forName(strFulfillerClass).newInstance();
		cFulfiller.init(db, ctx.getMapper(), ctx.getLogger(), strFulfillerClassProp, ctx.getAppProperties());

		JPxFulfiller2 cFulfiller2 = null;
		// A fulfiller that does not implement JPxFulfiller2 is still initialised, but null is
		// returned, and callers must handle null.
		if (cFulfiller instanceof JPxFulfiller2)
			cFulfiller2 = (JPxFulfiller2) cFulfiller;
		return (cFulfiller2);
	}
	/**
	 * Lists the user's saved albums, calendars or cards, filtered by ProductType, with one
	 * expanded template row each. An unknown partner user gets a new user record.
	 */
	public void onProcessAlbum() throws Exception
	{
		// Get params for request
		String strUser = getStrParam("User");
		if (null == strUser)
			throw new Exception("User id not specified.");
		String strPartner = getStrParam("Partner");
		if (null == strPartner)
			throw new Exception("Partner code not specified.");
		getStrParam("Album");

		// Get user
		PxUser			cUser = PxUser.getUserByPartnerAndPartnerUserID(m_cDb, strPartner, strUser);
		if (cUser == null)
		{
			// Automatically create a new user record for an unknown partner user
			cUser = PxUser.newUser(m_cDb, strPartner, strUser);
			if (null == cUser)
				throw new Exception("SetImageVault=-4\nUnable to create user record in database.");
			// The new user is committed at once, so the record persists even if a later step
			// fails.
			if (!m_cDb.getAutoCommit())
				m_cDb.commit();
		}
		String strUserId = Integer.toString(cUser.getId());
		String	strProductType = getStrParam("ProductType");
		if (strProductType == null)
			strProductType = "";

		// Without the JS flag, send the JavaScript check page back to the client first
		int iJS = getIntParam("JS");
		// A JS value of 0 sends the JavaScript check page carrying User, Partner and ProductType,
		// and nothing else happens on that request.
		if (iJS == 0)
		{
			m_stringUtil.SetMeta("User", strUser);
			m_stringUtil.SetMeta("Partner", strPartner);
			m_stringUtil.SetMeta("ProductType", strProductType);
			returnDocument(lookupPageFile("AlbumJSCheck", "AlbumJSCheck.htm"));
			return;
		}

		if (null != getStrParam("Delete"))
		{
			String strDeleteId = getStrParam("Delete");
			if (null != strDeleteId)
			{
				// Lookup the specified album record of this user and simply disable it (this does not actually delete it)
				PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strDeleteId);
				// Delete only marks the album deleted, and only when it belongs to the requesting
				// user. Other IDs are ignored silently.
				if (null != cAlbum && strUserId.equals(cAlbum.m_strUserID))
				{
					cAlbum.m_iStatus = PxAlbum.STATUS_DELETED;
					cAlbum.update();
				}
			}
		}

		// Build string containing rendered link text
		int		bCalendarOnly = 0;
		int		bCardOnly = 0;
		if (null != strProductType && strProductType.compareTo("CALNDR") == 0)
			bCalendarOnly = 1;
		if (null != strProductType && strProductType.compareTo("CARD") == 0)
			bCardOnly = 1;

		Vector vAlbumList = PxAlbum.getAlbumsByUserID(m_cDb,strUserId);
		String strTemplateFile = m_cMapper.mapPath("", lookupPageFile("ExistingAlbumTemplate", "ExistingAlbumTemplate.htm"));
		if (bCalendarOnly != 0)
			strTemplateFile = m_cMapper.mapPath("", lookupPageFile("ExistingCalendarTemplate", "ExistingCalendarTemplate.htm"));
		if (bCardOnly != 0)
			strTemplateFile = m_cMapper.mapPath("", lookupPageFile("ExistingCardTemplate", "ExistingCardTemplate.htm"));
		String strTemplate = PxUtility.readWholeFile(strTemplateFile);
		String strAlbumTable = "";
		for (int i = 0; i < vAlbumList.size(); i++)
		{
			PxAlbum cAlbum = (PxAlbum) vAlbumList.elementAt(i);
			PxPrintProduct	cProduct = cAlbum.getProduct();
			if (null == cProduct)
				throw new Exception("No product found for album");

			// Check if this album matches the requested category
			boolean bMatchesQuery = false;
			// Only saved albums are listed; any other status is skipped.
			if (cAlbum.m_iStatus == PxAlbum.STATUS_SAVED)
			{
				if (bCalendarOnly != 0)
				{
					// If calendar check is specified, then verify category
					if (cProduct.m_strProductCategory.compareTo("CALNDR") == 0)
						bMatchesQuery = true;
				}
				else if (bCardOnly != 0)
				{
					// If card check is specified, then verify category
					if (cProduct.m_strProductCategory.compareTo("CARD") == 0)
						bMatchesQuery = true;
				}
				else
				{
					if (cProduct.m_strProductCategory.compareTo("ALBUM") == 0)
						bMatchesQuery = true;
				}
			}
			if (!bMatchesQuery)
				continue;

			String	strAlbumId = cAlbum.getId();
			// Albums without pages show the placeholder image.
			String	strImageURL = "images/shim.gif";

			if (bUseAlbumPages)
			{
				Vector vPages = PxAlbumPage.getAlbumPagesByAlbumID(m_cDb, strAlbumId);
				if (null != vPages && vPages.size() != 0)
				{
					// Get image of first page
					PxAlbumPage cPage = (PxAlbumPage) vPages.elementAt(0);

					// Create a URL for the first image
					strImageURL = m_strServerBaseUrl +
						"ImageServer.psp?Cmd=RenderPrintPage&ID=" + cPage.m_strPrintPageId;
				}
			}
			else
			{
				// Load pages for album
				Vector vPages = PxPrintPage.getPrintPagesByRefID(m_cDb, strAlbumId);
				if (null != vPages && vPages.size() != 0)
				{
					// Get image of first page
					PxPrintPage cPage = (PxPrintPage) vPages.elementAt(0);

					// Create a URL for the first image
					strImageURL = m_strServerBaseUrl +
						"ImageServer.psp?Cmd=RenderPrintPage&ID=" + cPage.m_strId;
				}
			}

			String strAlbumURL = m_strServerPath + "?Cmd=EditAlbum&ID=" + strAlbumId + "&Partner=" + strPartner +
				"&User=" + strUser + "&Brws=" + getStrParam("Brws");

			// Update page template settings and render
			m_stringUtil.SetMeta("AlbumImageURL", strImageURL);
			m_stringUtil.SetMeta("AlbumEditURL", strAlbumURL);
			m_stringUtil.SetMeta("AlbumDescription", cAlbum.m_strDescription);
			m_stringUtil.SetMeta("AlbumID", strAlbumId);

			// Expand and add to table
			strAlbumTable += m_stringUtil.ExpandString(strTemplate);
		}
		m_stringUtil.SetMeta("AlbumTable", strAlbumTable);

		m_stringUtil.SetMeta("User", strUser);
		m_stringUtil.SetMeta("Partner", strPartner);

		// Get HTML template and replace...
		String		strFilename = "AlbumSelect";
		if (bCalendarOnly != 0)
			strFilename = "CalendarSelect";
		if (bCardOnly != 0)
			strFilename = "CardSelect";
		returnDocument(lookupPageFile(strFilename, strFilename + ".htm"));
	}
	/**
	 * Method: GetAlbumInfo
	 * @param Parameters:
	 *		ID - Album ID (required)
	 * @return XML representing PxAlbum
	 */
	public void onGetAlbumInfo() throws Exception
	{
		String		strID = getStrParam("ID");
		m_con.setContentType("text/xml");
		m_con.printString( m_cDirect.GetAlbumInfoXML(strID) );
	}
	/**
	 * Method: NewAlbumXML
	 * @param Parameters:
	 *		Partner - Partner code (required)
	 *		User - Partner's user ID (required)
	 *		AlbumXML - XML description of album (required)
	 * @return XML representing PxAlbum
	 */
	public void onNewAlbumXML() throws Exception
	{
		String		strUser = getStrParam("User");
		if (null == strUser)
			throw new Exception("User id not specified.");
		String		strPartner = getStrParam("Partner");
		if (null == strPartner)
			throw new Exception("Partner code not specified.");
		String		strXML = getStrParam("AlbumXML");
		if (null == strXML)
			throw new Exception("AlbumXML was not supplied");

		String		strAlbumID = DoNewAlbumXML(strPartner, strUser, strXML, 0, null);

		// get album info
		m_con.setContentType("text/xml");
		m_con.printString( m_cDirect.GetAlbumInfoXML(strAlbumID) );
	}
	/**
	 * Create a new album from its XML description
	 */
	protected String DoNewAlbumXML(String strPartner, String strUser, String strXML, int iPrintOptions, PxUser cUser)
		throws Exception
	{
		// Fixup user
		if (null == cUser)
		{
			// A caller that already holds the user record passes it in and skips this lookup and
			// the commit.
			cUser = PxUser.getUserByPartnerAndPartnerUserID(m_cDb, strPartner, strUser);
			if (cUser == null)
			{
				// Automatically create a new user record for an unknown partner user
				cUser = PxUser.newUser(m_cDb, strPartner, strUser);
			}
			if (null == cUser)
				throw new Exception("Unable to access user record");
			if (!m_cDb.getAutoCommit())
				m_cDb.commit();
		}

		return( m_cDirect.CreateAlbumFromXML(cUser.getId(), strXML, iPrintOptions, m_con) );
	}
	/**
	 * New album wizard
	 */
	public void onNewAlbum() throws Exception
	{
		String		strU = getStrParam("User");
		if (null == strU)
			throw new Exception("User id not specified.");
		String		strP = getStrParam("Partner");
		if (null == strP)
			throw new Exception("Partner code not specified.");

		// Get current user record
		PxUser cUser = PxUser.getUserByPartnerAndPartnerUserID(m_cDb, strP, strU);
		if (cUser == null)
		{
			// Automatically create a new user record for an unknown partner user
			cUser = PxUser.newUser(m_cDb, strP, strU);
			if (null == cUser)
				throw new Exception("Unable to access user record");
			if (!m_cDb.getAutoCommit())
				m_cDb.commit();
		}

		String	strUserId = Integer.toString( cUser.getId() );

		int		iPass = 1;
		// Pass carries the number of the step the client just completed, so the step to run is one
		// more. A request without Pass starts at step 1.
		String	strPass = getStrParam("Pass");
		if (null != strPass)
		iPass = getIntParam("Pass") + 1;

		if (iPass == 1)
		{
			// Load list of albums from database
			Vector	vProduct = PxPrintProduct.getPrintProducts(m_cDb, "ALBUM");
			if (null == vProduct || vProduct.size() == 0)
				throw new Exception("No album products were found in the database.");
			String		strProductList = "";
			for (int i = 0; i < vProduct.size(); i++)
			{
				PxPrintProduct cProduct = (PxPrintProduct) vProduct.elementAt(i);
				strProductList += "<INPUT TYPE=RADIO NAME=Product VALUE=" + Integer.toString(cProduct.getId());
				// The first product is preselected.
				if (i == 0)
					strProductList += " CHECKED";
				strProductList += ">" + cProduct.m_strDescription + "<BR>\n";
			}
			m_stringUtil.SetMeta("AlbumProductList", strProductList);

			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			returnDocument(lookupPageFile("AlbumProductSelect", "AlbumProductSelect.htm"));
		}
		else if (iPass == 2)
		{
			int		iProduct = getIntParam("Product");
			PxPrintProduct	cProduct = PxPrintProduct.getPrintProductByPrintProductID(m_cDb, iProduct);
			if (cProduct == null)
				throw new Exception("No album products was found to match ID = " + iProduct);

			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			m_stringUtil.SetMeta("Product", Integer.toString(iProduct) );
			returnDocument(lookupPageFile("AlbumPublishTypeSelect", "AlbumPublishTypeSelect.htm"));
		}
		else if (iPass == 3)
		{
			String		strPkgId = getStrParam("PkgId");
			// When a package is already chosen, the package page is skipped and the pass-4 block
			// below does the work.
			if (null != strPkgId)
			{
				// Package already chosen: continue with image selection
				iPass = 4;
			}
			else
			{
				int		iProduct = getIntParam("Product");
				PxPrintProduct	cProduct = PxPrintProduct.getPrintProductByPrintProductID(m_cDb, iProduct);
				if (cProduct == null)
					throw new Exception("No album products was found to match ID = " + iProduct);

				int		iAlbumType = getIntParam("Type");

				String	strAuthPage = "AlbumPkgSelect";
				// Type 0 picks the simplified package page; any other type picks the full one.
				if (iAlbumType == 0)
					strAuthPage = "AlbumPkgSelectEasy";
				m_stringUtil.SetMeta("User", strU);
				m_stringUtil.SetMeta("Partner", strP);
				m_stringUtil.SetMeta("Product", getStrParam("Product") );
				m_stringUtil.SetMeta("Type", Integer.toString(iAlbumType) );
				returnDocument( lookupPageFile(strAuthPage, strAuthPage + ".htm") );
			}
		}
		
		// This must stay a separate if rather than an else-if. Pass 3 with a PkgId switches iPass
		// to 4 above and relies on falling through to here.
		if (iPass == 4)
		{
			// Get package ID
			String strPkgId = getStrParam("PkgId");
			if (strPkgId == null)
				throw new Exception("Invalid package ID specified");

			String	strImagesHTML = BuildImageVaultList(cUser);
			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			m_stringUtil.SetMeta("Product", getStrParam("Product") );
			m_stringUtil.SetMeta("Type", getStrParam("Type") );
			m_stringUtil.SetMeta("PkgId", strPkgId);
			m_stringUtil.SetMeta("Title", getStrParam("Title") );
			m_stringUtil.SetMeta("CoverColor", getStrParam("CoverColor") );
			m_stringUtil.SetMeta("ImgLst", strImagesHTML );
			returnDocument(lookupPageFile("AlbumImageSelect", "AlbumImageSelect.htm"));
		}
		else if (iPass == 5)
		{
			// Get package info
			int		iPkgId = getIntParam("PkgId");
			PreparedStatement stmt = m_cDb.prepareStatement("select * from PxAlbumPackage where PackageID=?");
			String strPkgList = "";
			try
			{
				stmt.setInt(1, iPkgId);
				// Execute the query
				ResultSet rs = stmt.executeQuery();
				try {
					// Get the result
					if (rs.next())
						strPkgList = rs.getString("PackageList");
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}

			// Add pages to album according to the package (layout ID, background pairs)
			Vector		vPgs = new Vector();
			String		astrPkgSplit[] = PxUtility.splitString(strPkgList, ",");
			for (int i = 0; i < astrPkgSplit.length; i++)
				vPgs.addElement( astrPkgSplit[i] );
			// The package list is read as (layout ID, background) pairs. An odd count gets an
			// empty background for its last layout, so index 2k+1 always exists. Example:
			// "11,bg1,12" becomes 11 with bg1, and 12 with no background.
			if (vPgs.size() % 2 != 0)
				vPgs.addElement("");

			// Number of pages left to create (cover included)
			int			iInsidePgsLeft = vPgs.size()/2;

			// Process images on this page
			String		strImgLst = getStrParam("Images");
			// Without an Images parameter, the "-1" stands for no selection. Every entry must
			// parse as an integer or the loop below throws.
			if (null == strImgLst)
				strImgLst = "-1";
			String		astrImgs[] = PxUtility.splitString(strImgLst, ",");
			int			aiImgs[] = new int[astrImgs.length];
			for (int i = 0; i < astrImgs.length; i++)
				aiImgs[i] = Integer.parseInt(astrImgs[i]);

			// Fetch image vault
			String strImgURLArray[] = PxUtility.splitString( BuildImageVaultList(cUser), "," );

			int idxImgCurr = 0;
			int idxImgMax = aiImgs.length;
			// A leading -1 means no images are placed. idxImgMax then counts down as images are
			// used.
			if (aiImgs[0] == -1)
				idxImgMax = 0;

			// Get album title
			String strTitle = getStrParam("Title");
			if (null == strTitle)
				strTitle = "";

			// Get album type
			int iAlbumType = getIntParam("Type");

			// Build HF pages
			Vector		vPages = new Vector();	// (String) ID of each page
			String		strLayoutXML, strPageXML;
			strLayoutXML = PxPrintLayout.getPrintLayoutXMLByLayoutID(m_cDb, Integer.parseInt((String) vPgs.elementAt(0)), m_cMapper);
			if (null == strLayoutXML)
				throw new Exception("Unable to read contents of layout file for ID=" + vPgs.elementAt(0));
			PxPrintPageParser cParser = new PxPrintPageParser(m_cImageSupport);
			cParser.Initialize(strLayoutXML);

			// Set background (if any)
			if (!((String)vPgs.elementAt(1)).equals(""))
				cParser.ChangeBackground( (String) vPgs.elementAt(1) );

			// Add title to first cover frame (frame type 2 = text, 1 = image)
			if (iAlbumType >= 0)
			{
				// Add title to title frame
				boolean bDoneTitle = false;
				for (int i = 0; i < cParser.m_iNumFrames; i++)
				{
					JPxPrintPageParser.PxFrameInfo cFrame = cParser.m_vFrameInfo[i];
					if (cFrame.m_iFrameType == 2 && !bDoneTitle)
					{
						cParser.AddTextToFrame(i, strTitle);
						bDoneTitle = true;
					}
					else if (cFrame.m_iFrameType == 1)
					{
						// Add cover image to first image frame found
						if (idxImgMax > 0)
						{
							// Each selected value is a position in the comma-separated vault list
							// from BuildImageVaultList, not an image ID. Images are placed in the
							// order the client sent them.
							String strImageServerURI = strImgURLArray[aiImgs[idxImgCurr++]];
							cParser.AddImageToFrame(i, strImageServerURI);
							idxImgMax--;
						}
						// Only the first image frame of the cover is filled. The loop stops there,
						// so a text frame that comes after it in the layout never receives the
						// title.
						break;
					}
				}
			}
			strPageXML = cParser.GetXML();
			// The cover record always uses the layout ID from pair 0, whatever the album type.
			PxPrintPage	cCover = PxPrintPage.newPrintPage(m_cDb, Integer.parseInt((String) vPgs.elementAt(0)), strPageXML);
			vPages.addElement( cCover.getId() );

			int	iCurrPg = 0;	// array index into vPgs for background and page package ID
			// The cover was built from pair 0, so one page fewer is left. iCurrPg is advanced
			// before use, so the first inside page reads pair 1. Backgrounds always come from the
			// pair, even when the layout is chosen by image count.
			iInsidePgsLeft--;

			// Layout IDs for inside pages, indexed by the number of images on the page
			String	astrPxLayoutIDs[] = PxUtility.splitString(
				PxPartner.getPartnerByPartnerCode(m_cDb, strP).getProperty("InstantAlbumLayouts"), ",");
			// Every entry of InstantAlbumLayouts must parse as an integer layout ID. A blank or
			// non-numeric entry throws before any inside page is built.
			int []iLayoutIDs = new int[astrPxLayoutIDs.length];
			for (int i = 0; i < iLayoutIDs.length; i++)
				iLayoutIDs[i] = Integer.parseInt(astrPxLayoutIDs[i]);


			while (iInsidePgsLeft > 0)
			{
				// Pick layout to use
				int		iLayoutCurr = 0;
				int		idxImgPgCurr = 0;
				// For non-negative types the layout comes from the image-count table. For negative
				// types it comes from the package pair.
				iCurrPg++;
				if (iAlbumType >= 0)
				{
					// Ceiling division spreads the remaining images evenly over the remaining
					// pages, with front pages taking any extra. With 7 images and 3 pages left
					// this gives (7+2)/3 = 3, then (4+1)/2 = 2, then (2+0)/1 = 2. With no images
					// left it gives 0.
					idxImgPgCurr = (idxImgMax + (iInsidePgsLeft - 1))/iInsidePgsLeft;
					// The partner's InstantAlbumLayouts list is indexed by images per page. Entry
					// 0 must be a layout for a page with no images, and the list needs an entry
					// for every count the division above can produce. A shorter list throws here.
					iLayoutCurr = iLayoutIDs[idxImgPgCurr];
				}
				else
					iLayoutCurr = Integer.parseInt((String) vPgs.elementAt(iCurrPg*2));

				// Get layout info and create page record
				strLayoutXML = PxPrintLayout.getPrintLayoutXMLByLayoutID(m_cDb, iLayoutCurr, m_cMapper);
				if (null == strLayoutXML)
					throw new Exception("Unable to read contents of layout file for " + idxImgPgCurr + " images per page");
				cParser = new PxPrintPageParser(m_cImageSupport);
				cParser.Initialize(strLayoutXML);

				// Set background (if any)
				if (!((String)vPgs.elementAt(iCurrPg*2 + 1)).equals(""))
					cParser.ChangeBackground( (String) vPgs.elementAt(iCurrPg*2 + 1) );

				// Add images to this page
				if (iAlbumType >= 0)
				{
					// Add title to title frame
					boolean bDoneTitle = false;
					for (int i = 0; i < cParser.m_iNumFrames; i++)
					{
						JPxPrintPageParser.PxFrameInfo cFrame = cParser.m_vFrameInfo[i];
						if (cFrame.m_iFrameType == 2 && !bDoneTitle)
						{
							cParser.AddTextToFrame(i, strTitle);
							bDoneTitle = true;
						}
						else if (cFrame.m_iFrameType == 1)
						{
							// Fill image frames while images remain
							if (idxImgMax > 0)
							{
								String strImageServerURI = strImgURLArray[aiImgs[idxImgCurr++]];
								cParser.AddImageToFrame(i, strImageServerURI);
								idxImgMax--;
							}
						}
					}
				}
				strPageXML = cParser.GetXML();

				// Write page to database
				PxPrintPage	cPage = PxPrintPage.newPrintPage(m_cDb, iLayoutCurr, strPageXML);
				vPages.addElement( cPage.getId() );
				cPage.update();
				iInsidePgsLeft--;
			}

			// New book for user
			int iProductBase = getIntParam("Product");
			PxPrintProduct	cProduct = PxPrintProduct.getPrintProductByPrintProductID(m_cDb, iProductBase);
			if (cProduct == null)
				throw new Exception("No album products was found to match ID = " + iProductBase);

			// Determine print size from product
			int iWidth = (int) (cProduct.m_fPrintWidth * 100.0f);
			int iHeight = (int) (cProduct.m_fPrintHeight * 100.0f);

			PxAlbum	cAlbum = PxAlbum.newAlbum(m_cDb,
				cUser.getId(),
				iProductBase,
				"",
				0);
			if (null == cAlbum)
				throw new Exception("Unable to create album record.");
			String		strAlbumID = cAlbum.getId();

			// Add pages to album
			for (int i = 0; i < vPages.size(); i++)
			{
				String strPrintPageID = (String) vPages.elementAt(i);

				if (bUseAlbumPages)
				{
					// Create album page record
					PxAlbumPage.newAlbumPage(m_cDb, strAlbumID, strPrintPageID, i + 1);
				}

				// Modify print page record to contain reference to album
				PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPrintPageID);
				cPrintPage.m_strRefID = cAlbum.getId();
				// Print pages are numbered from 1 in creation order, so the cover is RefNum 1 and
				// inside pages follow.
				cPrintPage.m_iRefNum = i + 1;
				cPrintPage.update();
			}

			// Tweak album to show cover color
			String strCoverColor = getStrParam("CoverColor");
			if (null != strCoverColor)
				cAlbum.m_strCoverColor = strCoverColor;
			cAlbum.m_dateAccessed = new Timestamp( (new java.util.Date()).getTime() );
			cAlbum.m_strDescription = strTitle;
			cAlbum.update();

			// Check the images to set resolution warning indicators
			m_cDirect.doResolutionCheck(strAlbumID);

			// A negative type or type 2 opens the new album in the editor. Other types go straight
			// to the preview.
			if (iAlbumType < 0 || iAlbumType == 2)
				EditAlbum(strP, strU, strAlbumID);
			else
			{
				// Redirect to Album.psp to render album
				String strPspName = lookupPageFile("Album", "Album.psp");
				String strPxImageServerURL = m_strServerBaseUrl + strPspName +
					"?Cmd=ShowAlbum&User=" + strU + "&Partner=" + strP + "&ID=" + strAlbumID;
				m_con.redirect(strPxImageServerURL);
			}
		}
	}
	/**
	 * New album wizard
	 */
	public void onNewAlbum2() throws Exception
	{
		String	strU = getStrParam("User");
		if (null == strU)
			throw new Exception("User id not specified.");
		String	strP = getStrParam("Partner");
		if (null == strP)
			throw new Exception("Partner code not specified.");

		// Get current user record
		PxUser		cUser = PxUser.getUserByPartnerAndPartnerUserID(m_cDb, strP, strU);
		if (cUser == null)
		{
			// Automatically create a new user record for an unknown partner user
			cUser = PxUser.newUser(m_cDb, strP, strU);
			if (null == cUser)
				throw new Exception("Unable to access user record");
			if (!m_cDb.getAutoCommit())
				m_cDb.commit();
		}

		String	strUserId = Integer.toString( cUser.getId() );

		int		iPass = 1;
		String	strPass = getStrParam("Pass");
		if (null != strPass)
		iPass = getIntParam("Pass") + 1;

		if (iPass == 1)
		{
			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			returnDocument(lookupPageFile("AlbumProductSelect", "AlbumProductSelect.htm"));
		}
		else if (iPass == 2)
		{
			int		iProduct = getIntParam("Product");
			PxPrintProduct		cProduct = PxPrintProduct.getPrintProductByPrintProductID(m_cDb, iProduct);
			if (cProduct == null)
				throw new Exception("No album products was found to match ID = " + iProduct);

			// Fetch image vault
			String	strImagesHTML = BuildImageVaultList(cUser);

			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			m_stringUtil.SetMeta("Product", Integer.toString(iProduct) );
			m_stringUtil.SetMeta("ImgLst", strImagesHTML);
			returnDocument(lookupPageFile("AlbumImageSelect", "AlbumImageSelect.htm"));
		}
		else if (iPass == 3)
		{
			int		iProduct = getIntParam("Product");
			PxPrintProduct	cProduct = PxPrintProduct.getPrintProductByPrintProductID(m_cDb, iProduct);
			if (cProduct == null)
				throw new Exception("No album products was found to match ID = " + iProduct);

			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			m_stringUtil.SetMeta("Product", getStrParam("Product") );
			m_stringUtil.SetMeta("Images", getStrParam("Images") );
			returnDocument(lookupPageFile("AlbumPkgSelect1", "AlbumPkgSelect1.htm"));
		}
		else if (iPass == 4)
		{
			int		iProduct = getIntParam("Product");
			PxPrintProduct	cProduct = PxPrintProduct.getPrintProductByPrintProductID(m_cDb, iProduct);
			if (cProduct == null)
				throw new Exception("No album products was found to match ID = " + iProduct);

			// Get product options for this product type
			// Get order calculator
			String strRouterClass = m_con.getAppProperty("telvefen.commerce.CalculatorClass");
			if (null == strRouterClass)
				strRouterClass = "com.telvefen.commerce.PxDefaultCalculator";
			String strCpnCod ="";
			PxOrderCalculator cCalc = PxOrderCalculator.createCalculator(m_cDb, strRouterClass, strP, strCpnCod, strU);
			Properties cOptPrices = cCalc.getOptionPricing("Album", iProduct);
			String strPricingTable = cOptPrices.getProperty("PricingTable");
			if (null != strPricingTable)
				m_stringUtil.SetMeta("PricingTable", strPricingTable);

			// Get extra pages for product
			JPxFulfiller2	cFulfiller = getFulfiller(m_con, m_cDb, cProduct);
			int		iExtraPages = 0;
			// Without a JPxFulfiller2, no extra pages are added.
			if (null != cFulfiller)
				iExtraPages += cFulfiller.getExtraProductPageCount(cProduct, cUser.m_strPartnerCode);

			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			m_stringUtil.SetMeta("Product", getStrParam("Product") );
			m_stringUtil.SetMeta("Bkgnd", getStrParam("Bkgnd") );
			m_stringUtil.SetMeta("Title", getStrParam("Title") );
			m_stringUtil.SetMeta("Images", getStrParam("Images"));
			m_stringUtil.SetMeta("ExtraPgs", Integer.toString(iExtraPages));
			returnDocument(lookupPageFile("AlbumPkgSelect2", "AlbumPkgSelect2.htm"));
		}
		else if (iPass == 5)
		{
			long lStart = System.currentTimeMillis();
			int		iProduct = getIntParam("Product");

			// Get package info
			int		iPkgId = getIntParam("PkgId");
			PreparedStatement stmt = m_cDb.prepareStatement("select * from PxAlbumPackage where PackageID=?");
			String strPkgList = "";
			try
			{
				stmt.setInt(1, iPkgId);
				// Execute the query
				ResultSet rs = stmt.executeQuery();
				try {
					// Get the result
					if (rs.next())
						strPkgList = rs.getString("PackageList");
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
			// An unknown package ID leaves strPkgList empty, so it is rejected here rather than
			// failing on the split below.
			if (strPkgList.length() == 0)
				throw new Exception("No valid PxAlbumPackage found for ID=" + getStrParam("PkgId"));

			// Split up package list
			String		astrPkgList[] = PxUtility.splitString(strPkgList, ",");
			// The package list must hold at least three entries: cover layout, cover background
			// and inside layout. Later entries are not read here.
			int			iCoverLayout = Integer.parseInt(astrPkgList[0]);
			int			iInsideLayout = Integer.parseInt(astrPkgList[2]);

			String		strCoverBkgnd = getStrParam("CoverBkgnd");
			if (null == strCoverBkgnd || strCoverBkgnd.equals(""))
				strCoverBkgnd = astrPkgList[1];
			String		strInsideBkgnd = getStrParam("Bkgnd");

			// Fetch layout info (we need to know which frames have images)
			String strLayoutXML = PxPrintLayout.getPrintLayoutXMLByLayoutID(m_cDb, iInsideLayout, m_cMapper);
			if (null == strLayoutXML)
				throw new Exception("Unable to read contents of layout file for ID=" + Integer.toString(iInsideLayout));
			PxPrintPageParser cParser = new PxPrintPageParser(m_cImageSupport);
			cParser.Initialize(strLayoutXML);
			// The number of image frames in the inside layout is how many images each inside page
			// holds. It feeds the page-count division below.
			short	iImgsPerPage = 0;
			for (int i = 0; i < cParser.m_iNumFrames; i++)
			{
				// Frame type 1 = image frame
				if (cParser.m_vFrameInfo[i].m_iFrameType == 1)
					iImgsPerPage++;
			}

			// Process images on this page
			String	strImgLst = getStrParam("Images");
			if (null == strImgLst)
				strImgLst = "-1";
			String	astrImgs[] = PxUtility.splitString(strImgLst, ",");
			int		aiImgs[] = new int[astrImgs.length];
			for (int i = 0; i < astrImgs.length; i++)
				aiImgs[i] = Integer.parseInt(astrImgs[i]);

			int idxImgCurr = 0;
			int idxImgMax = aiImgs.length;
			int idxPkgPg = 0;
			// A leading -1 (the value used when no Images were sent) means no images are listed.
			if (aiImgs[idxImgCurr] == -1)
				idxImgMax = 0;

			// Get package info (calculate inside pages required)
			int iPageCount = getIntParam("PageCount");
			int iLayoutOptions = 0;
			// A positive PageCount includes the cover, so one is taken off to get the inside
			// pages. Otherwise one image fewer than selected is spread over inside pages, rounding
			// up. Example: 13 images at 4 per page gives (12+3)/4 = 3 inside pages, and no images
			// gives (-1+3)/4 = 0. The inside layout must contain at least one image frame, or this
			// divides by zero.
			if (iPageCount <= 0)
				iPageCount = ((idxImgMax - 1) + (iImgsPerPage - 1))/iImgsPerPage;
			else
				iPageCount--;

			// Start building XML
			String strPxLayoutXML = "<PxAlbumInfo>\n" +
				"<ProductID>" + Integer.toString(iProduct) + "</ProductID>\n" +
				"<LayoutOptions>" + Integer.toString(iLayoutOptions) + "</LayoutOptions>\n";

			// Add base layouts
			strPxLayoutXML += "<Package>\n" +
				" <Page>\n" +
				"  <Background>" + strCoverBkgnd + "</Background>\n" +
				"  <LayoutID>" + Integer.toString(iCoverLayout) + "</LayoutID>\n" +
				" </Page>\n";
			// Every inside page uses the same layout and background; only the cover differs.
			for (int j = 0; j < iPageCount; j++)
			{
				strPxLayoutXML +=
					" <Page>\n" +
					"  <Background>" + strInsideBkgnd + "</Background>\n" +
					"  <LayoutID>" + Integer.toString(iInsideLayout) + "</LayoutID>\n" +
					" </Page>\n";
			}
			strPxLayoutXML += "</Package>\n";

			// Add title
			String strTitle = getStrParam("Title");
			if (null == strTitle)
				strTitle = "";
			strPxLayoutXML += "<Description>" + PxUtility.XMLEscape(strTitle) + "</Description>\n";

			// Get image vault
			String strImgVault = cUser.m_strImageVaultXML;
			NodeList		cImgNodeList = null;
			PxXMLParser		cPxIVParser = new PxXMLParser();
			if (null != strImgVault && !strImgVault.equals("") )
			{
				cPxIVParser.parse(strImgVault);
				NodeList cNode = cPxIVParser.getNode(null, 0, "PxImageVault");
				if (null == cNode)
					throw new Exception("Unable to parse image vault");
				if (null == cPxIVParser.getNode(cNode, 0, "Images"))
					throw new Exception("Unable to parse image vault");
				cImgNodeList = cPxIVParser.getNode(cNode, 0, "Image");
				if (null == cImgNodeList)
					throw new Exception("Unable to parse image vault");
			}

			// Add images
			strPxLayoutXML += "<Images>\n";
			for (int i = 0; i < idxImgMax; i++)
			{
				strPxLayoutXML +=
					" <Image>\n" +
					"  <ImageVaultIndex>" + Integer.toString(aiImgs[i]) + "</ImageVaultIndex>\n";
				if (null != cImgNodeList)
				{
					// The caption is looked up by the same vault index the image refers to.
					// Captions therefore follow the image, not its position in the album.
					String strCaption = cPxIVParser.getNodeValue(cImgNodeList, aiImgs[i], "Caption");
					if (null != strCaption && !strCaption.equals(""))
						strPxLayoutXML += "<ImageCaption>" + PxUtility.XMLEscape(strCaption) + "</ImageCaption>\n";
				}
				strPxLayoutXML +=
					" </Image>\n";
			}
			strPxLayoutXML += "</Images>\n";

			// Finish up
			strPxLayoutXML += "</PxAlbumInfo>\n";

			int	iAlbumSides = 0;
			// Only Sides=2 sets the two-sided flag. Any other value, or none, leaves print options
			// at 0.
			if (getIntParam("Sides") == 2)
				iAlbumSides = PxAlbum.PRINT_TWO_SIDED;

			long lElapsed = System.currentTimeMillis() - lStart;
			String strID = "";

			// Create album from XML
			String		strAlbumID = DoNewAlbumXML(strP, strU, strPxLayoutXML, iAlbumSides, cUser);

			// Check album resolution
			m_cDirect.doResolutionCheck(strAlbumID);

			// Redirect to Album.psp to render album
			String strPspName = lookupPageFile("Album", "Album.psp");
			String strPxImageServerURL = m_strServerBaseUrl + strPspName +
				"?Cmd=ShowAlbum&User=" + strU + "&Partner=" + strP + "&ID=" + strAlbumID;
			lElapsed = System.currentTimeMillis() - lStart;
			m_con.redirect(strPxImageServerURL);
		}
	}
	private static String sm_astrMonth[] = { "January", "February", "March", "April", "May", "June", "July",
		"August", "September", "October", "November", "December" };
	/**
	 * New calendar wizard
	 */
	public void onNewCalendar() throws Exception
	{
		String		strU = getStrParam("User");
		if (null == strU)
			throw new Exception("User id not specified.");
		String		strP = getStrParam("Partner");
		if (null == strP)
			throw new Exception("Partner code not specified.");

		// Get current user record
		PxUser		cUser = PxUser.getUserByPartnerAndPartnerUserID(m_cDb, strP, strU);
		if (cUser == null)
		{
			// Automatically create a new user record for an unknown partner user
			cUser = PxUser.newUser(m_cDb, strP, strU);
			if (null == cUser)
				throw new Exception("Unable to access user record");
			if (!m_cDb.getAutoCommit())
				m_cDb.commit();
		}

		String	strUserId = Integer.toString( cUser.getId() );

		int		iPass = 1;
		String	strPass = getStrParam("Pass");
		if (null != strPass)
		iPass = getIntParam("Pass") + 1;

		if (iPass == 1)
		{
			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			returnDocument(lookupPageFile("CalendarProductSelect", "CalendarProductSelect.htm"));
		}
		else if (iPass == 2)
		{
			int		iProduct = getIntParam("Product");
			PxPrintProduct		cProduct = PxPrintProduct.getPrintProductByPrintProductID(m_cDb, iProduct);
			if (cProduct == null)
				throw new Exception("No calendar products was found to match ID = " + iProduct);

			int iPkgId = getIntParam("PkgId");
			// A PkgId of 0 is rejected before the image page is shown.
			if (iPkgId == 0)
				throw new Exception("No packages found to match ID = " + iPkgId);

			// Fetch image vault
			String	strImagesHTML = BuildImageVaultList(cUser);

			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			m_stringUtil.SetMeta("ImgLst", strImagesHTML);
			returnDocument(lookupPageFile("CalendarImageSelect", "CalendarImageSelect.htm"));
		}
		else if (iPass == 3)
		{
			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			m_stringUtil.SetMeta("Product", getStrParam("Product") );
			m_stringUtil.SetMeta("PkgID", getStrParam("PkgID") );
			m_stringUtil.SetMeta("StartMonth", getStrParam("StartMonth") );
			m_stringUtil.SetMeta("StartYear", getStrParam("StartYear") );
			m_stringUtil.SetMeta("EndMonth", getStrParam("EndMonth") );
			m_stringUtil.SetMeta("EndYear", getStrParam("EndYear") );
			m_stringUtil.SetMeta("Holidays", getStrParam("Holidays") );
			m_stringUtil.SetMeta("I1", getStrParam("I1") );
			m_stringUtil.SetMeta("I2", getStrParam("I2") );
			m_stringUtil.SetMeta("I3", getStrParam("I3") );
			m_stringUtil.SetMeta("I4", getStrParam("I4") );
			m_stringUtil.SetMeta("I5", getStrParam("I5") );
			m_stringUtil.SetMeta("I6", getStrParam("I6") );
			m_stringUtil.SetMeta("I7", getStrParam("I7") );
			m_stringUtil.SetMeta("I8", getStrParam("I8") );
			m_stringUtil.SetMeta("I9", getStrParam("I9") );
			m_stringUtil.SetMeta("I10", getStrParam("I10") );
			m_stringUtil.SetMeta("I11", getStrParam("I11") );
			m_stringUtil.SetMeta("I12", getStrParam("I12") );
			m_stringUtil.SetMeta("I13", getStrParam("I13") );
			m_stringUtil.SetMeta("I14", getStrParam("I14") );
			m_stringUtil.SetMeta("I15", getStrParam("I15") );
			m_stringUtil.SetMeta("I16", getStrParam("I16") );
			m_stringUtil.SetMeta("I17", getStrParam("I17") );
			m_stringUtil.SetMeta("I18", getStrParam("I18") );
			m_stringUtil.SetMeta("E1", getStrParam("E1") );
			m_stringUtil.SetMeta("E2", getStrParam("E2") );
			m_stringUtil.SetMeta("E3", getStrParam("E3") );
			m_stringUtil.SetMeta("E4", getStrParam("E4") );
			m_stringUtil.SetMeta("E5", getStrParam("E5") );
			m_stringUtil.SetMeta("E6", getStrParam("E6") );
			m_stringUtil.SetMeta("E7", getStrParam("E7") );
			m_stringUtil.SetMeta("E8", getStrParam("E8") );
			m_stringUtil.SetMeta("E9", getStrParam("E9") );
			m_stringUtil.SetMeta("E10", getStrParam("E10") );
			m_stringUtil.SetMeta("E11", getStrParam("E11") );
			m_stringUtil.SetMeta("E12", getStrParam("E12") );

			// Get month and year information
			int iStartMonth = getIntParam("StartMonth");
			int iStartYear = getIntParam("StartYear");
			// Only zero is rejected here; the full range check happens in pass 4.
			if (iStartMonth == 0 || iStartYear == 0)
				throw new Exception("Invalid starting month and year specified.");
			int iEndMonth = getIntParam("EndMonth");
			int iEndYear = getIntParam("EndYear");

			int iMonth = iStartMonth;
			int iYear = iStartYear;

			// Generate list of months and years for caption entry
			for (int i = 0; i < 18; i++)
			{
				String strMonthField = "Month" + Integer.toString(i + 1);
				// Month names are looked up with a 1-based month, so StartMonth must be 1 to 12.
				// Zero is rejected above; any other out-of-range value throws here.
				String strMonthDesc = sm_astrMonth[iMonth - 1] + " " + Integer.toString(iYear);
				// All 18 MonthN fields are always set, and those after the end month are blanked.
				// Example: start month 11 and end month 2 of the following year fill Month1 to
				// Month4 and leave Month5 to Month18 empty.
				if (iYear > iEndYear || (iMonth > iEndMonth && iYear == iEndYear))
					strMonthDesc = "";
				m_stringUtil.SetMeta(strMonthField, strMonthDesc);
				if (++iMonth == 13)
				{
					iMonth = 1;
					iYear++;
				}
			}
			returnDocument(lookupPageFile("CalendarCaptionSelect", "CalendarCaptionSelect.htm"));
		}
		else if (iPass == 4)
		{
			String strXML = "";

			strXML += "<?xml version=\"1.0\"?>\n" +
				"<!DOCTYPE PxCalendar>\n";

			strXML += "<PxCalendar>\n" +
				"<ProductID>" + getStrParam("Product") + "</ProductID>\n" +
				"<PkgID>" + getStrParam("PkgID") + "</PkgID>\n";

			// Get month and year information
			int iStartMonth = getIntParam("StartMonth");
			int iStartYear = getIntParam("StartYear");
			// For both the start and the end, months must be 1 to 12 and years at least 2002.
			if (iStartMonth <= 0 || iStartMonth > 12 || iStartYear < 2002)
				throw new Exception("Invalid start month and year specified (" + Integer.toString(iStartMonth) +
					"/" + Integer.toString(iStartYear));
			int iEndMonth = getIntParam("EndMonth");
			int iEndYear = getIntParam("EndYear");
			if (iEndMonth <= 0 || iEndMonth > 12 || iEndYear < 2002)
				throw new Exception("Invalid end month and year specified (" + Integer.toString(iEndMonth) +
					"/" + Integer.toString(iEndYear));

			// Calendar page specific text
			strXML += "<StartMonth>" + Integer.toString(iStartMonth) + "</StartMonth>\n" +
				"<StartYear>" + Integer.toString(iStartYear) + "</StartYear>\n" +
				"<EndMonth>" + Integer.toString(iEndMonth) + "</EndMonth>\n" +
				"<EndYear>" + Integer.toString(iEndYear) + "</EndYear>\n";

			// <Title>
			String strTitle = getStrParam("Title");
			if (null != strTitle && strTitle.compareTo("") != 0)
				strXML += "<Title>" + PxUtility.XMLEscape(strTitle) + "</Title>\n";

			// <Images>
			strXML += "<Images>\n";
			// Images I1 to I18 pair with captions C1 to C18. Empty slots are left out, so image
			// order in the XML follows slot order with the gaps closed.
			for (int i = 1; i <= 18; i++)
			{
				// If this photo is missing then skip ahead
				String strIX = "I" + Integer.toString(i);
				String strFilename = getStrParam(strIX);
				if (null == strFilename || strFilename.compareTo("") == 0)
					continue;
				strXML += "<Image>\n";
				strXML += "<ImageVault HiResLocator=\"" + strFilename + "\"/>\n";

				String strCom = "C" + Integer.toString(i);
				String strCaption = getStrParam(strCom);
				if (null != strCaption && strCaption.compareTo("") != 0)
					strXML += "<Caption>" + PxUtility.XMLEscape(strCaption) + "</Caption>\n";
				strXML += "</Image>\n";
			}
			strXML += "</Images>\n";

			// <Holidays>
			String strHolidays = getStrParam("Holidays");
			if (null != strHolidays && strHolidays.compareTo("") != 0)
			{
				// Holiday set names are passed through as given, one element per comma-separated
				// entry.
				String [] astrHolidays = PxUtility.splitString(strHolidays, ",");
				strXML += "<Holidays>\n";
				for (int i = 0; i < astrHolidays.length; i++)
					strXML += " <HolidaySet>" + astrHolidays[i] + "</HolidaySet>\n";
				strXML += "</Holidays>\n";
			}

			// <Events>
			strXML += "<Events>\n";
			for (int i = 1; i <= 12; i++)
			{
				String strEX = "E" + Integer.toString(i);
				String strEL = getStrParam(strEX);

				if (null == strEL || strEL.compareTo("") == 0)
					continue;

				// Format is:
				// Date,Caption
				// 10/21,Birthday
				String [] aEP = PxUtility.splitString(strEL, ",");
				// Each event must be exactly "month/day,caption", for example "10/21,Birthday". A
				// caption containing a comma splits into more than two fields and is rejected.
				if (aEP.length != 2)
				{
					throw new Exception("Invalid custom date specification - " + strEL);
				}
				// The date part needs a slash. Without one, aD has a single element and reading
				// the day throws.
				String [] aD = PxUtility.splitString(aEP[0], "/");
				strXML += " <Event>\n";
				strXML += "  <Month>" + aD[0] + "</Month>\n";
				strXML += "  <Date>" + aD[1] + "</Date>\n";
				strXML += "  <Note>" + PxUtility.XMLEscape(aEP[1]) + "</Note>\n";
				strXML += " </Event>\n";
			}
			strXML += "</Events>\n";

			// Finish it off
			strXML += "</PxCalendar>\n";

			// Create album from the XML data
			int userId = Integer.parseInt( m_cDirect.GetPxUserId(strP, strU) );
			String strID = m_cDirect.CreateCalendarFromXML(userId, strXML, m_con.getLogger());

			// Check album resolution
			m_cDirect.doResolutionCheck(strID);

			String strNewCommand = "ShowAlbum";
			String strNext = getStrParam("Next");
			// Next=Edit opens the editor instead of the preview.
			if (null != strNext && strNext.compareTo("Edit") == 0)
				strNewCommand = "EditAlbum";

			// Redirect to Album.psp to render album
			String strPspName = lookupPageFile("Album", "Album.psp");
			String strPxImageServerURL = m_strServerBaseUrl + strPspName +
				"?Cmd=" + strNewCommand + "&User=" + strU + "&Partner=" + strP + "&ID=" + strID;
			m_con.redirect(strPxImageServerURL);
		}
	}
	/**
	 * New card wizard
	 */
	public void onNewCard() throws Exception
	{
		String		strU = getStrParam("User");
		if (null == strU)
			throw new Exception("User id not specified.");
		String		strP = getStrParam("Partner");
		if (null == strP)
			throw new Exception("Partner code not specified.");

		// Get current user record
		PxUser		cUser = PxUser.getUserByPartnerAndPartnerUserID(m_cDb, strP, strU);
		if (cUser == null)
		{
			// Automatically create a new user record for an unknown partner user
			cUser = PxUser.newUser(m_cDb, strP, strU);
			if (null == cUser)
				throw new Exception("Unable to access user record");
			if (!m_cDb.getAutoCommit())
				m_cDb.commit();
		}

		String	strUserId = Integer.toString( cUser.getId() );

		int		iPass = 1;
		String	strPass = getStrParam("Pass");
		if (null != strPass)
		iPass = getIntParam("Pass") + 1;

		if (iPass == 1)
		{
			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			returnDocument(lookupPageFile("CardProductSelect", "CardProductSelect.htm"));
		}
		else if (iPass == 2)
		{
			// Fetch image vault
			String	strImagesHTML = BuildImageVaultList(cUser);

			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			m_stringUtil.SetMeta("ImgLst", strImagesHTML);
			returnDocument(lookupPageFile("CardImageSelect", "CardImageSelect.htm"));
		}
		else if (iPass == 3)
		{
			// Background images
			String dirTemplate = m_cMapper.mapPath("layouts/cards", "");
			String strBkgds = PxUtility.getDirImageList(dirTemplate);

			m_stringUtil.SetMeta("User", strU);
			m_stringUtil.SetMeta("Partner", strP);
			m_stringUtil.SetMeta("Image", getStrParam("Image"));
			m_stringUtil.SetMeta("Backgrounds", strBkgds);
			returnDocument(lookupPageFile("CardPkgSelect", "CardPkgSelect.htm"));
		}
		else if (iPass == 4)
		{
			// Get parameters
			String strImagePath = getStrParam("Image");
			String strBkgdPath = getStrParam("Bkgnd");
			String strGreeting = getStrParam("Greeting");
			String strTitle = getStrParam("Title");
			String strProductID = getStrParam("Product");
			String strPkgID = getStrParam("PkgId");
			if (null == strProductID)
				throw new Exception("No product ID specified for card.");
			if (null == strPkgID)
				throw new Exception("No package ID specified for card.");

			// Assemble XML for card
			String strXML = "";
			strXML += "<?xml version=\"1.0\"?>\n" +
				"<!DOCTYPE PxCard>\n";
			strXML += "<PxCard>\n" +
				"<ProductID>" + strProductID + "</ProductID>\n" +
				"<PkgID>" + strPkgID + "</PkgID>\n";
			strXML += "<Image>" + strImagePath + "</Image>\n";
			if (null != strBkgdPath)
				strXML += "<Background>" + strBkgdPath + "</Background>\n";
			// A missing Greeting or Title still produces an empty element, while a missing
			// Background leaves its element out.
			strXML += "<Greeting>" + (null == strGreeting ? "" : PxUtility.XMLEscape(strGreeting)) + "</Greeting>\n";
			strXML += "<Title>" + (null == strTitle ? "" : PxUtility.XMLEscape(strTitle)) + "</Title>\n";
			strXML += "</PxCard>\n";

			// Create album from XML
			int userId = Integer.parseInt( m_cDirect.GetPxUserId(strP, strU) );
			String strCardID = m_cDirect.CreateCardFromXML(userId, strXML, m_con.getLogger());

			String strNewCommand = "ShowAlbum";
			String strNext = getStrParam("Next");
			if (null != strNext && strNext.compareTo("Edit") == 0)
				strNewCommand = "EditAlbum";

			// Redirect to Album.psp to render album
			String strPspName = lookupPageFile("Album", "Album.psp");
			String strPxImageServerURL = m_strServerBaseUrl + strPspName +
				"?Cmd=" + strNewCommand + "&User=" + strU + "&Partner=" + strP + "&ID=" + strCardID;
			m_con.redirect(strPxImageServerURL);
		}
	}
	/**
	 * Edit existing album
	 */
	public void onEditAlbum() throws Exception
	{
		String	strU = getStrParam("User");

		EditAlbum(getStrParam("Partner"), strU, getStrParam("ID"));
	}
	/**
	 * Validate and edit album
	 */
	public void EditAlbum(String strP, String strU, String strID) throws Exception
	{
		// Get current user record
		PxUser	cUser = PxUser.getUserByPartnerAndPartnerUserID(m_cDb, strP, strU);
		// Unlike the wizards, this does not create an unknown partner user; it is an error.
		if (cUser == null)
			throw new Exception("Unable to access user record");
		String	strUserId = Integer.toString( cUser.getId() );

		// Fetch album record for this album
		PxAlbum	cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strID);
		if (cAlbum == null)
			throw new Exception("Unable to locate album record for ID = (" + strID + ")");
		cAlbum.m_dateAccessed = new Timestamp( (new java.util.Date()).getTime() );
		cAlbum.update();

		// Fetch product for this package
		PxPrintProduct	cProduct = cAlbum.getProduct();
		if (cProduct == null)
			throw new Exception("No product found for album");

		// Determine print size from product
		int iWidth = (int) (cProduct.m_fPrintWidth * 100.0f);
		// Layout size is sent in hundredths: 8.5 by 11 becomes LytWid=850 and LytHgt=1100.
		int iHeight = (int) (cProduct.m_fPrintHeight * 100.0f);

		String strPages = "";
		if (bUseAlbumPages)
		{
			// Load pages for album
			Vector vPages = PxAlbumPage.getAlbumPagesByAlbumID(m_cDb, strID);
			strPages = Integer.toString( vPages.size() );
			for (int i = 0; i < vPages.size(); i++)
			{
				PxAlbumPage cPage = (PxAlbumPage) vPages.elementAt(i);
				strPages += "," + cPage.m_strPrintPageId;
			}
		}
		else
		{
			// Load pages for album
			Vector vPages = PxPrintPage.getPrintPagesByRefID(m_cDb, strID);
			// Pgs is the page count followed by the page IDs in order, for example "3,a,b,c".
			strPages = Integer.toString( vPages.size() );
			for (int i = 0; i < vPages.size(); i++)
			{
				PxPrintPage cPage = (PxPrintPage) vPages.elementAt(i);
				strPages += "," + cPage.m_strId;
			}
		}

		String strCurr = getStrParam("Curr");
		if (strCurr == null)
			strCurr = "";
		else
			strCurr = "&Curr=" + strCurr;

		// Determine HTML page to render
		String strHTML = "AlbumEdit";
		if (cProduct.m_strProductCategory.compareTo("CALNDR") == 0)
			strHTML = "CalendarEdit";
		else if (cProduct.m_strProductCategory.compareTo("CARD") == 0)
			strHTML = "CardEdit";

		String strPspName = lookupPageFile("WebServer", "WebServer.psp");
		String strPxImageServerURL = m_strServerBaseUrl + strPspName +
			"?Cmd=XPrint&P=" + strP + "&U=" + strU + "&Pgs=" + strPages + strCurr +
			"&LytWid=" + iWidth + "&LytHgt=" + iHeight + "&RefID=" + strID + "&Product=" +
			Integer.toString(cProduct.getId()) + "&HTML=" + strHTML;

		m_con.redirect(strPxImageServerURL);
	}
	/**
	 * Add print pages to album
	 */
	public void onAddPrintPages() throws Exception
	{
		// Get params
		String	strU = getStrParam("User");
		if (null == strU)
			throw new Exception("User id not specified.");
		String	strP = getStrParam("Partner");
		if (null == strP)
			throw new Exception("Partner code not specified.");
		String		strRefId = getStrParam("RefID");
		if (null == strRefId)
			throw new Exception("Invalid album ID");

		// Go back to show album
		String strPspName = lookupPageFile("Album", "Album.psp");
		String strPxImageServerURL = m_strServerBaseUrl + strPspName + "?Cmd=ShowAlbum&User=" +
			strU + "&Partner=" + strP + "&ID=" + strRefId;

		m_con.redirect(strPxImageServerURL);
	}
	/**
	 * Adds a list of PxPrintPage objects to the specified album.  This adds the page to the
	 * album (either using a PxAlbumPage entry or setting the ref ID to the album ID) and performs
	 * other housekeeping work on the album.
	 * @param cCtx Web context
	 * @param cDB Database connection
	 * @param strP Partner code
	 * @param strU Partner user ID
	 * @param strRefId Album ID to add pages to
	 * @param strPages Spec for adding pages; syntax is <page count>,[<page id> <action>]+
	 *   valid <action>'s: N - new, added at end, D - deleted, U - update page index
	 * To add a set of three new pages to the end of the album:
	 *   3,<id1>,N,<id2>,N,<id3>,N
	 * To remove pages <id1> and <id2>
	 *   2,<id1>,D,<id2>,D
	 * @exceptions
	 *   Throws an exception if a fatal error occurs.  State of client
	 *   album is unknown after an exception is thrown.
	 */
	public static void AddPrintPages(PxWebContext cCtx, java.sql.Connection cDB, String strP, String strU,
		String strRefId, String strPages)
		throws Exception
	{
		// Lookup specified user record
		PxUser cUser = PxUser.getUserByPartnerAndPartnerUserID(cDB, strP, strU);
		if (cUser == null)
			throw new Exception("Unable to access user record");
		String	strUserId = Integer.toString( cUser.getId() );

		// Fetch album
		PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(cDB, strRefId);
		if (null == cAlbum)
			throw new Exception("Unable to locate album record for ID = (" + strRefId + ")");

		// Parse list of pages to add
		String cItemList[] = PxUtility.splitString(strPages, ",");
		int iPageCount;
		int iPgIdx = 0;
		int iOrdIdx = 1;
		// The first field is the number of (page ID, action) pairs that follow. The list must hold
		// at least 1 + 2 × count fields, or the loop throws reading past the end.
		try { iPageCount = Integer.parseInt(cItemList[iPgIdx++]); }
			catch (NumberFormatException cException) { throw new Exception("Invalid page count"); }

		// Loop through the list of pages
		for (int i = 0; i < iPageCount; i++)
		{
			String strPageID = cItemList[iPgIdx++];
			String strAction = cItemList[iPgIdx++];
			// Only N and U take a position; D entries do not consume one. For "3,a,U,b,D,c,N",
			// page a gets RefNum 1 and page c gets 2.
			if (strAction.compareTo("N") == 0)
			{
				// Add the page
				if (bUseAlbumPages)
				{
					// New PxAlbumPage mapping
					PxAlbumPage.newAlbumPage(cDB, strRefId, strPageID, iOrdIdx);
				}

				// Point the print page at the album
				PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID(cDB, strPageID);
				cPrintPage.m_strRefID = strRefId;
				cPrintPage.m_iRefNum = iOrdIdx;
				cPrintPage.update();
				iOrdIdx++;
			}
			else if (strAction.compareTo("D") == 0)
			{
				// Remove the page
				if (bUseAlbumPages)
				{
					PxAlbumPage.deleteAlbumPage(cDB, strRefId, strPageID);
				}
			}
			else if (strAction.compareTo("U") == 0)
			{
				// Update the page (set new sort order)
				if (bUseAlbumPages)
				{
					PxAlbumPage cAlbumPage = PxAlbumPage.getAlbumPage(cDB, strRefId, strPageID);
					cAlbumPage.m_iSortOrder = iOrdIdx;
				}

				// Point the print page at the album
				PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID(cDB, strPageID);
				cPrintPage.m_strRefID = strRefId;
				cPrintPage.m_iRefNum = iOrdIdx;
				cPrintPage.update();
				iOrdIdx++;
			}
		}

		// Mark an incomplete album as complete
		if (cAlbum.m_iStatus == PxAlbum.STATUS_CREATED)
			cAlbum.m_iStatus = PxAlbum.STATUS_SAVED;
		// The album record is saved whatever its status, so a created album becomes saved once
		// pages are added.
		cAlbum.update();
	}
	/**
	 * Preview Album
	 */
	public void onShowAlbum() throws Exception
	{
		// Prevent caching of show album page so that we don't see the previously rendered page
		// after clicking the back button
		m_con.setNoCache();

		// Get user ID
		String	strU = getStrParam("User");
		if (null == strU)
			throw new Exception("User id not specified.");
		String	strP = getStrParam("Partner");
		if (null == strP)
			throw new Exception("Partner code not specified.");

		// Get current user record
		PxUser	cUser = PxUser.getUserByPartnerAndPartnerUserID(m_cDb, strP, strU);
		if (cUser == null)
			throw new Exception("Unable to access user record");
		String	strUserId = Integer.toString( cUser.getId() );

		// Fetch album ID
		String strID = getStrParam("ID");

		// Fetch album record for this album
		PxAlbum	cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strID);
		if (cAlbum == null)
			throw new Exception("Unable to locate album record for ID = (" + strID + ")");
		// Only the owner may preview. The album's user ID is compared with the internal ID of the
		// requesting partner user.
		if (!strUserId.equals(cAlbum.m_strUserID))
			throw new Exception("User ID does not match the user who owns this album");

		// Listen for "Pass=" command
		String strPass = getStrParam("Pass");
		// Any Pass value, even one handled by none of the branches below, overwrites the
		// description with the Desc parameter.
		if (null == strPass)
			strPass = "";
		else
		{
			// If description posted then update album
			cAlbum.m_strDescription = getStrParam("Desc");
		}

		cAlbum.m_dateAccessed = new Timestamp( (new java.util.Date()).getTime() );

		// If rendering options are provided on this command line, then set them here
		String	strRenderOptions = getStrParam("RenderOpt");
		if (null != strRenderOptions)
			cAlbum.m_iRenderOptions = getIntParam("RenderOpt");

		// Mark an incomplete album as complete
		if (cAlbum.m_iStatus == PxAlbum.STATUS_CREATED)
			cAlbum.m_iStatus = PxAlbum.STATUS_SAVED;
		cAlbum.update();

		// Check for is calendar
		boolean bIsCalendar = false;
		boolean bIsPortraitCard = false;
		boolean bIsLandscapeCard = false;
		PxPrintProduct	cProduct = cAlbum.getProduct();
		if (cProduct.m_strProductCategory.compareTo("CALNDR") == 0)
			bIsCalendar = true;
		if (cProduct.m_strProductCategory.compareTo("CARD") == 0)
		{
			// A square card counts as portrait.
			if (cProduct.m_fPrintWidth > cProduct.m_fPrintHeight)
				bIsLandscapeCard = true;
			else
				bIsPortraitCard = true;
		}

		// The status, access time and options set above are committed before any redirect or
		// document return below, so the next request sees them.
		if (!m_cDb.getAutoCommit())
			m_cDb.commit();

		// If pass 1, just process the album directly
		if (strPass.compareTo("1") == 0)
		{
			String strPxImageServerURL = m_strServerBaseUrl + lookupPageFile("Album", "Album.psp") +
				"?Cmd=ProcessAlbum&User=" + strU + "&Partner=" + strP + "&ProductType=" + cProduct.m_strProductCategory +
				"&ID=" + strID;
			m_con.redirect(strPxImageServerURL);
			return;
		}
		// If pass 2, show the product options for the shopping cart
		else if (strPass.compareTo("2") == 0)
		{
			prepareForShoppingCart(strID, strU, strP);
			return;
		}
		else if (strPass.compareTo("3") == 0)
		{
			returnDocument( lookupPageFile("OrderLaterAck", "OrderLaterAck.htm") );
			return;
		}

		// Fetch all children
		Vector vChildren = null;
		if (bUseAlbumPages)
		{
			vChildren = PxAlbumPage.getAlbumPagesByAlbumID(m_cDb, strID);
		}
		else
		{
			vChildren = PxPrintPage.getPrintPagesByRefID(m_cDb, strID);
		}

		// Handle sort processing
		String strPageOrder = getStrParam("PageOrder");
		if (strPageOrder != null && strPageOrder.compareTo("") != 0)
		{
			String astrNewOrder[] = PxUtility.splitString(strPageOrder, ",");
			// PageOrder must name exactly as many IDs as the album has pages. The ID at position i
			// gets sort number i+1, and an ID matching no page is skipped silently, leaving that
			// number unused.
			if (astrNewOrder.length != vChildren.size())
				throw new Exception("Invalid page order specified.  Not enough items");
			for (int i = 0; i < astrNewOrder.length; i++)
			{
				for (int j = 0; j < vChildren.size(); j++)
				{
					PxAlbumPage cAlbumPage = null;
					PxPrintPage	cChild = null;
					if (bUseAlbumPages)
					{
						cAlbumPage = (PxAlbumPage) vChildren.elementAt(j);
						cChild = cAlbumPage.getPrintPage();
					}
					else
					{
						cChild = (PxPrintPage) vChildren.elementAt(j);
					}
					// The first page with a matching ID takes the position and the inner search
					// stops.
					if (cChild.m_strId.compareTo( astrNewOrder[i] ) == 0)
					{
						if (bUseAlbumPages)
						{
							cAlbumPage.m_iSortOrder = i + 1;
							cAlbumPage.update();
						}
						cChild.m_iRefNum = i + 1;
						cChild.update();
						break;
					}
				}
			}

			// The list is reloaded so the output below reflects the new order rather than the one
			// read before sorting.
			if (bUseAlbumPages)
			{
				vChildren = PxAlbumPage.getAlbumPagesByAlbumID(m_cDb, strID);
			}
			else
			{
				vChildren = PxPrintPage.getPrintPagesByRefID(m_cDb, strID);
			}
		}

		String strMode = getStrParam("Mode");
		if (null == strMode)
			strMode = "Single";

		// Get resolution check for this product
		String strResProp = "telvefen.fulfillment." + cAlbum.getProduct().m_strProductCategory + ".minResolution";
		String strRes = m_con.getAppProperty(strResProp);
		boolean bDoRes = false;
		int		iMinRes = -1;
		if (null != strRes)
		{
			bDoRes = true;
			iMinRes = java.lang.Integer.parseInt(strRes);
			m_stringUtil.SetMeta("MinImageResolution", Integer.toString(cAlbum.m_iMinImageResolution));
		}
		else
			m_stringUtil.SetMeta("MinImageResolution", "0");

		// Prepare page rendering information
		String		strPreview = "";
		String		strPage = "0";

		if (strMode.compareTo("Thumbs") == 0)
		{
			// "Show thumbnails" page -- render one page after another
			// Columns of pages to show
			String	strCols = m_con.getAppProperty("telvefen.site.albumPreview.thumb.cols");
			if (null == strCols)
				strCols = "6";
			// Column count and cell size come from application properties, defaulting to 6 columns
			// of 96 by 96 cells. Each cell is drawn 2 pixels larger than its image.
			int		iColCount = Integer.parseInt(strCols);

			// Current column in the row and list of page IDs
			int		iColFill = 0;
			String		strPageList = "";

			// Pre-header the table
			String strTable = strPreview + "<TABLE>\n";

			for (int i = 0; i < vChildren.size(); i++)
			{
				String strTD = "TD";

				PxPrintPage cPrintPage;
				if (bUseAlbumPages)
				{
					PxAlbumPage cAlbumPage = (PxAlbumPage) vChildren.elementAt(i);
					cPrintPage = cAlbumPage.getPrintPage();
				}
				else
				{
					cPrintPage = (PxPrintPage) vChildren.elementAt(i);
				}
				String strURL = cPrintPage.m_strId;

				// Size of each thumbnail cell
				String strCX = m_con.getAppProperty("telvefen.site.albumPreview.thumb.width");
				if (null == strCX)
					strCX = "96";
				int		iCellCX = Integer.parseInt(strCX);
				String strCY = m_con.getAppProperty("telvefen.site.albumPreview.thumb.height");
				if (null == strCY)
					strCY = "96";
				int iCellCY = Integer.parseInt(strCY);

				// Create render image URL for this page
				String strThumbURL = strURL;
				strThumbURL = "ImageServer.psp?Cmd=RenderPrintPage&ID=" + strThumbURL;
				strThumbURL += "&width=" + iCellCX + "&height=" + iCellCY + "&Pad=ffffff";
				// Render option bits: 1 = first page, 2 = inside pages, 4 = last page
				boolean bForce = (
					(i == 0 &&  ((cAlbum.m_iRenderOptions & PxAlbum.RENDER_GRAY_COVER) != 0)) ||
					(i > 0 &&  ((cAlbum.m_iRenderOptions & PxAlbum.RENDER_GRAY_PAGES) != 0) && i != vChildren.size() - 1) ||
					((i == vChildren.size() - 1) && ((cAlbum.m_iRenderOptions & PxAlbum.RENDER_GRAY_LAST_PAGE) != 0))
					);
				// Index 0 counts as the cover and the last index as the last page. With a single
				// page, both the cover flag and the last-page flag apply to it, and the
				// inside-page flag never does.
				if (bForce) strThumbURL += "&fmt=GRAYPEG";
				// The timestamp makes every thumbnail URL unique, so the browser fetches a fresh
				// render.
				strThumbURL += "&ts=" + System.currentTimeMillis();

				// Add link to page number
				if (iColFill == 0)
					strTable += "<TR HEIGHT=" + (iCellCY + 2) + ">\n";
				// The link passes the zero-based page index to SwitchMode. Index 0 is labelled
				// Cover and index i is labelled Page i.
				strTable += "  <" + strTD + " WIDTH=" + (iCellCX + 2) + "><A BORDER=1 HREF=\"javascript:SwitchMode(" + i + ");\"><IMG BORDER=1 src=\"" +
					strThumbURL + "\" ALT=\"" + (i > 0 ? ("Page " +  i) : "Cover") + "\"></A></" + strTD + ">\n";

				// Cycle
				iColFill++;
				// A row closes after iColCount cells; a partial last row is closed after the loop.
				if (iColFill == iColCount)
				{
					strTable += "</TR>\n";
					iColFill = 0;
				}

				// Add print page ID to page list to pass off later
				strPageList += (i == 0 ? "" : ",") + cPrintPage.m_strId;
			}
			// Finish off row
			if (iColFill != 0)
			{
				strTable += "</TR>\n";
				iColFill = 0;
			}
			strTable += "</TABLE>\n";
			strPreview = strTable;

			// The first page becomes the current page, so this mode needs an album with at least
			// one page.
			PxPrintPage cPage;
			if (bUseAlbumPages)
			{
				PxAlbumPage cAlbumPage = (PxAlbumPage) vChildren.elementAt(0);
				cPage = cAlbumPage.getPrintPage();
			}
			else
			{
				cPage = (PxPrintPage) vChildren.elementAt(0);
			}
			m_stringUtil.SetMeta("CurrPage", cPage.m_strId );
			m_stringUtil.SetMeta("PageList", strPageList );
			m_stringUtil.SetMeta("PageRenderURL", "ImageServer.psp?Cmd=RenderPrintPage&ts=" + System.currentTimeMillis() + "&ID=" );
		}
		else
		{
			// Page is a zero-based index into the page list. 0 is the cover, and a value past the
			// end throws.
			int		iPage = getIntParam("Page");
			strPage = Integer.toString(iPage);

			PxPrintPage cPage;
			if (bUseAlbumPages)
			{
				PxAlbumPage cAlbumPage = (PxAlbumPage) vChildren.elementAt(iPage);
				cPage = cAlbumPage.getPrintPage();
			}
			else
			{
				cPage = (PxPrintPage) vChildren.elementAt(iPage);
			}

			// Size the preview according to the print size of the product
			String strFullSize = (int) (cProduct.m_fPrintWidth * 100.0f) + "x" + (int) (cProduct.m_fPrintHeight * 100.0f);
			// The key uses the print size in hundredths. A product 8.5 by 11 looks up
			// telvefen.site.albumPreview.850x1100.width and .height. A missing key falls back to a
			// built-in size for the product kind and orientation.
			String strPrefix = "telvefen.site.albumPreview." + strFullSize;

			String strCX = m_con.getAppProperty(strPrefix + ".width");
			if (null == strCX)
			{
				if (bIsCalendar)
				{
					if (cProduct.m_fPrintWidth > cProduct.m_fPrintHeight)
						strCX = "660";
					else
						strCX = "620";
				}
				else if (bIsLandscapeCard)
					strCX = "525";
				else if (bIsPortraitCard)
					strCX = "375";
				else
					strCX = "400";
			}
			int iCellCX = Integer.parseInt(strCX);

			String strCY = m_con.getAppProperty(strPrefix + ".height");
			if (null == strCY)
			{
				if (bIsCalendar)
				{
					if (cProduct.m_fPrintWidth > cProduct.m_fPrintHeight)
						strCY = "510";
					else
						strCY = "800";
				}
				else if (bIsLandscapeCard)
					strCY = "375";
				else if (bIsPortraitCard)
					strCY = "525";
				else
					strCY = "320";
			}
			// For a portrait calendar cover the height is halved below, so the default 800 becomes
			// 400.
			int iCellCY = Integer.parseInt(strCY);

			// Halve the height for the cover of a portrait calendar
			if (bIsCalendar && iPage == 0 && cProduct.m_fPrintWidth < cProduct.m_fPrintHeight)
				iCellCY /= 2;

			// Assign values to override HTML parameters
			m_stringUtil.SetMeta("PreviewWidth", Integer.toString(iCellCX) );
			m_stringUtil.SetMeta("PreviewHeight", Integer.toString(iCellCY) );

			// Create render image URL for this page
			String strThumbURL = cPage.m_strId;
			strThumbURL = "ImageServer.psp?Cmd=RenderPrintPage&ID=" + strThumbURL;
			strThumbURL += "&width=" + iCellCX + "&height=" + iCellCY;
			// Render option bits: 1 = first page, 2 = inside pages, 4 = last page
			boolean bForce = (
				(iPage == 0 &&  ((cAlbum.m_iRenderOptions & PxAlbum.RENDER_GRAY_COVER) != 0)) ||
				(iPage > 0 &&  ((cAlbum.m_iRenderOptions & PxAlbum.RENDER_GRAY_PAGES) != 0) && iPage != vChildren.size() - 1) ||
				((iPage == vChildren.size() - 1) && ((cAlbum.m_iRenderOptions & PxAlbum.RENDER_GRAY_LAST_PAGE) != 0))
				);
			if (bForce) strThumbURL += "&fmt=GRAYPEG";

			// If a minimum resolution is specified, then highlight all images with resolution below the min
			if (bDoRes)
				strThumbURL += "&MinRes=" + strRes;

			strThumbURL += "&Pad=ffffff";
			strThumbURL += "&ts=" + System.currentTimeMillis();
			m_stringUtil.SetMeta("AlbumPageRenderURL", strThumbURL );

			// Set page label
			if (bIsCalendar)
				m_stringUtil.SetMeta("AlbumPageNumber", "" );
			else if (bIsLandscapeCard || bIsPortraitCard)
			{
				// Cards label index 0 Outside and every other index Inside; calendars get no
				// label.
				if (iPage == 0)
					m_stringUtil.SetMeta("AlbumPageNumber", "Outside" );
				else
					m_stringUtil.SetMeta("AlbumPageNumber", "Inside" );
			}
			else
			{
				m_stringUtil.SetMeta("AlbumPageNumber", ( iPage > 0 ? ("Page " +  iPage) : "Cover"));
			}

			// Get template HTML for rendering function
			String strFile = m_cMapper.mapPath("", lookupPageFile("AlbumPagePreviewTemplate", "AlbumPagePreviewTemplate.htm"));
			String strTempl = PxUtility.readWholeFile(strFile);

			// Expand the page preview
			strPreview = m_stringUtil.ExpandString(strTempl);

			m_stringUtil.SetMeta("CurrPage", cPage.m_strId );
		}

		// Get HTML template page
		String strPreviewHTML = getStrParam("HTML");
		if (null == strPreviewHTML)
		{
			strPreviewHTML = "AlbumPreview";
			if (bIsCalendar)
				strPreviewHTML = "CalendarPreview";
			else if (bIsLandscapeCard || bIsPortraitCard)
				strPreviewHTML = "CardPreview";
		}
		// Replace HTML if we reorder pages
		String strHTML = strPreviewHTML;
		// Only the default album preview has a reorder variant. Other templates keep their own
		// page in thumbnail mode.
		if (strHTML.compareTo("AlbumPreview") == 0 && strMode.compareTo("Thumbs") == 0)
			strHTML = "AlbumPreviewReorder";
		m_stringUtil.SetMeta("PreviewTable", strPreview );

		// Set page rendering data
		m_stringUtil.SetMeta("AlbumID", strID );
		m_stringUtil.SetMeta("User", strU );
		m_stringUtil.SetMeta("Partner", strP );
		m_stringUtil.SetMeta("ProductType", cProduct.m_strProductCategory );
		m_stringUtil.SetMeta("Description", cAlbum.m_strDescription );
		m_stringUtil.SetMeta("NumPages", Integer.toString(vChildren.size()) );
		m_stringUtil.SetMeta("PageNum", strPage );
		m_stringUtil.SetMeta("Mode", strMode );
		m_stringUtil.SetMeta("RenderOptions", Integer.toString(cAlbum.m_iRenderOptions) );
		m_stringUtil.SetMeta("PreviewHTML", strPreviewHTML );

		returnDocument( lookupPageFile(strHTML, strHTML + ".htm") );
	}
	/**
	 * Copy Album
	 */
	public void onCopyAlbum() throws Exception
	{
		String strID = getStrParam("ID");
		int		iStatus = -1;
		String	strStatus = getStrParam("Status");
		if (null != strStatus)
			iStatus = Integer.parseInt(strStatus);

		String strNewID = m_cDirect.CopyAlbum(strID, iStatus);

		// Fetch new album
		PxAlbum cNewAlb = PxAlbum.getAlbumByAlbumID(m_cDb, strNewID);

		// The reply is "CopyAlbum=0" followed by the new album's ID on the next line. When Status
		// is omitted, -1 is passed to CopyAlbum.
		m_con.printString("CopyAlbum=0\n" + cNewAlb.getId());
	}
	/**
	 * Finalize an album to prepare it for ordering
	 */
	private void prepareForShoppingCart(String strAlbumID, String strU, String strP)
		throws Exception
	{
		// Get album record
		PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumID);
		if (cAlbum == null)
			throw new Exception("Unable to access album record");

		// Get album status
		PxAlbumStatus cAlbumStatus = m_cDirect.getAlbumStatus(cAlbum.getId(), m_strServerBaseUrl, false, null, null);

		// Fill in the properties for this item
		Properties cProps = new Properties();
		cProps.setProperty("Quantity", "1");
		cProps.setProperty("ItemName", cAlbum.getProduct().m_strProductCategory);
		cProps.setProperty("ProductID", Integer.toString(cAlbum.m_iProductID));
		cProps.setProperty("MinResolution", Integer.toString(cAlbum.m_iMinImageResolution));
		cProps.setProperty("NumPages", Integer.toString(cAlbumStatus.m_iPageCount));

		// Get the product code
		PxPrintProduct	cProduct = cAlbum.getProduct();
		cProps.setProperty("ProductCode", cProduct.m_strProductCode);
		if (cProduct.m_strProductCategory.equals("CALNDR"))
		{
			// We don't have any extra properties for calendars.
		}
		else if (cProduct.m_strProductCategory.equals("CARD"))
		{
			// Extra properties for card
			cProps.setProperty("Package", Integer.toString(cAlbum.m_iSlipCase));
		}
		else
		{
			// Extra properties for albums
			cProps.setProperty("CoverType", cAlbum.m_strCoverType);
			cProps.setProperty("CoverColor", cAlbum.m_strCoverColor);
			cProps.setProperty("Lamination", Integer.toString(cAlbum.m_iLamination));
			cProps.setProperty("SlipCase", Integer.toString(cAlbum.m_iSlipCase));
			cProps.setProperty("PrintOptions", Integer.toString(cAlbum.m_iPrintOptions));
		}

		modifyAlbumOptions(cProps, cAlbum.getId(), null, strU, strP, null);
	}

	private class AlbumCopyInfo
	{
		public PxAlbum	theAlbum;
		public int		iNumPages;
	}
	/**
	 * Handler for options panel
	 */
	public void onPriceAlbumOptions() throws Exception
	{
		String		strID = getStrParam("ID");
		if (null == strID)
			throw new Exception("Required ID parameter is missing");

		// Default to 1 quantity
		Properties cProps = new Properties();
		cProps.setProperty("Quantity", "1");

		// Get album record
		PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strID);
		if (cAlbum == null)
			throw new Exception("Unable to locate album record for ID = (" + strID + ")");

		// Fetch user
		PxUser			cUser = PxUser.getUserByUserId(m_cDb, Integer.parseInt(cAlbum.m_strUserID));
		if (cUser == null)
			throw new Exception("Unable to access user record");
		// Ownership is checked by partner user ID only. The partner code is then taken from the
		// stored user, not from the request.
		String strU = cUser.m_strPartnerUserID;

		// Just verify that the user is the owner
		if (!strU.equals( getStrParam("User") ))
			throw new Exception("User ID does not match the user who owns this album");

		String strP = cUser.m_strPartnerCode;

		PxAlbumStatus cAlbumStatus = m_cDirect.getAlbumStatus(cAlbum.getId(), m_strServerBaseUrl, false, null, null);
		cProps.setProperty("NumPages", Integer.toString(cAlbumStatus.m_iPageCount));
		cProps.setProperty("ItemName", cAlbum.getProduct().m_strProductCategory);
		cProps.setProperty("ProductID", Integer.toString(cAlbum.m_iProductID));
		cProps.setProperty("PrintOptions", Integer.toString(cAlbum.m_iPrintOptions));
		cProps.setProperty("MinResolution", Integer.toString(cAlbum.m_iMinImageResolution));

		// Get the product code
		PxPrintProduct	cProduct = cAlbum.getProduct();
		cProps.setProperty("ProductCode", cProduct.m_strProductCode);
		if (cProduct.m_strProductCategory.equals("CALNDR"))
		{
			// For calendars we get the new product ID from the parameters
			cAlbum.m_iProductID = getIntParam("CalendarProduct");
			// The new calendar product is saved to the album at once, before the options page is
			// shown.
			cAlbum.update();
			PxPrintProduct cNewProduct = PxPrintProduct.getPrintProductByPrintProductID(m_cDb, cAlbum.m_iProductID);
			cProps.setProperty("ProductID", Integer.toString(cAlbum.m_iProductID));
			cProps.setProperty("ProductCode", cNewProduct.m_strProductCode);
		}
		else if (cProduct.m_strProductCategory.equals("CARD"))
		{
			// For cards we set the new package
			cProps.setProperty("Package", getStrParam("Package"));

		}
		else
		{
			// Extra properties for albums
			cProps.setProperty("CoverType", getStrParam("CoverType"));
			cProps.setProperty("CoverColor", getStrParam("CoverColor"));
			cProps.setProperty("Lamination", getStrParam("Lamination"));
			cProps.setProperty("SlipCase", getStrParam("SlipCase"));
			cProps.setProperty("PrintOptions", Integer.toString(cAlbum.m_iPrintOptions));
		}

		modifyAlbumOptions(cProps, strID, getStrParam("RefID"), strU, strP, getStrParam("Promo"));
	}
	/**
	 * Handler for options panel
	 */
	public void onModifyAlbumOptions() throws Exception
	{
		String		strID = getStrParam("ID");
		if (null == strID)
			throw new Exception("Required ID parameter is missing");

		// Get album record
		PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strID);
		if (cAlbum == null)
			throw new Exception("Unable to locate album record for ID = (" + strID + ")");
		PxAlbumStatus cAlbumStatus = m_cDirect.getAlbumStatus(cAlbum.getId(), m_strServerBaseUrl, false, null, null);

		// Fill in the properties
		Properties cProps = new Properties();
		cProps.setProperty("Quantity", "1");
		cProps.setProperty("ItemName", cAlbum.getProduct().m_strProductCategory);
		cProps.setProperty("ProductID", Integer.toString(cAlbum.m_iProductID));
		cProps.setProperty("MinResolution", Integer.toString(cAlbum.m_iMinImageResolution));
		cProps.setProperty("NumPages", Integer.toString(cAlbumStatus.m_iPageCount));

		// Get the product code
		PxPrintProduct	cProduct = cAlbum.getProduct();
		cProps.setProperty("ProductCode", cProduct.m_strProductCode);
		if (cProduct.m_strProductCategory.equals("CALNDR"))
		{
			cProps.setProperty("ProductID", Integer.toString(cProduct.getId()));
		}
		else if (cAlbum.getProduct().m_strProductCategory.equals("CARD"))
		{
			cProps.setProperty("Package", Integer.toString(cAlbumStatus.m_iPackage));
		}
		else
		{
			// Extra properties for albums
			cProps.setProperty("CoverType", cAlbumStatus.m_strCoverType);
			cProps.setProperty("CoverColor", cAlbumStatus.m_strCoverColor);
			cProps.setProperty("Lamination", cAlbumStatus.m_strLamination);
			cProps.setProperty("SlipCase", cAlbumStatus.m_strSlipCase);
			cProps.setProperty("PrintOptions", Integer.toString(cAlbum.m_iPrintOptions));
		}

		// Fetch user
		PxUser			cUser = PxUser.getUserByUserId(m_cDb, Integer.parseInt(cAlbum.m_strUserID));
		if (cUser == null)
			throw new Exception("Unable to access user record");
		String strU = cUser.m_strPartnerUserID;

		// Just verify that the user is the owner
		if (!strU.equals( getStrParam("User") ))
			throw new Exception("User ID does not match the user who owns this album");

		String strP = cUser.m_strPartnerCode;

		modifyAlbumOptions(cProps, strID, getStrParam("RefID"), strU, strP, getStrParam("Promo"));
	}
	/**
	 * Called on options panel to display album options for user
	 */
	public void modifyAlbumOptions(Properties cProps, String strID, String strRefID, String strU, String strP,
		String strPromotionCode)
		throws Exception
	{
		if (null == strRefID)
			strRefID = "";

		// Get album record
		PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strID);
		if (cAlbum == null)
			throw new Exception("Unable to locate album record for ID = (" + strID + ")");

		m_stringUtil.SetMeta("AlbumID", strID);
		m_stringUtil.SetMeta("RefID", strRefID);
		m_stringUtil.SetMeta("User", strU);
		m_stringUtil.SetMeta("Partner", strP);
		m_stringUtil.SetMeta("ProductID", cProps.getProperty("ProductID") );

		// Assemble product options table
		String			strProductCat;
		strProductCat = cAlbum.getProduct().m_strProductCategory;
		if (0 == strProductCat.compareToIgnoreCase("ALBUM"))
		{
			m_stringUtil.SetMeta("CoverType", cProps.getProperty("CoverType") );
			m_stringUtil.SetMeta("CoverColor", cProps.getProperty("CoverColor"));
			m_stringUtil.SetMeta("Lamination", cProps.getProperty("Lamination") );
			m_stringUtil.SetMeta("SlipCase", cProps.getProperty("SlipCase") );
			m_stringUtil.SetMeta("NumAlbumPages", cProps.getProperty("NumPages"));
		}
		else if (0 == strProductCat.compareToIgnoreCase("CALNDR"))
		{
			m_stringUtil.SetMeta("CalendarProduct", Integer.toString(cAlbum.m_iProductID) );
		}
		else if (0 == strProductCat.compareToIgnoreCase("CARD"))
		{
			m_stringUtil.SetMeta("Package", cProps.getProperty("Package") );
		}
		m_stringUtil.SetMeta("MinResolution", cProps.getProperty("MinResolution") );

		// Get order calculator
		String strRouterClass = m_con.getAppProperty("telvefen.commerce.CalculatorClass");
		if (null == strRouterClass)
			strRouterClass = "com.telvefen.commerce.PxDefaultCalculator";
		PxOrderCalculator cCalc = PxOrderCalculator.createCalculator(m_cDb, strRouterClass, strP, strPromotionCode, strU);

		// Determine the price of one item and of each additional item
		String strQuantity = cProps.getProperty("Quantity");
		// cProps must already hold a Quantity, since the value is put back below and Properties
		// does not accept null.
		cProps.setProperty("Quantity", "1");
		int iBasePrice = cCalc.calculateItemPrice(cProps);
		cProps.setProperty("Quantity", "2");
		// The extra-item price is the price for quantity 2 minus the price for quantity 1, so it
		// includes any quantity discount. Example: 2999 for one and 5498 for two give 2499. The
		// caller's quantity is restored afterwards because cProps belongs to the caller.
		int iExtraPrice = cCalc.calculateItemPrice(cProps) - iBasePrice;
		cProps.setProperty("Quantity", strQuantity);
		String strItemPrice = PxOrderCalculator.PriceToString(iBasePrice);
		String strExtraItemPrice = PxOrderCalculator.PriceToString(iExtraPrice);

		m_stringUtil.SetMeta("ItemPrice", strItemPrice );
		m_stringUtil.SetMeta("ExtraItemPrice", strExtraItemPrice );

		// If this is an album, then get the pricing information for configuration
		if (strProductCat.compareToIgnoreCase("ALBUM") == 0)
		{
			Properties	cOptPrices = cCalc.getOptionPricing("ALBUM", cAlbum.m_iProductID);
			String	strPropVal;
			String	strOptionPrices = "";		// prop, price pair

			String strPricingTable = cOptPrices.getProperty("BasePrice");
			if (null != strPricingTable)
				m_stringUtil.SetMeta("BasePrice", strPricingTable);
			strPricingTable = cOptPrices.getProperty("BasePages");
			if (null != strPricingTable)
				m_stringUtil.SetMeta("BasePages", strPricingTable);
			strPricingTable = cOptPrices.getProperty("AdditionalPagePrice");
			if (null != strPricingTable)
				m_stringUtil.SetMeta("AdditionalPagePrice", strPricingTable);
			strPricingTable = cOptPrices.getProperty("ExtraBookDiscount");
			if (null != strPricingTable)
				m_stringUtil.SetMeta("ExtraBookDiscount", strPricingTable);

			// Set lamination
			strPropVal = cOptPrices.getProperty("LaminationPrice");
			if (null != strPropVal)
			{
				m_stringUtil.SetMeta("LaminationPrice", strPropVal);
				// OptionPrices is a flat comma list of name,price pairs, for example
				// "LaminationPrice,500,SlipCasePrice,800". The length check keeps a leading comma
				// off.
				if (strOptionPrices.length() != 0) strOptionPrices += ",";
				strOptionPrices += "LaminationPrice," + strPropVal;
			}

			// Set slip case price
			strPropVal = cOptPrices.getProperty("SlipCasePrice");
			if (null != strPropVal)
			{
				m_stringUtil.SetMeta("SlipCasePrice", strPropVal);
				if (strOptionPrices.length() != 0) strOptionPrices += ",";
				strOptionPrices += "SlipCasePrice," + strPropVal;
			}

			// Set leather price
			strPropVal = cOptPrices.getProperty("LeatherPrice");
			if (null != strPropVal)
			{
				m_stringUtil.SetMeta("LeatherPrice", strPropVal);
				if (strOptionPrices.length() != 0) strOptionPrices += ",";
				strOptionPrices += "LeatherPrice," + strPropVal;
			}

			// Set soft-bound price
			strPropVal = cOptPrices.getProperty("SoftBoundPrice");
			if (null != strPropVal)
			{
				m_stringUtil.SetMeta("SoftBoundPrice", strPropVal);
				if (strOptionPrices.length() != 0) strOptionPrices += ",";
				strOptionPrices += "SoftBoundPrice," + strPropVal;
			}

			strPricingTable = cOptPrices.getProperty("PricingTable");
			if (null != strPricingTable)
				m_stringUtil.SetMeta("PricingTable", strPricingTable);

			m_stringUtil.SetMeta("PromotionCode", strPromotionCode);

			// Price pairs for optional items
			m_stringUtil.SetMeta("OptionPrices", strOptionPrices);
		}
		else if (0 == strProductCat.compareToIgnoreCase("CALNDR"))
		{
			Properties	cOptPrices = cCalc.getOptionPricing("CALNDR", cAlbum.m_iProductID);
			String	strPropVal = cOptPrices.getProperty("MiniCalPrice");
			m_stringUtil.SetMeta("MiniCalendarPrice", strPropVal);

			m_stringUtil.SetMeta("CalendarProduct", Integer.toString(cAlbum.m_iProductID));
		}
		else if (0 == strProductCat.compareToIgnoreCase("CARD"))
		{
			Properties	cOptPrices = cCalc.getOptionPricing("CARD", cAlbum.m_iProductID);
			m_stringUtil.SetMeta("PricingTable", cOptPrices.getProperty("PricingTable"));
		}

		// Return options buttons
		String		strOptionsCtrl;
		// Without a RefID the add-to-cart buttons are used; with one, the modify buttons are used.
		// AckMinRes is YES only on the add-to-cart path.
		if (strRefID.equals(""))
		{
			strOptionsCtrl = lookupPageFile("AlbumOptionsAddToCart", "AlbumOptionsAddToCart.htm");
			m_stringUtil.SetMeta("AckMinRes", "YES");
		}
		else
		{
			strOptionsCtrl = lookupPageFile("AlbumOptionsModify", "AlbumOptionsModify.htm");
			m_stringUtil.SetMeta("AckMinRes", "NO");
		}
		String		strOptionsHTML = PxUtility.readWholeFile(m_cMapper.mapPath("", strOptionsCtrl));
		strOptionsHTML = m_stringUtil.ExpandString(strOptionsHTML);
		m_stringUtil.SetMeta("OptionsActionButtons", strOptionsHTML);

		String		strOptionsPage;
		// An unknown category falls back to the album options page, although none of the
		// category-specific metas above are set for it.
		if (0 == strProductCat.compareToIgnoreCase("ALBUM"))
			strOptionsPage = "AlbumProductOptions";
		else if (0 == strProductCat.compareToIgnoreCase("CALNDR"))
			strOptionsPage = "CalendarProductOptions";
		else if (0 == strProductCat.compareToIgnoreCase("CARD"))
			strOptionsPage = "CardProductOptions";
		else
			strOptionsPage = "AlbumProductOptions";
		returnDocument( lookupPageFile(strOptionsPage, strOptionsPage + ".htm") );
	}
	/**
	 * Store the chosen options and redirect to the partner's order URL
	 */
	public void onUpdateAlbumOptions() throws Exception
	{
		// Get current album
		PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, getStrParam("ID"));
		if (null == cAlbum)
			throw new Exception("Invalid (or missing) album ID");

		// Fill in product-specific options
		String		strProductCat;
		strProductCat = cAlbum.getProduct().m_strProductCategory;
		if (0 == strProductCat.compareToIgnoreCase("ALBUM"))
		{
			// Set user-specified options
			String	strCoverType = getStrParam("CoverType");
			if (null != strCoverType)
			{
				cAlbum.m_strCoverType = strCoverType;
				cAlbum.m_strCoverColor = getStrParam("CoverColor");
			}
			// For albums, Lamination and SlipCase are always overwritten. The cover type and color
			// change only when a CoverType is sent.
			cAlbum.m_iLamination = getIntParam("Lamination");
			cAlbum.m_iSlipCase = getIntParam("SlipCase");
		}
		else if (0 == strProductCat.compareToIgnoreCase("CALNDR"))
		{
			// Set new product ID
			cAlbum.m_iProductID = getIntParam("CalendarProduct");
		}
		else if (0 == strProductCat.compareToIgnoreCase("CARD"))
		{
			// The card package is kept in the slip case field
			cAlbum.m_iSlipCase = getIntParam("Package");
		}
		cAlbum.update();

		// If the album is not yet in the ready-to-order state (3), then create a copy of the album
		// in that state
		if (cAlbum.m_iStatus != PxAlbum.STATUS_IN_CART)
		{
			// Create copy of album
			String strNewID = m_cDirect.CopyAlbum(cAlbum.getId(), PxAlbum.STATUS_IN_CART);
			// From here on cAlbum is the in-cart copy; the original keeps its status, and the
			// order URL below carries the copy's ID. The card package is set again on the copy,
			// but the album options set above are not reapplied.
			cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strNewID);

			// Reset packaging for cards
			if (0 == strProductCat.compareToIgnoreCase("CARD"))
				cAlbum.m_iSlipCase = getIntParam("Package");
		}

		// Update album
		cAlbum.m_dateAccessed = new Timestamp( (new java.util.Date()).getTime() );
		cAlbum.m_iStatus = PxAlbum.STATUS_IN_CART;
		cAlbum.update();

		// Get order URL from partner
		String	strP =	getStrParam("Partner");
		if (null == strP)
			throw new Exception("Missing Partner parameter in onUpdateAlbumOptions");
		PxPartner	cPartner = PxPartner.getPartnerByPartnerCode(m_cDb, strP);
		if (null == cPartner)
			throw new Exception("Unable to locate partner ('" + strP + "') for this request");

		// Redirect to the partner's order page
		String strURL = cPartner.getProperty("AlbumOrderURL");
		String strRef = getStrParam("RefID");
		m_stringUtil.SetMeta("AlbumID", cAlbum.getId());
		// AlbumOrderURL is a template expanded with AlbumID set to the in-cart album's ID, and
		// RefID is appended when given. The partner must define this property.
		strURL = m_stringUtil.ExpandString(strURL);
		if (strRef == null) strRef = "";
		else strRef = "&RefID=" + strRef;
		strURL += strRef;
		m_con.redirect(strURL);
	}
	/**
	 * Fixup album records
	 */
	public void onFixupAlbumRecords() throws Exception
	{
		// Get all album records
		PreparedStatement stmt = m_cDb.prepareStatement("select * from PxAlbum");
		try {
			ResultSet rs = stmt.executeQuery();
			try {
				while (rs.next())
				{
					// Get album object
					PxAlbum cAlbum = new PxAlbum(m_cDb, rs);
					String strOldUserID = cAlbum.m_strUserID;
					// Each album's stored user ID is treated as a partner user ID under partner
					// code BPIX. Albums whose value maps to such a user get that user's internal
					// ID; the rest are left as they are.
					PxUser cUser = PxUser.getUserByPartnerAndPartnerUserID(m_cDb, "BPIX", strOldUserID);
					if (null != cUser)
					{
						m_con.printString("Changing " + cAlbum.getId() + " - from " +
							strOldUserID + " to " + cUser.getId() + "<BR>\n");
						cAlbum.m_strUserID = Integer.toString( cUser.getId() );
						cAlbum.update();
					}
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
	}
	/**
	 * Static function to return album status
	 */
	static public PxAlbumStatus getAlbumStatus(PxAlbum cAlbum, Connection cDB, PxWebContext ctx, String strServerBaseUrl, boolean bUpdate,
		String strXMLPricingInfo)
		throws Exception
	{
		// Any Throwable from PxDirect.Create, errors included, becomes an Exception that keeps
		// only its message. A new PxDirect is created on each call.
		Object		cDirect = null;
		// Create PxDirect instance
		try
			{ cDirect = PxDirect.Create(ctx.getContext(), cDB,
				(String) ctx.getAppPropertyObject("telvefen.site.logLevel")); }
		catch (Throwable t)
			{ throw new Exception("Unable to create PxDirect instance: " + t.getMessage()); }

		return( ((PxDirect) cDirect).getAlbumStatus(cAlbum.getId(), strServerBaseUrl, bUpdate, strXMLPricingInfo, ctx.getLogger()) );
	}
	/**
	 * Method: GetAlbumStatus
	 * @param Parameters:
	 *		albumID - Album ID (required)
	 * @return XML representing PxAlbumStatus
	 */
	public void onGetAlbumStatus() throws Exception
	{
		String		strID = getStrParam("AlbumID");
		// AlbumID takes precedence, and ID is the fallback.
		if (null == strID)
			strID = getStrParam("ID");
		PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strID);
		if (null == cAlbum)
			throw new Exception("Invalid (or missing) album ID");

		// Resolution warnings are refreshed before the status is read, so the status reflects
		// them.
		m_cDirect.doResolutionCheck(strID);

		String		strUpdate = getStrParam("Update");
		boolean		bUpdate = false;
		if (null != strUpdate && strUpdate.compareTo("1") == 0)
			bUpdate = true;

		// Read some query params and generate pricing info XML
		String		strPrInfo =
			"<?xml version=\"1.0\"?>\n" +
			"<!DOCTYPE PxCalendar>\n" +
			"<PxPricingInfo>\n";
		String		strQuantity = getStrParam("Quantity");
		// Only parameters that are present are added to the pricing XML, each one escaped.
		if (null != strQuantity)
			strPrInfo += "<Quantity>" + PxUtility.XMLEscape(strQuantity) + "</Quantity>\n";
		String		strState = getStrParam("State");
		if (null != strState)
			strPrInfo += "<State>" + PxUtility.XMLEscape(strState) + "</State>\n";
		String		strZip = getStrParam("Zip");
		if (null != strZip)
			strPrInfo += "<Zip>" + PxUtility.XMLEscape(strZip) + "</Zip>\n";
		String		strCountry = getStrParam("Country");
		if (null != strCountry)
			strPrInfo += "<Country>" + PxUtility.XMLEscape(strCountry) + "</Country>\n";

		strPrInfo += "</PxPricingInfo>";

		PxAlbumStatus	cAlbumStatus = m_cDirect.getAlbumStatus(cAlbum.getId(), m_strServerBaseUrl, bUpdate, strPrInfo, null);
		m_con.setContentType("text/xml");
		m_con.printString(cAlbumStatus.toXML());
	}
	/**
	 * Method: GetOrderStatus
	 * @param Parameters:
	 *		TelvefenID - order identifier
	 *		PartnerOrderID - partner's order identifier
	 *		PartnerItemID - partner's item identifier
	 *		Update - anything other than "1" disables the update
	 * @return XML representing the order status
	 */
	public void onGetOrderStatus() throws Exception
	{
		String strTelvefenID = getStrParam("TelvefenID");
		String strPartnerOrderID = getStrParam("PartnerOrderID");
		String strPartnerItemID = getStrParam("PartnerItemID");
		String strUpdate = getStrParam("Update");

		boolean		bUpdate = true;
		// Update defaults to on. Only a value other than "1" turns it off, so a missing parameter
		// updates.
		if (null != strUpdate && strUpdate.compareTo("1") != 0)
			bUpdate = false;

		// Search partner item
		String strStatusXML = m_cDirect.GetOrderStatus(strTelvefenID, strPartnerOrderID, strPartnerItemID, bUpdate);
		m_con.setContentType("text/xml");
		m_con.printString(strStatusXML);
	}
	/**
	 * Method: SetOrderStatus
	 * @param Parameters:
	 *		OrderID - our order identifier
	 *		ItemID - our item identifier
	 *		Stat - status being reported
	 *		Res - Resolution of this state
	 */
	public void onSetOrderStatus() throws Exception
	{
		// Get and validate user query params
		String		strOrderID = getStrParam("OrderID");
		String		strItemID = getStrParam("ItemID");
		String		strStat = getStrParam("Stat");
		String		strRes = getStrParam("Res");

		// Stat and Res must both be present and each be one of the listed values.
		if (!strStat.equals("OrderEntry") && !strStat.equals("Printing") && !strStat.equals("Shipping"))
			throw new Exception("Invalid Stat: " + strStat);
		if (!strRes.equals("PASS") && !strRes.equals("FAIL") && !strRes.equals("READY"))
			throw new Exception("Invalid Res: " + strRes);

		// Get album ID
		PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strItemID);
		if (cAlbum == null)
			throw new Exception("Invalid ItemID: " + strItemID);

		// Found our book, lets see...
		PxOrderItem cOrderItem = PxOrderItem.getItemByID(m_cDb, cAlbum.m_strOrderItemID);
		if (cOrderItem == null)
			throw new Exception("Cannot find order item: " + strItemID);

		// Make sure that this order item has been fulfilled and the OrderID matches
		if (cOrderItem.m_strFulfillerOrderId == null)
			throw new Exception("Invalid order item: " + strItemID);
		// The item must carry a fulfiller order ID, and OrderID must match it.
		if (!strOrderID.equals( cOrderItem.m_strFulfillerOrderId ))
			throw new Exception("Invalid OrderID: " + strOrderID);

		// Update the status for this order (10 = ordered, 40 = printing, 60 = shipped, -10 = failed)
		if (cOrderItem.m_iStatus >= 10 && strStat.equals("Printing") && strRes.equals("PASS"))
		{
			// Printing and Shipping reports move only an item already at 10 or above, so a failed
			// item (-10) stays failed. A later Printing report can move an item from 60 back to
			// 40. OrderEntry and READY change nothing.
			cOrderItem.m_iStatus = 40;
			cOrderItem.update();
		}
		else if (cOrderItem.m_iStatus >= 10 && strStat.equals("Shipping") && strRes.equals("PASS"))
		{
			cOrderItem.m_iStatus = 60;
			cOrderItem.update();
		}
		else if (strRes.equals("FAIL"))
		{
			// FAIL sets -10 from any status, whichever stage is reported.
			cOrderItem.m_iStatus = -10;
			cOrderItem.update();
		}
	}
	/**
	 * Delete album
	 */
	static public void deleteAlbum(java.sql.Connection cDB, PxAlbum cAlbum)
		throws Exception
	{
		// Pages are removed one at a time before the album record. With album pages, each mapping
		// goes before the print page it points to.
		if (bUseAlbumPages)
		{
			// Get all pages in the album
			Vector vPages = PxAlbumPage.getAlbumPagesByAlbumID(cDB, cAlbum.getId());
			for (int i = 0; i < vPages.size(); i++)
			{
				// Delete the page (one at a time)
				PxAlbumPage cAlbumPage = (PxAlbumPage) vPages.elementAt(i);
				PxPrintPage cPrintPage = cAlbumPage.getPrintPage();
				cAlbumPage.delete();

				// Delete the print page
				cPrintPage.delete();
			}
		}
		else
		{
			// Get all pages in the album
			Vector vPages = PxPrintPage.getPrintPagesByRefID(cDB, cAlbum.getId());
			for (int i = 0; i < vPages.size(); i++)
			{
				// Delete the page (one at a time)
				PxPrintPage cPrintPage = (PxPrintPage) vPages.elementAt(i);
				cPrintPage.delete();
			}
		}

		// Get rid of the album record
		cAlbum.delete();
	}
	/**
	 * Delete an album
	 */
	public void onDeleteAlbum() throws Exception
	{
		String		strID = getStrParam("AlbumID");
		if (null == strID)
			throw new Exception("AlbumID parameter is required");

		m_cDirect.DeleteAlbum(strID);
		m_con.printString("0");
	}
	/**
	 * Remove an album from the shopping cart (deletes the album)
	 */
	public void onRemoveCartAlbum() throws Exception
	{
		String		strID = getStrParam("AlbumID");
		if (null == strID)
			throw new Exception("AlbumID parameter is required");

		m_cDirect.DeleteAlbum(strID);
		m_con.printString("0");
	}
	/**
	 * Order an album from its XML description
	 */
	public void onDoAlbumFulfillment()
		throws Exception
	{
		try
		{
			String strUserData = getStrParam("XML");
			if (strUserData == null)
				throw new Exception("DoAlbumFulfillment=-1\nNo XML in query");

			String strXML = m_cDirect.DoAlbumFulfillment(strUserData);

			m_con.printString("DoAlbumFulfillment=0\n" + "Successfully ordered\n" + strXML);
		} catch (Exception e) {
			// The reply always starts with a DoAlbumFulfillment= code. Messages already carrying
			// one, such as the -1 above, pass through; others get -6. Failures while reporting are
			// swallowed, so the handler does not throw.
			try {
				String strTemp = e.getMessage();
				if (strTemp.indexOf("DoAlbumFulfillment=") == -1)
					strTemp = "DoAlbumFulfillment=-6\nInternal error\n" + strTemp;
				m_con.printString(strTemp);
				System.out.println(strTemp);
				e.printStackTrace();
			} catch (Exception e2) {}
		}
	}
	/*
	 * Handle page-by-page updates
	 */
	protected void UpdatePrintPage(String strRefID, String strPageID, String strAction, int iPgIdx)
		throws Exception, SQLException
	{
		// N inserts the page after the first iPgIdx+1 pages and renumbers the whole album from 1.
		// D renumbers the remaining pages. U does nothing here.
		if (strAction.compareTo("N") == 0)
		{
			PxAlbumPage cAlbumPage = null;
			if (bUseAlbumPages)
			{
				// Add the page (insert) to specified location in list
				cAlbumPage = PxAlbumPage.newAlbumPage(m_cDb, strRefID, strPageID, iPgIdx + 1);
			}

			PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPageID);

			// Get all album pages
			Vector vAlbumPages = null;
			if (bUseAlbumPages)
				vAlbumPages = PxAlbumPage.getAlbumPagesByAlbumID(m_cDb, strRefID);
			else
				vAlbumPages = PxPrintPage.getPrintPagesByRefID(m_cDb, strRefID);

			int	iCurrSort = 1;
			// Pages up to and including index iPgIdx keep their leading positions. Without album
			// pages, with A,B,C and iPgIdx 1, this gives A=1 and B=2, then the new page 3 and C 4.
			for (int j = 0; j <= iPgIdx && j < vAlbumPages.size(); j++)
			{
				if (bUseAlbumPages)
				{
					PxAlbumPage cTemp = (PxAlbumPage) vAlbumPages.elementAt(j);
					cTemp.m_iSortOrder = iCurrSort++;
					cTemp.update();
				}
				else
				{
					PxPrintPage cTemp = (PxPrintPage) vAlbumPages.elementAt(j);
					cTemp.m_iRefNum = iCurrSort++;
					cTemp.update();
				}
			}

			if (bUseAlbumPages)
			{
				cAlbumPage.m_iSortOrder = iCurrSort++;
				cAlbumPage.update();
			}

			// The new page takes the next number after the leading pages and is attached to the
			// album here.
			cPrintPage.m_iRefNum = iCurrSort++;
			cPrintPage.m_strRefID = strRefID;
			cPrintPage.update();

			for (int j = iPgIdx + 1; j < vAlbumPages.size(); j++)
			{
				if (bUseAlbumPages)
				{
					PxAlbumPage cTemp = (PxAlbumPage) vAlbumPages.elementAt(j);
					cTemp.m_iSortOrder = iCurrSort++;
					cTemp.update();
				}
				else
				{
					PxPrintPage cTemp = (PxPrintPage) vAlbumPages.elementAt(j);
					cTemp.m_iRefNum = iCurrSort++;
					cTemp.update();
				}
			}
		}
		else if (strAction.compareTo("D") == 0)
		{
			if (bUseAlbumPages)
			{
				// Remove the page (delete)
				PxAlbumPage.deleteAlbumPage(m_cDb, strRefID, strPageID);
			}

			int	iCurrSort = 1;

			// Get all album pages
			Vector vAlbumPages = null;
			if (bUseAlbumPages)
				vAlbumPages = PxAlbumPage.getAlbumPagesByAlbumID(m_cDb, strRefID);
			else
				vAlbumPages = PxPrintPage.getPrintPagesByRefID(m_cDb, strRefID);

			for (int j = 0; j < vAlbumPages.size(); j++)
			{
				if (bUseAlbumPages)
				{
					PxAlbumPage cTemp = (PxAlbumPage) vAlbumPages.elementAt(j);
					cTemp.m_iSortOrder = iCurrSort++;
					cTemp.update();
				}
				else
				{
					PxPrintPage cTemp = (PxPrintPage) vAlbumPages.elementAt(j);
					// This code does not detach the deleted print page from the album, so it is
					// skipped here to keep it out of the numbering.
					if (cTemp.getId().equals(strPageID))
						continue;
					cTemp.m_iRefNum = iCurrSort++;
					cTemp.update();
				}
			}
		}
		else if (strAction.compareTo("U") == 0)
		{
			// Updates are not handled here
		}
	}
	/**
	 * Handle bulk update of the page order
	 */
	protected void UpdatePrintPageOrder(String strRefID, String strPages)
		throws Exception, SQLException
	{
		// Parse string to parameter array
		String cItemList[] = PxUtility.splitString(strPages, ",");
		int			iPageCount;
		int			iPgIdx = 0;
		int			iOrdIdx = 1;
		// The first field is the page count, and pairs of page ID and action follow, as in
		// "2,a,U,b,N".
		try
			{ iPageCount = Integer.parseInt(cItemList[iPgIdx++]); }
			catch (NumberFormatException cException) { throw new Exception("Invalid page count"); }

		for (int idxArray = 0; idxArray < iPageCount; idxArray++)
		{
			String strPageID = cItemList[iPgIdx++];
			String strAction = cItemList[iPgIdx++];

			// Handle update
			if (strAction.compareTo("N") == 0 || strAction.compareTo("U") == 0)
			{
				if (bUseAlbumPages)
				{
					// Update sort order in PxAlbumPage record
					PxAlbumPage cPage = PxAlbumPage.getAlbumPage(m_cDb, strRefID, strPageID);
					cPage.m_iSortOrder = iOrdIdx;
					cPage.update();
				}
				else
				{
					// Update sort order in PxPrintPage record
					PxPrintPage cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPageID);
					cPrintPage.m_iRefNum = iOrdIdx;
					cPrintPage.update();
				}
				// Only N and U take a sort position. D entries are skipped without consuming one,
				// so the remaining pages are numbered 1, 2, 3 without gaps.
				iOrdIdx++;
			}
		}
		// Refresh the resolution warnings for the album
		m_cDirect.doResolutionCheck(strRefID);
	}
	/**
	 * Get the IDs of generated albums
	 */
	private Vector getAlbumList()
		throws Exception
	{
		// Array of albums to zap
		Vector vAlbum = new Vector();

		// Get all album records
		PreparedStatement cStatement = m_cDb.prepareStatement("select * from PxAlbum where " +
				"Description like 'Generated%'");
		try {
			ResultSet cResultSet = cStatement.executeQuery();
			try {
				while (cResultSet.next())
				{
					vAlbum.addElement(cResultSet.getString("AlbumID"));
				}
			} finally {
				cResultSet.close();
			}
		} finally {
			cStatement.close();
		}
		return( vAlbum );
	}
	/**
	 * With bExec false this only prints the statements it would run; with it true, the deletions
	 * run as well. A commit follows each album.
	 */
	private void deleteAlbumList(Vector vAlbum, boolean bExec)
		throws Exception
	{
		// Remove album pages and album
		for (int i = 0; i < vAlbum.size(); i++)
		{
			String strAlbumID = (String) vAlbum.elementAt(i);

			// Show the statements for the album to delete
			PxAlbum cDeadBook = PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumID);
			// These lines are printed as a log of each album's records whether or not bExec is
			// set.
			m_con.printString("select * from PxAlbum where AlbumID = '" + strAlbumID + "'\r\n");

			Vector vAlbumPages = PxAlbumPage.getAlbumPagesByAlbumID(m_cDb, strAlbumID);
			m_con.printString("select * from PxAlbumPage where AlbumID = '" + strAlbumID + "' order by SortOrder\r\n");

			if (vAlbumPages.size() != 0)
			{
				// Delete all album pages
				PreparedStatement stmt = m_cDb.prepareStatement("delete from PxAlbumPage where AlbumPageID=?");
				for (int j = 0; j < vAlbumPages.size(); j++)
				{
					PxAlbumPage cAlbumPage = (PxAlbumPage) vAlbumPages.elementAt(j);
					if (bExec)
					{
						stmt.setString(1, cAlbumPage.getId());
						stmt.addBatch();
					}
				}
				stmt.executeBatch();
				stmt.close();

				PreparedStatement stmt2 = m_cDb.prepareStatement("delete from PxPrintPage where PrintPageID=?");
				for (int j = 0; j < vAlbumPages.size(); j++)
				{
					PxAlbumPage cAlbumPage = (PxAlbumPage) vAlbumPages.elementAt(j);
					if (bExec)
					{
						// Delete the print page
						stmt2.setString(1, cAlbumPage.m_strPrintPageId);
						stmt2.addBatch();
					}
				}
				stmt2.executeBatch();
				stmt2.close();
			}
			else
			{
				Vector vPrintPages = PxPrintPage.getPrintPagesByRefID(m_cDb, strAlbumID);
				PreparedStatement stmt = m_cDb.prepareStatement("delete from PxPrintPage where PrintPageID=?");
				for (int j = 0; j < vPrintPages.size(); j++)
				{
					PxPrintPage cPrintPage = (PxPrintPage) vPrintPages.elementAt(j);
					m_con.printString("select * from PxPrintPage where PrintPageID = '" + cPrintPage.getId() +
						"'\r\n");
					m_con.printString("delete from PxPrintPage where PrintPageID = '" + cPrintPage.getId() +
						"'\r\n");
					if (bExec)
					{
						// Delete the print page
						stmt.setString(1, cPrintPage.getId());
						stmt.addBatch();
					}
				}
				stmt.executeBatch();
				stmt.close();
			}

			m_con.printString("delete from PxAlbum where AlbumID = '" + strAlbumID + "'\r\n");
			if (bExec)
			{
				// Now delete the album
				cDeadBook.delete();
			}

			if (!m_cDb.getAutoCommit())
				m_cDb.commit();
			// The loop stops after index 21, so one call handles at most 22 albums.
			if (i > 20) break;
		}
	}
	protected class OrderItemInfo
	{
		public String 		m_strOrderID;
		public String 		m_strOrderItemID;
	}
	/**
	 * Remove generated albums (only lists the statements unless "Yes" is given)
	 */
	public void onDeleteAutoAlbums()
		throws Exception
	{
		// Any Yes parameter, whatever its value, turns the listing into real deletes.
		boolean bExec = false;
		if (getStrParam("Yes") != null) bExec = true;

		// Generate list of albums to delete
		Vector vAlbum = getAlbumList();

		deleteAlbumList(vAlbum, bExec);
	}
	/**
	 * Conversion to 2.1 database
	 */
	public void onConvertDB20To21()
		throws Exception
	{
		Vector vAlbum = new Vector();

		// Collect all album IDs
		PreparedStatement cStatement = m_cDb.prepareStatement("select * from PxAlbum");
		try {
			ResultSet cResultSet = cStatement.executeQuery();
			try {
				while (cResultSet.next())
				{
					vAlbum.addElement(cResultSet.getString("AlbumID"));
				}
			} finally {
				cResultSet.close();
			}
		} finally {
			cStatement.close();
		}

		// Move the page order from the PxAlbumPage records onto the print pages and drop the album pages
		for (int i = 0; i < vAlbum.size(); i++)
		{
			String strAlbumID = (String) vAlbum.elementAt(i);
			PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumID);

			m_con.printString("Deleting Album " + strAlbumID + "<BR>\n");

			// Get pages for this album
			Vector vAlbumPages = PxAlbumPage.getAlbumPagesByAlbumID(m_cDb, strAlbumID);
			for (int j = 0; j < vAlbumPages.size(); j++)
			{
				// Delete the page (one at a time)
				PxAlbumPage cAlbumPage = (PxAlbumPage) vAlbumPages.elementAt(j);
				PxPrintPage cPrintPage = cAlbumPage.getPrintPage();
				// Page order moves from the album page's sort order onto the print page's RefID
				// and RefNum, the form used when bUseAlbumPages is false.
				cPrintPage.m_strRefID = strAlbumID;
				cPrintPage.m_iRefNum = cAlbumPage.m_iSortOrder;
				cPrintPage.update();
				m_con.printString("  Deleting Page " + cPrintPage.getId() + "<BR>\n");

				// The mapping record is deleted only after its print page has been updated, so a
				// failure in between leaves the mapping in place.
				cAlbumPage.delete();
			}
		}
	}
};
