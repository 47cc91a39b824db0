package com.telvefen.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

//
//
//
// PxAlbumStatus
//
// Generate an XML document with the status and location of a single Telvefen user Album. In addition
// to user album, this returns the order status history for this album.
//
//
//

public class PxAlbumStatus {

    // Status of one Telvefen order
    public static class AlbumOrder {
        /**
         * One entry per <TelvefenOrder>; fromXML sets the partner ids to an empty string, never to
         * null, when their elements are absent.
         */
        public String  m_strOrderID;
        public String  m_strOrderItemID;
        public String  m_strFulfillerOrderID;
        public String  m_strFulfillerNotes;
        public String  m_strTrackingNumber;
        public String  m_strShipper;
        public String  m_strPartnerOrderID;         // may be empty
        public String  m_strPartnerOrderItemID;     // may be empty
        /**
         * Holds StatusUpdate objects in document order. toXML calls size() on it, so it must be
         * set before the order is written.
         */
        public Vector  m_vStatusUpdates;     //  PxAlbumStatus.StatusUpdate
    }

    // Single status update
    public static class StatusUpdate {
        /**
         * Both sides use the default-locale LONG date and time format, so fromXML can parse the
         * text that toXML writes.
         */
        public String m_strStatus;
        public Date   m_cUpdateTime;
    }
    
    // Shipping cost
    public static class ShippingInfo {
        public String  m_strMethod;      // Shipping method description
        /**
         * Hundredths of a dollar: 1250 is written as 12.5.
         */
        public int     m_iShippingCost100;    // Shipping cost in $/100
    }


    // Publicly accessible elements
    public String   m_strAlbumID = "";       // telvefen album id
    public String   m_strPartner = "";       // receiving partner
    public String   m_strTitle = "";         // title of the album
    public String   m_strProductSKU = "";    // product sku
    public int      m_iProductID = 0;        // product ID
    /**
     * Has no default. toXML calls equals() on it, so it must be set first, and fromXML sets it
     * only for Book, Calendar or Card.
     */
    public String   m_strProductType;        // ALBUM, CALNDR or CARD
    /**
     * Number of months when the product type is CALNDR.
     */
    public int      m_iPageCount = 0;        // or calendar months
    public String   m_strCoverType = "";
    public String   m_strCoverColor = "";
    public String   m_strLamination = "";
    public String   m_strSlipCase = "";
    public int      m_iRenderOptions = 0;    // render options PXRO_XXXX
    /**
     * Only the PxAlbum.PRINT_TWO_SIDED bit is written out. For books, fromXML replaces the whole
     * value with 0 or that bit.
     */
    public int      m_iPrintOptions = 0;    // printing options PXPO_XXXX
    public Vector   m_vAlbumOrders = new Vector();     // AlbumOrder  order status history
    /**
     * All ...Cost100 fields are hundredths: 2550 is written by Double.toString as 25.5.
     */
    public int      m_iTotalCost100 = 0;     // Total cost of this user album
    public int      m_iFirstItemCost100 = 0; // Cost of the first item
    public int      m_iCopyCost100 = 0;      // Cost of each additional item
    public int      m_iTotalWholesaleCost100;  // Telvefen total cost/wholesale
    public int      m_iFirstItemWholesaleCost100; // Telvefen cost of the first item
    public int      m_iCopyWholesaleCost100; // Telvefen cost of each additional item
    public int      m_iShipWeightOunces;
    /**
     * Null until assigned. toXML calls size() on it, and fromXML replaces it with a new Vector.
     */
    public Vector   m_vShippingInfo;         //  ShippingInfo
    public String   m_strRenderUrl = "";     // URL of first page render
    public boolean  m_bResolutionOkay;       // true if the resolution of the source art is ok
    /**
     * Stays at 1 unless the product is a card.
     */
    public int      m_iPackage = 1;  // card package options


    // Get the text contents of the single named element below the passed element

    public static String getElementContents(Element cElement, String strElementName) throws Exception {

       Node cParamNode;
       NodeList cParams;
       Node cParamChild;
       NodeList cParamChildren;
       
       // get the list of nodes for the current element name
       cParams = cElement.getElementsByTagName(strElementName);
       // getElementsByTagName searches all descendants, not just children. The name must therefore
       // occur exactly once anywhere below cElement; none or several throws.
       if (cParams.getLength() != 1)
          throw new Exception("Invalid <" + strElementName + "> element specified." );
       // Only the first child node's value is returned, so text split into several nodes comes
       // back as its first part only.
       cParamNode = cParams.item(0);
       // get the list of children for the node
       cParamChildren = cParamNode.getChildNodes();
       // the expected return value is the first child
       cParamChild = cParamChildren.item(0);
       // if there is no body, return an empty string
       if (cParamChild == null) {
          // An empty element yields "" rather than null, so callers can call String methods on the
          // result.
          return("");
       }
       // get the value
       return(cParamChild.getNodeValue());
    } // getElementContents


    // Output a XML document describing the album status
    public String toXML() {

       // Values passed through PxUtility.XMLEscape are escaped. The others are inserted as they
       // stand, so they must not contain markup characters.
       StringBuffer cXML = new StringBuffer("");
       ShippingInfo cShipInfo;
       AlbumOrder cAlbumOrder;
       StatusUpdate cStatusUpdate;

       cXML.append( "<?xml version=\"1.0\"?>\n" );
       cXML.append( "<!DOCTYPE PxAlbumStatus>\n" );
       // A null partner or title is written as the text "null", because string concatenation
       // converts null that way.
       cXML.append( "<PxAlbumStatus sender=\"TELVEFEN\" receiver=\"" + ( ( null == m_strPartner ) ? null : PxUtility.XMLEscape( m_strPartner ) ) + "\">\n" );
       cXML.append( " <AlbumID>" + PxUtility.XMLEscape( m_strAlbumID ) + "</AlbumID>\n" );
       cXML.append( " <AlbumTitle>" + ( ( null == m_strTitle ) ? null : PxUtility.XMLEscape( m_strTitle ) ) + "</AlbumTitle>\n" );
       cXML.append( " <ProductSKU>" + m_strProductSKU + "</ProductSKU>\n" );
       cXML.append( " <ProductID>" + m_iProductID + "</ProductID>\n" );
       cXML.append( " <FirstPageRenderURL>" + PxUtility.XMLEscape( m_strRenderUrl ) + "</FirstPageRenderURL>\n" );
       cXML.append( " <ImageResolution>" + ( ( m_bResolutionOkay ) ? "GOOD" : "LOW" ) + "</ImageResolution>\n" );

       // Album costs
       cXML.append( " <TotalCost>" + Double.toString( (double)m_iTotalCost100 / 100.0 ) + "</TotalCost>\n" );
       // Each cost is its hundredths divided by 100, so 1999 becomes 19.99; fromXML multiplies
       // back.
       cXML.append( " <FirstItemCost>" + Double.toString( (double)m_iFirstItemCost100 / 100.0 ) + "</FirstItemCost>\n" );
       cXML.append( " <CopyCost>" + Double.toString( (double)m_iCopyCost100 / 100.0 ) + "</CopyCost>\n" );
       cXML.append( " <TotalWholesaleCost>" + Double.toString( (double)m_iTotalWholesaleCost100 / 100.0 ) + "</TotalWholesaleCost>\n" );
       cXML.append( " <FirstItemWholesaleCost>" + Double.toString( (double)m_iFirstItemWholesaleCost100 / 100.0 ) + "</FirstItemWholesaleCost>\n" );
       cXML.append( " <CopyWholesaleCost>" + Double.toString( (double)m_iCopyWholesaleCost100 / 100.0 ) + "</CopyWholesaleCost>\n" );

       // Shipping information
       cXML.append( "<ShippingWeight>" + Integer.toString( m_iShipWeightOunces ) + "</ShippingWeight>\n" );
       // Requires m_vShippingInfo to be set. Writes one <ShippingCosts> block per entry, in Vector
       // order.
       for( int i = 0 ; i < m_vShippingInfo.size() ; i++ ) {
          cShipInfo = (ShippingInfo)( m_vShippingInfo.elementAt( i ) );
          cXML.append( " <ShippingCosts>\n" );
          cXML.append( "  <Method>" + cShipInfo.m_strMethod + "</Method>\n" );
          cXML.append( "  <ShipCost>" + Double.toString( (double)cShipInfo.m_iShippingCost100 / 100.0 ) + "</ShipCost>\n" );
          cXML.append( " </ShippingCosts>\n" );
       }
       
       // Order status history
       if (m_vAlbumOrders.size() != 0)
          cXML.append( " <OrderStatusHistory>\n" );
       // The history wrapper is written only when there is at least one order; fromXML treats a
       // missing section as no orders.
       for( int i = 0 ; i < m_vAlbumOrders.size() ; i++ ) {
          cAlbumOrder = (AlbumOrder)( m_vAlbumOrders.elementAt( i ) );
          cXML.append( "  <TelvefenOrder>\n");
          cXML.append( "   <TelvefenOrderID>" + cAlbumOrder.m_strOrderID + "</TelvefenOrderID>\n" );
          cXML.append( "   <FulfillerOrderID>" + PxUtility.XMLEscape( cAlbumOrder.m_strFulfillerOrderID ) + "</FulfillerOrderID>\n" );
          cXML.append( "   <FulfillerNotes>" + PxUtility.XMLEscape( cAlbumOrder.m_strFulfillerNotes ) + "</FulfillerNotes>\n" );
          cXML.append( "   <PartnerOrderID>" + PxUtility.XMLEscape( cAlbumOrder.m_strPartnerOrderID ) + "</PartnerOrderID>\n" );
          cXML.append( "   <PartnerOrderItemID>" + PxUtility.XMLEscape( cAlbumOrder.m_strPartnerOrderItemID ) + "</PartnerOrderItemID>\n" );
          cXML.append( "   <TrackingNumber>" + PxUtility.XMLEscape( cAlbumOrder.m_strTrackingNumber ) + "</TrackingNumber>\n" );
          cXML.append( "   <Shipper>" + PxUtility.XMLEscape( cAlbumOrder.m_strShipper ) + "</Shipper>\n" );
          for( int j = 0 ; j < cAlbumOrder.m_vStatusUpdates.size() ; j++ ) {
             cStatusUpdate = (StatusUpdate)( cAlbumOrder.m_vStatusUpdates.elementAt( j ) );
             // A fresh DateFormat is made per update because DateFormat instances are not
             // thread-safe. LONG/LONG in the default locale must match the parse in fromXML.
             DateFormat cDateFormat = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG );
             cXML.append( "   <StatusUpdate>\n");
             cXML.append( "    <Status>" + cStatusUpdate.m_strStatus + "</Status>\n" );
             cXML.append( "    <UpdateTime>" + cDateFormat.format( cStatusUpdate.m_cUpdateTime ) + "</UpdateTime>\n" );
             cXML.append( "   </StatusUpdate>\n");
          }
          cXML.append( "  </TelvefenOrder>\n" );
       }
       // Uses the same condition as the opening tag so the wrapper stays balanced.
       if (m_vAlbumOrders.size() != 0)
          cXML.append( " </OrderStatusHistory>\n" );

       // Specific information for each album product type
       if (m_strProductType.equals("ALBUM")) {
          // Internal codes ALBUM, CALNDR and CARD map to Book, Calendar and Card. Any other code
          // writes no <ProductType>, which fromXML then rejects because the element must occur
          // once.
          String strPrintOption = "Single";
          // Printing is Double only when the two-sided bit is set; all other bits are dropped
          // here.
          if ((m_iPrintOptions & PxAlbum.PRINT_TWO_SIDED) != 0)    // 2-sided printing
             strPrintOption = "Double";
          cXML.append( " <ProductType>Book</ProductType>\n" );
          cXML.append( " <BookOptions>\n" );
          cXML.append( "  <NumPages>" + m_iPageCount + "</NumPages>\n" );
          cXML.append( "  <CoverType>" + m_strCoverType + "</CoverType>\n" );
          cXML.append( "  <CoverColor>" + m_strCoverColor + "</CoverColor>\n" );
          cXML.append( "  <Lamination>" + m_strLamination + "</Lamination>\n" );
          cXML.append( "  <SlipCase>" + m_strSlipCase + "</SlipCase>\n" );
          cXML.append( "  <Printing>" + strPrintOption + "</Printing>\n" );
          cXML.append( " </BookOptions>\n" );
       } else {
          if (m_strProductType.equals("CALNDR")) {
             cXML.append( " <ProductType>Calendar</ProductType>\n" );
             cXML.append( " <CalendarOptions>\n" );
             cXML.append( "  <NumMonths>" + m_iPageCount + "</NumMonths>\n" );
             cXML.append( " </CalendarOptions>\n" );
          } else {
             if (m_strProductType.equals("CARD")) {
                
                cXML.append( " <ProductType>Card</ProductType>\n" );
                cXML.append( " <CardOptions>\n" );
                cXML.append( "  <Package>" + m_iPackage + "</Package>\n" );
                cXML.append( " </CardOptions>\n" );
             }
          }
       }

       cXML.append( "</PxAlbumStatus>\n" );

       return(cXML.toString());
    } // toXML


    // Fetch the XML in the passed buffer and set the elements of this object based
    // on the content.
    public void fromXML(String strDocument) throws Exception {
 
       // Fields missing from the document keep their current values. Orders are appended to
       // m_vAlbumOrders rather than replacing it, so parsing twice into one object accumulates
       // orders.
       StringReader strReader = new StringReader(strDocument);
       InputSource cInputSource = new InputSource(strReader);
       DOMParser cDomParser = new DOMParser();
       Document cXMLDoc;
       Element cDocElement;

       Element cSection;
       Element cOrder;
       Element cShipInfo;
       Element cUpdate;
       NodeList cSections;
       NodeList cOrders;
       NodeList shipList;
       NodeList updates;
       StatusUpdate cStatusUpdate;
       AlbumOrder cAlbumOrder;
       ShippingInfo cShippingInfo;

       String strValue;

       // Never resolve external entities or external DTDs
       cDomParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
       // These features take effect only when set before parse() below.
       cDomParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
       // Stops the nonvalidating parser from fetching an external DTD named in a DOCTYPE; the
       // DOCTYPE that toXML writes names none.
       cDomParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

       // Parse the document and verify that we have a valid album status element
       cDomParser.parse(cInputSource);
       cXMLDoc = cDomParser.getDocument();
       cDocElement = cXMLDoc.getDocumentElement();
       // Any other root element is rejected before any field is touched.
       if (!cDocElement.getTagName().equals(("PxAlbumStatus")))
          throw new Exception("Album status XML document element is not <PxAlbumStatus>" );

       // Fetch the pertinent tokens and store them away...
       m_strAlbumID = getElementContents(cDocElement, "AlbumID");
       m_strTitle = getElementContents(cDocElement, "AlbumTitle");
       m_strProductSKU = getElementContents(cDocElement, "ProductSKU");
       // parseInt throws on an empty or non-numeric value, which aborts the parse with the earlier
       // fields already overwritten.
       m_iProductID = Integer.parseInt(getElementContents(cDocElement, "ProductID"));
       m_strRenderUrl = getElementContents(cDocElement, "FirstPageRenderURL");
       // The match is case-insensitive. Anything but GOOD, including an empty element, counts as
       // low resolution.
       if (getElementContents(cDocElement, "ImageResolution").compareToIgnoreCase("GOOD") == 0)
          m_bResolutionOkay = true;
       else
          m_bResolutionOkay = false;
       
       // Math.round undoes binary rounding: "19.99" times 100 is 1998.9999999999998, which rounds
       // to 1999, where a plain cast would give 1998.
       m_iTotalCost100 = (int)Math.round(Double.parseDouble(getElementContents(cDocElement, "TotalCost"))*100.0);
       m_iFirstItemCost100 = (int)Math.round(Double.parseDouble(getElementContents(cDocElement, "FirstItemCost"))*100.0);
       m_iCopyCost100 = (int)Math.round(Double.parseDouble(getElementContents(cDocElement, "CopyCost"))*100.0);
       m_iTotalWholesaleCost100 = (int)Math.round(Double.parseDouble(getElementContents(cDocElement, "TotalWholesaleCost"))*100.0);
       m_iFirstItemWholesaleCost100 = (int)Math.round(Double.parseDouble(getElementContents(cDocElement, "FirstItemWholesaleCost"))*100.0);
       m_iCopyWholesaleCost100 = (int)Math.round(Double.parseDouble(getElementContents(cDocElement, "CopyWholesaleCost"))*100.0);

       // Shipping information
       m_iShipWeightOunces = Integer.parseInt(getElementContents(cDocElement, "ShippingWeight"));
       // Replaced on every call, unlike m_vAlbumOrders.
       m_vShippingInfo = new Vector();
       // Matches ShippingCosts at any depth, in document order.
       shipList = cDocElement.getElementsByTagName("ShippingCosts");
       for (int i = 0 ; i < shipList.getLength() ; i++) {
          cShippingInfo = new ShippingInfo();
          cShipInfo = (Element)shipList.item( i );
          cShippingInfo.m_strMethod = getElementContents(cShipInfo, "Method");
          cShippingInfo.m_iShippingCost100 = (int)Math.round(Double.parseDouble(getElementContents(cShipInfo, "ShipCost"))*100.0);
          m_vShippingInfo.addElement(cShippingInfo);
       }

       // Validate the order status history document section
       cSections = cDocElement.getElementsByTagName("OrderStatusHistory");
       // Exactly one section is read; zero sections or several leave the order list unchanged
       // without error.
       if (cSections.getLength() == 1) {
          // There will and must only be one order status history section
          cSection = (Element)cSections.item( 0 );

          // Extract the information for each order associated with the stated user album id
          // Fetch all TelvefenOrder elements in a single call
          cOrders = cSection.getElementsByTagName("TelvefenOrder");
          // Each order's required elements must appear exactly once inside that order, or the
          // whole parse throws.
          for( int ii = 0; ii < cOrders.getLength(); ii++ ) {
             cOrder = (Element)cOrders.item( ii );
             cAlbumOrder = new AlbumOrder();
             cAlbumOrder.m_strOrderID = getElementContents(cOrder, "TelvefenOrderID");
             cAlbumOrder.m_strFulfillerOrderID = getElementContents(cOrder, "FulfillerOrderID");
             cAlbumOrder.m_strFulfillerNotes = getElementContents(cOrder, "FulfillerNotes");
             cAlbumOrder.m_strTrackingNumber = getElementContents(cOrder, "TrackingNumber");
             cAlbumOrder.m_strShipper = getElementContents(cOrder, "Shipper");
             // The defaults are set before the try so that a missing partner element leaves ""
             // rather than null.
             cAlbumOrder.m_strPartnerOrderID = "";
             cAlbumOrder.m_strPartnerOrderItemID = "";
             try {
                // If PartnerOrderID is missing, neither id is read. If only PartnerOrderItemID is
                // missing, the order id is kept.
                cAlbumOrder.m_strPartnerOrderID = getElementContents(cOrder, "PartnerOrderID");
                cAlbumOrder.m_strPartnerOrderItemID = getElementContents(cOrder, "PartnerOrderItemID");
             } catch( Exception ignore ) {
                // and the values are defaulted to empty
             }
             // Collects only the status updates within this order.
             updates = cOrder.getElementsByTagName("StatusUpdate");
             cAlbumOrder.m_vStatusUpdates = new Vector();
             for( int j = 0; j < updates.getLength(); j++ ) {
                cUpdate = (Element)updates.item( j );
                cStatusUpdate = new StatusUpdate();
                cStatusUpdate.m_strStatus = getElementContents(cUpdate, "Status");
                strValue = getElementContents(cUpdate, "UpdateTime");
                // Throws ParseException unless the text matches the default-locale LONG format
                // that toXML writes.
                cStatusUpdate.m_cUpdateTime = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG ).parse(strValue);
                cAlbumOrder.m_vStatusUpdates.addElement(cStatusUpdate);
             }
             m_vAlbumOrders.addElement(cAlbumOrder);
          } // for
       } // if
       
       // Now get any order option elements that are present
       strValue = getElementContents(cDocElement, "ProductType");
       // A missing ProductType throws. An unrecognised value leaves the product type and options
       // as they were.
       if (strValue.equals("Book")) {
          m_strProductType = "ALBUM";
          cSections = cDocElement.getElementsByTagName("BookOptions");
          if (cSections.getLength() != 1)
             throw new Exception("Invalid <BookOptions> element specified." );
          cSection = (Element)(cSections.item(0));
          m_strCoverType = getElementContents(cSection, "CoverType");
          m_strCoverColor = getElementContents(cSection, "CoverColor");
          m_strLamination = getElementContents(cSection, "Lamination");
          m_strSlipCase = getElementContents(cSection, "SlipCase");
          m_iPageCount = Integer.parseInt(getElementContents(cSection, "NumPages"));
          strValue = getElementContents(cSection, "Printing");
          // Reset so that a bit from an earlier value does not survive.
          m_iPrintOptions = 0;        // default
          if (strValue.equals("Double"))
             m_iPrintOptions = PxAlbum.PRINT_TWO_SIDED;
       } else if (strValue.equals("Calendar")) {
          m_strProductType = "CALNDR";
          cSections = cDocElement.getElementsByTagName("CalendarOptions");
          if (cSections.getLength() != 1)
             throw new Exception("Invalid <CalendarOptions> element specified." );
          cSection = (Element)(cSections.item(0));
          m_iPageCount = Integer.parseInt(getElementContents(cSection, "NumMonths"));
       } else if (strValue.equals("Card")) {
          m_strProductType = "CARD";
          cSections = cDocElement.getElementsByTagName("CardOptions");
          if (cSections.getLength() != 1)
             throw new Exception("Invalid <CardOptions> element specified." );
          cSection = (Element)(cSections.item(0));
          m_iPackage = Integer.parseInt(getElementContents(cSection, "Package"));
       }

    } // fromXML


    // Connect to Telvefen and get album status information
    public static PxAlbumStatus GetAlbumStatus(String strAlbumID,
                                               String strTelvefenURL,
                                               String strExtraParams)
                                  throws Exception {

       // Connect to the Telvefen site specified in strTelvefenURL

       String strURL = strTelvefenURL + "Album.psp?Cmd=GetAlbumStatus&" +
                                      "AlbumID=" + strAlbumID;
       // strTelvefenURL must end with "/" because Album.psp is appended directly. strExtraParams
       // is appended verbatim, so it must begin with "&".
       if (strExtraParams != null)
       {
          strURL += strExtraParams;
       }

       URL url = new URL( strURL );
       HttpURLConnection connection = (HttpURLConnection) url.openConnection();

       // Send the request
       connection.setRequestMethod( "GET" );
       // A GET request carries no body.
       connection.setDoOutput( false );
       // getInputStream below throws an IOException for an HTTP error status, so an error page
       // never reaches the parser.
       connection.connect();

       // Read the data back
       InputStream  cInputStream = connection.getInputStream();

       // Convert the returned data from a byte stream into a string, decoded once all of it is read
       byte[] buf = new byte[8192];
       // Bytes are collected first because decoding each 8192-byte chunk separately could split a
       // multibyte character.
       ByteArrayOutputStream cBytes = new ByteArrayOutputStream();
       String strDocument;
       try {
          while( true ) {
             int iReadCount = cInputStream.read( buf );
             if( iReadCount == -1 )
                break;
             cBytes.write( buf, 0, iReadCount );
          }
       } finally {
          // The stream is closed and the connection released even if a read fails.
          cInputStream.close();
          connection.disconnect();
       }
       // Decodes with the platform default charset; a charset given in the content type is not
       // applied.
       strDocument = cBytes.toString();

       // Now convert the XML data into the appropriate object; the type may carry a charset
       String ct = connection.getContentType();
       // startsWith accepts parameters such as "text/xml; charset=UTF-8". Other types are rejected
       // only after the body has been read.
       if ((null == ct) || !ct.startsWith( "text/xml" ))
          throw new Exception( "Unexpected return type from GetAlbumStatus of " + ( connection.getContentType() ) );
       PxAlbumStatus cStatus = new PxAlbumStatus();
       // Parse errors propagate to the caller.
       cStatus.fromXML(strDocument);
       return(cStatus);

    } // GetAlbumStatus

}
