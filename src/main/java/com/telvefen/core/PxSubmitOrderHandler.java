package com.telvefen.core;

import com.telvefen.api.JPxPrintPageParser;
import com.telvefen.api.JPxSubmitOrderHandler;
import com.telvefen.commerce.PxOrderCalculator;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.servlet.ServletContext;

import org.w3c.dom.NodeList;

/**
 * Each on* method answers one request type. The constructor sets m_cHandler and m_cDirect, and
 * those methods rely on both being set.
 */
public class PxSubmitOrderHandler extends PxCommandHandler
{
    /**
     * Partner-specific handler that decides authentication, image mapping, upload handling and
     * cart operations. One instance is kept as a servlet context attribute, so every
     * PxSubmitOrderHandler in the same context uses the same object.
     */
    protected JPxSubmitOrderHandler m_cHandler;
    /**
     * Used by onOrderReq to price each album-type item. The total it returns becomes that order
     * item's m_iPrice100.
     */
    protected PxDirect m_cDirect;

/**
 * The first construction in a servlet context builds the partner handler and caches it. Later
 * constructions find the cached attribute and skip both class loading and setContext. PxDirect is
 * created anew each time from the image support, the connection and the binary site key.
 */
public PxSubmitOrderHandler(ServletContext servContext, PxWebContext con, Connection cDb, PxImageSupport image) throws Exception
{
    super(servContext, con, cDb, image);
    m_cHandler = (JPxSubmitOrderHandler)m_servContext.getAttribute("com.telvefen.JPxSubmitOrderHandler");
    if (null == m_cHandler) {
        // The class name comes from the application property, falling back to
        // PxDefaultSubmitOrderHandler. The args property may be null and is passed to setContext
        // unchanged.
        String strClass = m_con.getAppProperty("telvefen.site.submitOrderHandlerClass");
        if (strClass == null) strClass = "com.telvefen.core.PxDefaultSubmitOrderHandler";
        String strArg = m_con.getAppProperty("telvefen.site.submitOrderHandlerArgs");
        // Reflection needs a class with an accessible no-argument constructor. A missing class, a
        // failed instantiation or a class not implementing JPxSubmitOrderHandler throws out of
        // this constructor. Nothing is cached in that case, so the next construction tries again.
        m_cHandler = (JPxSubmitOrderHandler)(Class.forName(strClass).newInstance());
        m_cHandler.setContext(m_servContext,strArg,m_con.getAppProperties());
        // The handler is cached only after setContext succeeds, so a handler whose setup failed is
        // never shared.
        m_servContext.setAttribute("com.telvefen.JPxSubmitOrderHandler",m_cHandler);
    }
    // The property object is cast to PxCrypto, so that property must hold a PxCrypto instance or a
    // ClassCastException leaves the constructor.
    m_cDirect = new PxDirect(image, cDb, ((PxCrypto)con.getAppPropertyObject("telvefen.site.key.binary")),
	    							 con.getAppProperties());
}

/**
 * Replies whether the partner handler accepts the given Partner, UserId and AuthString. Every
 * failure in the try block yields Status Invalid with the exception message as Reason. This
 * includes a missing XML parameter, a wrong root element and rejected credentials. For example, an
 * empty XML parameter gives Reason "No XML parameter in request".
 */
public void onAuthenticate() throws Exception
{
    String strResp = "<PxAuthenticateRequestResponse>\n";
    try
    {
        String strPage = getStrParam("XML");
        if (strPage == null || strPage.equals(""))
            throw new Exception("No XML parameter in request");
        PxXMLParser parse = new PxXMLParser();
        parse.parse(strPage);
        // Looks up the root element. A null result means the document has a different root.
        NodeList nodes = parse.getNode(null,0,"PxAuthenticateRequest");
        if (nodes == null)
            throw new Exception("XML document is not a PxAuthenticateRequest");
        String strPartner = parse.getNodeValue(nodes,0,"Partner");
        String strUser = parse.getNodeValue(nodes,0,"UserId");
        String strAuthString = parse.getNodeValue(nodes,0,"AuthString");
        if (!m_cHandler.authenticate(strPartner,strUser,strAuthString))
            throw new Exception("Cannot authenticate user");
        // Reached only when authenticate returned true.
        strResp += " <Status>Valid</Status>\n";
    }
    catch (Exception e)
    {
        strResp += " <Status>Invalid</Status>\n <Reason>";
        strResp += e.getMessage();
        strResp += "</Reason>\n";
    }
    strResp += "</PxAuthenticateRequestResponse>\n";
    // The reply is sent after the try/catch, so valid and invalid replies leave the same way. A
    // failure while writing the reply propagates to the caller.
    m_con.setContentType("text/xml");
    m_con.printString(strResp);
}

/**
 * Asks the partner handler where an image reference should be uploaded and whether the file is
 * already present. It replies with the upload URL and a Valid or NotUploaded status. With Updating
 * set to YES, the handler first processes the current file and the reference is then mapped again.
 * Any failure yields a PxImageUploadRequestError whose Message is the exception text.
 */
public void onImageUploadReq() throws Exception
{
    String strResp;
    try
    {
        String strPage = getStrParam("XML");
        if (strPage == null || strPage.equals(""))
            throw new Exception("No XML parameter in request");
        PxXMLParser parse = new PxXMLParser();
        parse.parse(strPage);
        NodeList nodes = parse.getNode(null,0,"PxImageUploadRequest");
        if (nodes == null)
            throw new Exception("XML document is not a PxImageUploadRequestResponse");
        String strPartner = parse.getNodeValue(nodes,0,"Partner");
        String strUser = parse.getNodeValue(nodes,0,"UserId");
        String strAuthString = parse.getNodeValue(nodes,0,"AuthString");
        String strImageRef = parse.getNodeValue(nodes,0,"ImageReference");
        // FileSize must parse as a long. A non-numeric value throws NumberFormatException, which
        // the catch turns into the error reply.
        long lFileSize = Long.parseLong(parse.getNodeValue(nodes,0,"FileSize"));
        // only validated, the value is not used
        Long.parseLong(parse.getNodeValue(nodes,0,"ModifiedTime"));
        String strDesc = parse.getNodeValue(nodes,0,"Description");
        // Credentials are checked before any mapping, so an unauthenticated caller never reaches
        // mapImageRefToFile in this method.
        if (!m_cHandler.authenticate(strPartner,strUser,strAuthString))
            throw new Exception("Cannot authenticate user");
        //
        // get the info from the partner
        //
        JPxSubmitOrderHandler.ImageFileInfo stInfo = m_cHandler.mapImageRefToFile(strPartner,strUser,strAuthString,strImageRef,lFileSize,strDesc);
        // The mapping gives four values: whether the file exists, its upload path, the upload URL
        // and the possibly replaced image reference. They are printed to standard output for
        // tracing.
        System.out.println("Mapped " + strImageRef+" for "+strPartner+":"+strUser+" to:");
        System.out.println("  "+stInfo.m_bFileExists);
        System.out.println("  "+stInfo.m_strUploadFilePath);
        System.out.println("  "+stInfo.m_strUploadUrl);
        System.out.println("  "+stInfo.m_strImageRef);
        boolean bUpdating = false;
        // Only YES, in any letter case, turns on updating. Every other value leaves it off.
        if (parse.getNodeValue(nodes,0,"Updating").equalsIgnoreCase("YES"))
            bUpdating = true;
        //
        // if we are just updating the partner lets give the file back
        //
        if (bUpdating)
        {
            // The handler processes the file described by the first mapping. The second mapping
            // call repeats the same arguments, so m_bFileExists and the URL in the reply reflect
            // the state after that processing.
            m_cHandler.handleUploadedFile(strPartner,strUser,strAuthString,stInfo);
            stInfo = m_cHandler.mapImageRefToFile(strPartner,strUser,strAuthString,strImageRef,lFileSize,strDesc);
            System.out.println("Remapped " + strImageRef+" for "+strPartner+":"+strUser+" to:");
            System.out.println("  "+stInfo.m_bFileExists);
            System.out.println("  "+stInfo.m_strUploadFilePath);
            System.out.println("  "+stInfo.m_strUploadUrl);
            System.out.println("  "+stInfo.m_strImageRef);
        }
        // The URL is written into the reply unchanged. Whether the client still has to upload is
        // told by the Status element that follows.
        strResp = "<PxImageUploadRequestResponse>\n <ImageUploadUrl>";
        strResp += stInfo.m_strUploadUrl;
        strResp += "</ImageUploadUrl>\n";
        if (stInfo.m_bFileExists)
            strResp += "<Status>Valid</Status>\n";
        else
            strResp += "<Status>NotUploaded</Status>\n";
        strResp += "</PxImageUploadRequestResponse>\n";
    }
    catch (Exception e)
    {
        // The stack trace goes to standard error, and the reply carries only the message.
        System.out.println("PxSubmitOrderHandler caught exception: " + e.getMessage());
		e.printStackTrace();
		strResp = "<PxImageUploadRequestError>\n <Message>";
        strResp += e.getMessage();
        strResp += "</Message>\n";
        strResp += "</PxImageUploadRequestError>\n";
    }
    m_con.setContentType("text/xml");
    m_con.printString(strResp);
}

/**
 * Creates work from a PxOrderRequest whose XML arrives in one of three forms, tried in the order
 * eXML, cXML, XML. After authentication, the user is looked up or created. Unless ProcessOrder is
 * NO, a new order is created and each item becomes an order item, then the order's prices are
 * recalculated. With NO, album-type items go to the partner's cart and no order exists. A failure
 * deletes the order and its items if an order was made, then replies with PxOrderRequestError.
 */
public void onOrderReq() throws Exception
{
    String strResp;
    // Declared before the try so the catch can see whether an order was created and remove it.
    PxOrder order = null;
    try
    {
        String strPage = getStrParam("XML");
        String strcXML = getStrParam("cXML");  // Armored and deflated
        String streXML = getStrParam("eXML");  // Encrypted and deflated
        // An eXML parameter wins even when cXML or XML are also present. cXML is used only when
        // eXML is absent.
        if (streXML != null)
        {
            String strPartner = getStrParam("Partner");
            // try with partner's site key first
            String strSiteKey = null;
            // The same query runs up to twice: first with the request's Partner parameter, then
            // with the fixed partner code BPIX if decryption with the first key fails.
            String strSiteKey1 = "select SiteKey from PxPartnerSite where PartnerCode=?";
    		PreparedStatement ps = m_cDb.prepareStatement(strSiteKey1);
    		try {
    			ps.setString(1, strPartner);
    			ResultSet rs = ps.executeQuery();
    			try {
    				// Only the first matching row is used. With no row, strSiteKey stays null and
    				// that null is handed to PxCrypto.
    				if (rs.next())
    					strSiteKey = rs.getString("SiteKey");
    			} finally {
    				rs.close();
    			}
    		} finally {
    			ps.close();
    		}
    		PxCrypto crypto = new PxCrypto(strSiteKey);
            byte[] bTemp = null;
            try {
            	// Any exception from decryption falls through to the retry below, including one
            	// caused by a null or wrong key.
            	bTemp = crypto.DecryptBytes(streXML);
            } catch (Exception e) {
            	// retry with the default site key
            	strSiteKey = null;
                ps = m_cDb.prepareStatement(strSiteKey1);
            	try {
            		// The second attempt uses the key from the BPIX row. If this decryption also
            		// fails, the exception is not caught here and ends in the PxOrderRequestError
            		// reply.
            		ps.setString(1, "BPIX");
            		ResultSet rs = ps.executeQuery();
            		try {
            			if (rs.next())
            				strSiteKey = rs.getString("SiteKey");
            		} finally {
            			rs.close();
            		}
            	} finally {
            		ps.close();
            	}
            	crypto = new PxCrypto(strSiteKey);
            	bTemp = crypto.DecryptBytes(streXML);
            }
            // The decrypted bytes are a zlib stream. InflaterInputStream expands them, copying
            // 1024 bytes at a time until read returns -1.
            ByteArrayInputStream is = new ByteArrayInputStream(bTemp);
            FilterInputStream ies =
              new InflaterInputStream(is);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = ies.read(buf)) != -1) {
            	bos.write(buf, 0, len);
            }
            ies.close();
            // ByteArrayOutputStream.toString decodes the inflated bytes with the platform default
            // charset.
            strPage = bos.toString();
        }
        else if (strcXML != null)
        {
            // cXML is only armored, not encrypted, so no key lookup happens. The unarmored bytes
            // are inflated the same way as on the eXML path.
            byte[] bTemp = PxCrypto.UnarmorBytes(strcXML);
            ByteArrayInputStream is = new ByteArrayInputStream(bTemp);
            FilterInputStream ies =
              new InflaterInputStream(is);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = ies.read(buf)) != -1) {
            	bos.write(buf, 0, len);
            }
            ies.close();
            strPage = bos.toString();
        }
        else
        {
            // Only a missing XML parameter is rejected here. An empty one goes on to the parser.
            if (strPage == null)
                throw new Exception("No XML in request.  Specify XML, cXML or eXML");
        }

        PxXMLParser parse = new PxXMLParser();
        parse.parse(strPage);
        NodeList nodes = parse.getNode(null,0,"PxOrderRequest");
        // The request must have a PxOrderRequest root with at least one matching element.
        if (nodes == null || nodes.getLength() < 1)
            throw new Exception("onOrderReq:\nInvalid XML in query\n" +  strPage);
        String strPartner = parse.getNodeValue(nodes,0,"Partner");
        // Partner and UserId must be non-empty. A missing AuthString is treated as the empty
        // string before authentication.
        if (strPartner == null || strPartner.equals(""))
            throw new Exception("onOrderReq:\nNo Partner specified\n" +  strPage);
        String strUser = parse.getNodeValue(nodes,0,"UserId");
        if (strUser == null || strUser.equals(""))
            throw new Exception("onOrderReq:\nNo UserId specified\n" +  strPage);
        String strAuthString = parse.getNodeValue(nodes,0,"AuthString");
        if (strAuthString == null)
            strAuthString = "";
        if (!m_cHandler.authenticate(strPartner,strUser,strAuthString))
            throw new Exception("Cannot authenticate user");
        // A first-time partner user gets a new PxUser row. That user's id owns every album created
        // below.
        PxUser user = PxUser.getUserByPartnerAndPartnerUserID(m_cDb,strPartner,strUser);
        if (user == null)
            user = PxUser.newUser(m_cDb,strPartner,strUser);

        boolean bSubmitOrder = true;
        // ProcessOrder NO switches to cart mode. ImagesValid NO stores each album page's layout
        // exactly as received, skipping the image mapping below.
        if (parse.getNodeValue(nodes,0,"ProcessOrder").equalsIgnoreCase("NO"))
            bSubmitOrder = false;
        boolean bAlbumsValid = true;
        if (parse.getNodeValue(nodes,0,"ImagesValid").equalsIgnoreCase("NO"))
            bAlbumsValid = false;
        String strOrderID = "";

        String strPartnerOrderId = "";
        // In submit mode the order is created before any item, and items are attached to it
        // through strOrderID. In cart mode, strOrderID is instead replaced by whatever
        // addAlbumToCart returns for each album.
        if (bSubmitOrder)
        {
            strPartnerOrderId = parse.getNodeValue(nodes,0,"PartnerOrderId");
	        if (strPartnerOrderId == null)
    	        strPartnerOrderId = "";
            //
            // Get the shipping information
            //
            NodeList shipInfo = parse.getNode(nodes,0,"ShipAddress");
            // A ShipAddress element is required only in submit mode.
            if (shipInfo == null)
                throw new Exception("addNewOrder:\nInvalid shipping information\n" +  strPage);
            String strFirstName = parse.getNodeValue(shipInfo,0,"FirstName");
            String strMiddleName = parse.getNodeValue(shipInfo,0,"MiddleName");
            String strLastName = parse.getNodeValue(shipInfo,0,"LastName");
            String strCompany = parse.getNodeValue(shipInfo,0,"Company");
            String strAddress1 = parse.getNodeValue(shipInfo,0,"Address1");
            String strAddress2 = parse.getNodeValue(shipInfo,0,"Address2");
            String strCity = parse.getNodeValue(shipInfo,0,"City");
            String strState = parse.getNodeValue(shipInfo,0,"State");
            String strZip = parse.getNodeValue(shipInfo,0,"ZipCode");
            String strCountry = parse.getNodeValue(shipInfo,0,"Country");
            String strPhone = parse.getNodeValue(shipInfo,0,"Phone");
            String strEmailAddr = parse.getNodeValue(shipInfo,0,"Email");
            String strShipType = parse.getNodeValue(nodes,0,"ShippingMethod");
			String strShipDefault = "STD";
			// An absent or empty ShippingMethod becomes STD.
			if(strShipType == null || strShipType.compareTo("")==0)
				strShipType = strShipDefault;

            //
            // Make the new telvefen order for this shipping information
            //
            order = PxOrder.newOrderWithEverythingToGo(m_cDb, strUser, 20, strPhone,
                                        strFirstName, strMiddleName, strLastName, strCompany, strAddress1,
                                        strAddress2, strCity, strState, strZip, strCountry);
            // The email, partner, partner order id and shipping method are not parameters of the
            // factory call, so they are set on the object and saved with update.
            order.m_strEmailAddress = strEmailAddr;
            order.m_strPartner = strPartner;
            order.m_strPartnerOrderId = strPartnerOrderId;
            order.m_strShippingMethod = strShipType;
            order.update();
            // This id is reported in the reply's OrderId and in each ItemInfo.
            strOrderID = order.getId();
            System.out.println("Created PxOrder "+strOrderID);
            m_con.log(PxUtility.LOG_LEVEL_DEBUG, "Created PxOrder "+strOrderID);
        }
        //
        // Loop through the order items
        //
        NodeList items = parse.getNode(nodes,0,"PxOrderItem");
        // At least one PxOrderItem is required. In submit mode the order already exists, so this
        // failure reaches the catch that deletes it.
        if (items == null || items.getLength() == 0)
            throw new Exception("addNewOrder:\nNo PxOrderItem elements specified\n" +  strPage);
        String strItemInfo = "";
        for (int i = 0; i < items.getLength(); i++)
        {
            // Quantity defaults to 1 when absent or empty. A non-numeric value throws
            // NumberFormatException and fails the request.
            int iQuantity = 1;
            String strQuantity = parse.getNodeValue(items,i,"Quantity");
            if (null != strQuantity && !strQuantity.equals(""))
                iQuantity = Integer.parseInt(strQuantity);
            int iProductId = Integer.parseInt(parse.getNodeValue(items,i,"ProductId"));
            // The product's category decides the path. ALBUM, CALNDR and CARD become albums with
            // pages; every other category becomes a single print page.
            PxPrintProduct product = PxPrintProduct.getPrintProductByPrintProductID(m_cDb,iProductId);
            String strPartnerOrderItemId = parse.getNodeValue(items,i,"PartnerOrderItemId");
			if(strPartnerOrderItemId == null)
				strPartnerOrderItemId = "";
            PxAlbum album = null;
            if (product.m_strProductCategory.equalsIgnoreCase("ALBUM") ||
                product.m_strProductCategory.equalsIgnoreCase("CALNDR") ||
                product.m_strProductCategory.equalsIgnoreCase("CARD"))
            {
                NodeList albumInfo = parse.getNode(items,i,"PxAlbumInfo");
                // Exactly one PxAlbumInfo is accepted, so zero or two both fail the request.
                if (albumInfo == null || albumInfo.getLength() != 1)
                    throw new Exception("Expecting one and only one PxAlbumInfo for this PxOrderItem element");
                // The description is stored on the album and is also passed to the partner each
                // time one of its image references is mapped.
                String strDescription = parse.getNodeValue(albumInfo,0,"Description");
                //
                // Create the album for this order item
                //
                album = PxAlbum.newAlbum(m_cDb,user.getId(),iProductId,strDescription,0);
                // The new album is owned by the user found or created above.
                System.out.println(" Created PxAlbum "+album.getId());
                m_con.log(PxUtility.LOG_LEVEL_DEBUG, " Created PxAlbum "+album.getId());
                if (product.m_strProductCategory.equalsIgnoreCase("ALBUM"))
                {
                    NodeList bookInfo = parse.getNode(albumInfo,0,"PxBookInfo");
                    if (bookInfo == null || bookInfo.getLength() != 1)
                        throw new Exception("Expecting one and only one PxBookInfo for this PxAlbumInfo element");
                    album.m_strCoverColor = parse.getNodeValue(bookInfo,0,"CoverColor");
                    album.m_strCoverType = parse.getNodeValue(bookInfo,0,"CoverType");
                    // Both options must parse as integers. A non-numeric value throws and fails
                    // the whole request.
                    album.m_iPrintOptions = Integer.parseInt(parse.getNodeValue(bookInfo,0,"PrintOptions"));
                    album.m_iRenderOptions = Integer.parseInt(parse.getNodeValue(bookInfo,0,"RenderOptions"));
                }
                else if (product.m_strProductCategory.equalsIgnoreCase("CALNDR"))
                {
                    NodeList calendarInfo = parse.getNode(albumInfo,0,"PxCalendarInfo");
                    // Calendar info is only checked for presence; none of its values are read.
                    if (calendarInfo == null || calendarInfo.getLength() != 1)
                        throw new Exception("Expecting one and only one PxCalendarInfo for this PxAlbumInfo element");
                }
                else if (product.m_strProductCategory.equalsIgnoreCase("CARD"))
                {
                    NodeList cardInfo = parse.getNode(albumInfo,0,"PxCardInfo");
                    if (cardInfo == null || cardInfo.getLength() != 1)
                        throw new Exception("Expecting one and only one PxCardInfo for this PxAlbumInfo element");
                    // PackageSize is stored in the album's m_iSlipCase field.
                    album.m_iSlipCase = Integer.parseInt(parse.getNodeValue(cardInfo,0,"PackageSize"));
                }
                // Saves the type-specific settings before any page refers to the album.
                album.update();
                //
                // Get the print pages for the album
                //
                NodeList printPages = parse.getNode(albumInfo,0,"PxPrintPage");
                // Every album needs at least one PxPrintPage.
                if (printPages == null || printPages.getLength() < 1)
                    throw new Exception("Expecting at least one PxPrintPage for this PxAlbumInfo element");
                for (int j = 0; j < printPages.getLength(); j++)
                {
                    String strPageLayout = parse.getNodeValue(printPages,j,"PageXML");
                    PxPrintPageParser pageParse = new PxPrintPageParser(null);
                    // Each page's PageXML is parsed even when ImagesValid is NO; only the
                    // remapping step depends on that flag.
                    pageParse.Initialize(strPageLayout);
                    //
                    // Do we use the images as they are in the xml, or do we let the
                    // partner remap them for us
                    //
                    if (bAlbumsValid)
                    {
                        // Parse the layout and fix up any local:// images
                        boolean bChanged = false; // indicates we changed an image refernece
                        //
                        // Loop through each frame looking for image frames.
                        //
                        for (int f = 0; f < pageParse.GetFrameCount(); f++)
                        {
                            // Only image frames with m_iFixedAspect 0 and m_iStatic other than 1
                            // are considered. All other frames keep their references.
                            JPxPrintPageParser.PxFrameInfo stFrame = pageParse.GetFrameInfo(f);
                            //
                            // Only want image frames
                            //
                            if (stFrame.m_iFrameType == JPxPrintPageParser.IMAGE_FRAME)
                            {
                                JPxPrintPageParser.PxImageFrameInfo stImageFrame = (JPxPrintPageParser.PxImageFrameInfo)stFrame;
                                //
                                // Only mess with non fixed AR photo frames
                                //
                                if (stImageFrame.m_iFixedAspect == 0 && stImageFrame.m_iStatic != 1)
                                {
                                    //
                                    // Is it "local://" type ref
                                    //
                                    String strImageRef = stImageFrame.m_strImageRef;
                                    if (strImageRef.indexOf("local://") == 0)
                                    {
                                        //
                                        // ok we have a locally refrenced photo.
                                        // ask the album handler to map the refernce to a real file
                                        //
                                        String strRef = PxEscStrUtils.unEscape(strImageRef.substring(8));
                                        // Size 0 is passed because no file size is known here, and
                                        // the album description goes along as the description.
                                        JPxSubmitOrderHandler.ImageFileInfo stInfo = m_cHandler.mapImageRefToFile(strPartner,strUser,strAuthString,strRef,0,album.m_strDescription);
                                        //
                                        // ok see if the reference changed
                                        //
                                        if (!stInfo.m_strImageRef.equals(strRef))
                                        {
                                            //
                                            // Ok we had to replace it, lets substitute the new one into the
                                            // xml and mark the page changed
                                            //
                                            stImageFrame.m_strImageRef = stInfo.m_strImageRef;
                                            bChanged = true;
                                        }
                                    }
                                    else if (strImageRef.indexOf("://") != -1)
                                    {
                                        //
                                        // Probably a remote photo so just pass it to the partner handler
                                        //
                                        String strRef = PxEscStrUtils.unEscape(strImageRef);
                                        JPxSubmitOrderHandler.ImageFileInfo stInfo = m_cHandler.mapImageRefToFile(strPartner,strUser,strAuthString,strRef,0,album.m_strDescription);
                                        //
                                        // ok see if the reference changed
                                        //
                                        if (!stInfo.m_strImageRef.equals(strRef))
                                        {
                                            //
                                            // Ok we had to replace it, lets substitute the new one into the
                                            // xml and mark the page changed
                                            //
                                            stImageFrame.m_strImageRef = stInfo.m_strImageRef;
                                            // Same substitution as for local references.
                                            bChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                        //
                        // Get the print page xml back out
                        //
                        strPageLayout = pageParse.GetXMLEx(false);
                    }
                    // The saved layout is the regenerated XML when ImagesValid is on, otherwise
                    // the PageXML exactly as sent.
                    PxPrintPage page = PxPrintPage.newPrintPage(m_cDb,0,strPageLayout);
                    page.m_strRefID = album.getId();
                    // RefNum numbers pages from 1 in request order, so the third PxPrintPage gets
                    // 3.
                    page.m_iRefNum = j+1;
                    page.update();

                    System.out.println("  Created PxPrintPage "+page.getId());
                    m_con.log(PxUtility.LOG_LEVEL_DEBUG, "  Created PxPrintPage "+page.getId());
                }
                //
                // Ok, now lets figure out the price
                //
                String strPricingXML = "<PxPricingInfo>\n <Quantity>"+Integer.toString(iQuantity)+"</Quantity>\n";
                // The pricing request carries only the quantity; for quantity 2 it is a
                // PxPricingInfo element holding Quantity 2. The album is priced only after all its
                // pages are saved.
                strPricingXML += "</PxPricingInfo>\n";
                //
                // We have all the information we need
                //
                int iTotal100 = m_cDirect.getAlbumStatus(album.getId(),null,false,strPricingXML,null).m_iTotalCost100;
                // The price is computed in both modes but is stored on an order item only in
                // submit mode.
                if (bSubmitOrder)
                {
                    //
                    // Add as an item to the order
                    //
                    PxOrderItem stOItem = PxOrderItem.newAlbumItem(m_cDb, strOrderID, album.getId(), iQuantity, iProductId);
                    // A null item makes the code set the order's status to 9999 and save it before
                    // throwing. The catch then deletes the order.
                    if (stOItem == null)
                    {
                    	order.m_iStatus = 9999;
                        order.update();
                        throw new Exception("onOrderReq:\nInternal error creating PxOrderItem.\n" +  strPage);
                    }
                    stOItem.m_iQuantity = iQuantity;
                    stOItem.m_strPartnerOrderItemId = strPartnerOrderItemId;
                    // The album's computed total becomes the item price. Non-album items below get
                    // no price at this point.
                    stOItem.m_iPrice100 = iTotal100;
                    stOItem.update();
                    //
                    // Link the album to its order item and update its status
                    //
                    album.m_strOrderItemID = stOItem.getId();
                    // Linking the item id and marking the album STATUS_IN_CART happen only after
                    // the order item exists.
                    album.m_iStatus = PxAlbum.STATUS_IN_CART;
                    album.update();
                }
                else
                {
                    //
                    // Ok, lets add this album to the partners cart
                    //
                    //
                    // we need to make sure that this album is commited to the database
                    // before partner goes looking for it
                    //
                    album.m_iStatus = PxAlbum.STATUS_IN_CART;
                    // When the connection is not in auto-commit mode, the commit also makes
                    // everything written so far in this request permanent. This includes the user,
                    // albums and pages of earlier items.
                    album.update();
                    if (!m_cDb.getAutoCommit())
                        m_cDb.commit();
                    // The value returned by the partner becomes strOrderID for this item's
                    // ItemInfo. After the last item, it also becomes the reply's OrderId.
                    strOrderID = m_cHandler.addAlbumToCart(strPartner,strUser,strAuthString,album.getId(),iProductId,iQuantity);
                }
                // One ItemInfo is appended per album-type item; non-album items add none.
                strItemInfo += "<ItemInfo>\n <PartnerOrderItemId>";
                strItemInfo += strPartnerOrderItemId;
                strItemInfo += "</PartnerOrderItemId>\n <ServerAlbumId>";
                strItemInfo += album.getId();
                strItemInfo += "</ServerAlbumId>\n <ServerOrderId>";
                strItemInfo += strOrderID;
                strItemInfo += "</ServerOrderId>\n";
                strItemInfo += "</ItemInfo>\n";
            }
            else
            {
                //
                // Add other print product....
                //
                NodeList pages = parse.getNode(items,i,"PxPrintPage");
                // Non-album products take exactly one PxPrintPage.
                if (pages == null || pages.getLength() != 1)
                    throw new Exception("Expecting one PxPrintPage for a non-album element");
                String strPageLayout = parse.getNodeValue(pages,0,"PageXML");
                PxPrintPageParser pageParse = new PxPrintPageParser(null);
                pageParse.Initialize(strPageLayout);
                // The layout is saved exactly as received, with no image remapping and no RefID or
                // RefNum set here.
                PxPrintPage page = PxPrintPage.newPrintPage(m_cDb,0,strPageLayout);
                System.out.println(" Created PxPrintPage "+page.getId());
                m_con.log(PxUtility.LOG_LEVEL_DEBUG, " Created PxPrintPage "+page.getId());
                // In cart mode the page is created but is not linked to any order or cart.
                if (bSubmitOrder)
                {
                    //
                    // Add as an item to the order
                    //
                    PxOrderItem stOItem = PxOrderItem.newPrintItem(m_cDb, strOrderID, page.getId(), iProductId);
                    if (stOItem == null)
                    {
                    	order.m_iStatus = 9999;
                        order.update();
                        throw new Exception("onOrderReq:\nInternal error creating PxOrderItem.\n" +  strPage);
                    }
                    // Quantity and partner item id are set after creation because newPrintItem
                    // takes neither.
                    stOItem.m_iQuantity = iQuantity;
                    stOItem.m_strPartnerOrderItemId = strPartnerOrderItemId;
                    stOItem.update();
                }
            }
        }
        // The reply is built before pricing. If price calculation throws, the catch replaces it
        // with the error reply.
        strResp = "<PxOrderRequestResponse>\n <OrderId>";
        strResp += strOrderID;
        strResp += "</OrderId>\n";
        strResp += strItemInfo;
        strResp += "</PxOrderRequestResponse>\n";
        if (bSubmitOrder)
        {
            //
            // Lets update the prices for this order....
            //
            String strCalcParams = "";
            // The calculator class comes from the application property or falls back to
            // PxDefaultCalculator. The parameter string passed to it is empty.
            String strCalc = m_con.getAppProperty("telvefen.commerce.CalculatorClass");
            if (null == strCalc)
                strCalc = "com.telvefen.commerce.PxDefaultCalculator";
            PxOrderCalculator xCalc = PxOrderCalculator.createCalculator(m_cDb, strCalc, strPartner, strCalcParams, strUser);
            xCalc.SetAppProperties(m_con.getAppProperties());
            System.out.println("Updating order prices with "+strCalc);
            try
            {
                // Prices the order and saves it. A failure here reaches the outer catch, which
                // deletes the order and its items.
                xCalc.calculateOrderPrices(order);
                order.update();
            }
            catch (Exception e)
            {
                throw e;
            }

        }
    }
    catch (Exception e)
    {
    	System.out.println("Exception caught in onOrderReq");
    	System.out.println(e.getMessage());
    	e.printStackTrace();

    	try {
    		// In cart mode order is null and nothing is removed. Otherwise only the order's items
    		// and the order itself are deleted; albums, print pages and any user created earlier
    		// stay in the database.
    		if (order != null) {
    			order.m_iStatus = 9999;
    			
    			Vector items = order.getItems();
    			if (items != null) {
    				for (int i = 0; i < items.size(); i++)
    				{
    					PxOrderItem item = (PxOrderItem)items.elementAt(i);
    					item.delete();
    				}
    			}
    			order.delete();
    		}
    	} catch (Exception ex)
    	{
    		// A failure during cleanup is rethrown, so no reply is written for that request.
    		throw ex;
    	}

        System.out.println("PxSubmitOrderHandler caught exception: " + e.getMessage());
        e.printStackTrace();
        // The exception message is placed in the Message element verbatim.
        strResp = "<PxOrderRequestError>\n <Message>";
        strResp += e.getMessage();
        strResp += "</Message>\n";
        strResp += "</PxOrderRequestError>\n";
    }
    // Both the success reply and the error reply are written here.
    m_con.setContentType("text/xml");
    m_con.printString(strResp);
}

public void onFinalizeOrderReq() throws Exception
{
    String strResp;
    try
    {
        String strPage = getStrParam("XML");
        if (strPage == null || strPage.equals(""))
            throw new Exception("No XML parameter in request");
        PxXMLParser parse = new PxXMLParser();
        parse.parse(strPage);
        // The request must have a PxAlbumFinalizeRequest root.
        NodeList nodes = parse.getNode(null,0,"PxAlbumFinalizeRequest");
        if (nodes == null)
            throw new Exception("XML document is not a PxImageUploadRequestResponse");
        String strPartner = parse.getNodeValue(nodes,0,"Partner");
        String strUser = parse.getNodeValue(nodes,0,"UserId");
        String strAuthString = parse.getNodeValue(nodes,0,"AuthString");
        String strProjectId = parse.getNodeValue(nodes,0,"AlbumID");
        // OrderID is only passed to finalizeCart and is not checked against the album.
        String strOrderId = parse.getNodeValue(nodes,0,"OrderID");
        //
        // First authenticate the handler
        //
        if (!m_cHandler.authenticate(strPartner,strUser,strAuthString))
            throw new Exception("Cannot authenticate user");
        //
        // Lets get the project info
        //
        PxAlbum project = PxAlbum.getAlbumByAlbumID(m_cDb,strProjectId);
        PxUser user = PxUser.getUserByPartnerAndPartnerUserID(m_cDb,strPartner,strUser);
        // The album must exist and belong to the requesting partner user: the user's numeric id,
        // as a string, must equal the album's m_strUserID, so 42 matches "42". All three failures
        // share one message.
        if (project == null || user == null || !Integer.toString(user.getId()).equals(project.m_strUserID))
            throw new Exception("Unable to find PxAlbum with ID of "+strProjectId);
        //
        // Loop through the project looking for local:// refernced photos
        //
        Vector pages = PxPrintPage.getPrintPagesByRefID(m_cDb,strProjectId);
        // Pages are found by RefID, the album id that onOrderReq stored in m_strRefID. An album
        // without pages goes straight to finalizeCart.
        for (int i = 0; i < pages.size(); i++)
        {
            PxPrintPage page = (PxPrintPage)pages.elementAt(i);
            // Get the xml and build a page parser on it
            PxPrintPageParser pageParse = new PxPrintPageParser(null);
            // Every page is reparsed, regenerated with GetXMLEx and saved, whether or not any
            // frame changed.
            pageParse.Initialize(page.getLayoutXML());
            // Loop through each frame looking for image frames.
            for (int f = 0; f < pageParse.GetFrameCount(); f++)
            {
                JPxPrintPageParser.PxFrameInfo stFrame = pageParse.GetFrameInfo(f);
                // Only want image frames
                if (stFrame.m_iFrameType == JPxPrintPageParser.IMAGE_FRAME)
                {
                    JPxPrintPageParser.PxImageFrameInfo stImageFrame = (JPxPrintPageParser.PxImageFrameInfo)stFrame;
                    // Only mess with non fixed AR photo frames
                    if (stImageFrame.m_iFixedAspect == 0 && stImageFrame.m_iStatic != 1)
                    {
                        // Is it "local://" type ref
                        String strImageRef = stImageFrame.m_strImageRef;
                        if (strImageRef.indexOf("local://") == 0)
                        {
                            String strRef = PxEscStrUtils.unEscape(strImageRef.substring(8));
                            JPxSubmitOrderHandler.ImageFileInfo stInfo = m_cHandler.mapImageRefToFile(strPartner,strUser,strAuthString,strRef,0,project.m_strDescription);
                            // ok see if the reference changed
                            if (!stInfo.m_strImageRef.equals(strRef))
                            {
                                // Ok we had to replace it, lets substitute the new one into the
                                // xml and mark the page changed
                                stImageFrame.m_strImageRef = stInfo.m_strImageRef;
                            }
                        }
                    }
                }
            }
            // ok now lets reconstruct the layout xml in case we changed the frames
            page.setLayoutXML(pageParse.GetXMLEx(false));
            // now update the page in the database
            page.update();
        }
        //
        // ok now lets alert the other side that the album is finished so that it can
        // add the order to the cart
        //
        m_cHandler.finalizeCart(strPartner,strUser,strAuthString,strOrderId);
        // Status 0 is sent only after finalizeCart returns without throwing.
        strResp = "<PxFinalizeOrderRequestResponse>\n <Status>0</Status>\n";
        strResp += "</PxFinalizeOrderRequestResponse>\n";
    }
    catch (Exception e)
    {
        // The stack trace goes to standard error, and the reply carries only the message.
        System.out.println("PxSubmitOrderHandler caught exception: " + e.getMessage());
		e.printStackTrace();
		strResp = "<PxFinalizeOrderRequestError>\n <Message>";
        strResp += e.getMessage();
        strResp += "</Message>\n";
        strResp += "</PxFinalizeOrderRequestError>\n";
    }
    m_con.setContentType("text/xml");
    m_con.printString(strResp);
}

}
