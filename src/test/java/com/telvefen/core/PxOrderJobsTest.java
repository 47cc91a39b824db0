/*
 * Drives the album, order and submit-order handlers of a PxTestSite, and calls PxDirect,
 * PxDefaultCalculator and PxAlbumStatus directly, asserting amounts in cents for the demo
 * partner's product 10. Each handler test first calls site(), which opens a fresh site, creates
 * demo user u1 and one photo book album, and keeps its id in m_strAlbum. album(), submit(),
 * direct() and row() all read m_cSite, so they work only after site() has run. Results are checked
 * both in the responses and by querying the site database through row(). The calculator, address
 * and status round-trip tests need no site.
 */
package com.telvefen.core;

import static org.junit.Assert.*;

import com.telvefen.commerce.PxOrderCalculator;
import java.io.ByteArrayOutputStream;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Pricing, album options and status, orders, fulfilment and partner order submission,
 * with the prices of the sample partner demo and the photo book, product 10.
 */
public class PxOrderJobsTest {
  /**
   * Ship-to address used by the fulfilment requests and by ORDER. Tests swap its street for a PO
   * box to provoke the address error, and its state and country to ship abroad.
   */
  static final String SHIP = "<ShipAddress><FirstName>Ann</FirstName><LastName>Lee</LastName>"
    + "<Address1>1 Main St</Address1><City>Town</City><State>CA</State><ZipCode>94566</ZipCode>"
    + "<Country>USA</Country><Phone>555-0100</Phone><Email>a@example.com</Email></ShipAddress>";

  /** A site with demo's user u1 and his photo book (product 10, package 10: cover and 3 pages). */
  PxTestSite m_cSite;
  /**
   * Album id returned by CreateAlbumFromXML in site(); tests pass it as the ID or AlbumID
   * parameter.
   */
  String m_strAlbum;

  /**
   * Extra property name and value pairs go to PxTestSite, as albumStatus does with a minimum
   * resolution. The album holds one image, with product and package 10.
   */
  PxTestSite site(String... astrProps) throws Throwable {
    m_cSite = new PxTestSite(astrProps).open();
    // the shipped upload settings, with the upload folder of this site's copy
    m_cSite.m_cProps.setProperty("telvefen.site.fulfillment.uploadImageDir", m_cSite.file("upload").getPath() + "/");
    PxUser cUser = PxUser.newUser(m_cSite.m_cDb, "demo", "u1");
    m_strAlbum = direct().CreateAlbumFromXML(cUser.getId(), "<PxAlbumInfo><ProductID>10</ProductID>"
      + "<PackageID>10</PackageID><Description>Trip</Description><Images><Image><ImageLocator>"
      + "<HiResLocator>http://h/a.jpg</HiResLocator></ImageLocator></Image></Images></PxAlbumInfo>", 0, null);
    return m_cSite;
  }

  PxDirect direct() {
    // Builds a new PxDirect over the site's image support, database and properties on each call,
    // for calls made without the HTTP handlers; the third argument is null.
    return new PxDirect(m_cSite.m_cImageSupport, m_cSite.m_cDb, null, m_cSite.m_cProps);
  }

  MockHttpServletResponse album(String strCmd, String... astrParams) throws Throwable {
    // Puts Cmd and strCmd in front of the caller's pairs, so album("X", "ID", "7") sends Cmd=X and
    // ID=7 to PxAlbumHandler as Album.psp.
    String[] a = new String[astrParams.length + 2];
    a[0] = "Cmd";
    a[1] = strCmd;
    System.arraycopy(astrParams, 0, a, 2, astrParams.length);
    return m_cSite.run(PxAlbumHandler.class, strCmd, PxTestSite.request("Album.psp", a));
  }

  String submit(String strCmd, String... astrParams) throws Throwable {
    // Unlike album(), this passes the caller's pairs unchanged and adds no Cmd parameter; the
    // command name reaches only run().
    return m_cSite.run(PxSubmitOrderHandler.class, strCmd,
      PxTestSite.request("SubmitOrder.psp", astrParams)).getContentAsString();
  }

  /** The first column of the first row of a query, as text. */
  String row(String strQuery, String... astrParams) throws Exception {
    // Binds each parameter as a string, in order from index 1. A query with no row gives null,
    // while a count query always gives a row, such as "0".
    try (PreparedStatement ps = m_cSite.m_cDb.prepareStatement(strQuery)) {
      for (int i = 0; i < astrParams.length; i++)
        ps.setString(i + 1, astrParams[i]);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  /** Job 1: the options page (Pass=2), order later (Pass=3), repricing, and the cart redirect. */
  @Test
  public void albumOptions() throws Throwable {
    site();
    // Pass=2 renders the options page: 29.95 for the first copy and 26.95 for each further one,
    // which is 10 percent off (2995 x 0.9 = 2695.5, shown as 26.95). The page must hold no "***".
    String strPage = album("ShowAlbum", "User", "u1", "Partner", "demo", "ID", m_strAlbum,
      "Pass", "2", "Desc", "Trip").getContentAsString();
    assertTrue(strPage, strPage.contains("Price <span id=\"ItemPrice\">29.95</span>, each further copy <span id=\"ExtraItemPrice\">26.95</span>"));
    assertTrue(strPage, strPage.contains(">Add to cart</button>"));
    assertFalse(strPage, strPage.contains("***"));
    // Pass=3 renders the same album with the order-later text.
    assertTrue(album("ShowAlbum", "User", "u1", "Partner", "demo", "ID", m_strAlbum,
      "Pass", "3", "Desc", "Trip").getContentAsString().contains("order it later"));

    // PriceAlbumOptions reprices from the request: 29.95 + 15.00 for Leather + 5.00 for lamination
    // = 49.95.
    strPage = album("PriceAlbumOptions", "ID", m_strAlbum, "User", "u1", "RefID", "R1",
      "CoverType", "Leather", "CoverColor", "Red", "Lamination", "1", "SlipCase", "0").getContentAsString();
    assertTrue(strPage, strPage.contains("<span id=\"ItemPrice\">49.95</span>"));   // + 15.00 + 5.00
    assertTrue(strPage, strPage.contains(">Change cart item</button>"));
    // ModifyAlbumOptions reads the stored album, which PriceAlbumOptions left unchanged, so the
    // base 29.95 shows again.
    strPage = album("ModifyAlbumOptions", "ID", m_strAlbum, "User", "u1", "RefID", "R1").getContentAsString();
    assertTrue(strPage, strPage.contains("<span id=\"ItemPrice\">29.95</span>"));   // nothing stored yet

    // After UpdateAlbumOptions, the album with Status=3 is the one named in the redirect to the
    // cart, together with the RefID, and it holds Leather with lamination.
    MockHttpServletResponse r = album("UpdateAlbumOptions", "ID", m_strAlbum, "Partner", "demo",
      "RefID", "R1", "CoverType", "Leather", "CoverColor", "Red", "Lamination", "1", "SlipCase", "0");
    String strCopy = row("select AlbumID from PxAlbum where Status=3");
    assertEquals("https://www.example.com/cart?AlbumID=" + strCopy + "&RefID=R1", r.getRedirectedUrl());
    assertEquals("Leather", row("select CoverType from PxAlbum where AlbumID=? and Lamination=1", strCopy));
  }

  /** Job 2: GetAlbumStatus reads PxPricingInfo and answers PxAlbumStatus XML, resolution checked. */
  @Test
  public void albumStatus() throws Throwable {
    // The minimum resolution is set so high that the resolution check must fail, and the album
    // then records a negative MinImageResolution.
    site("telvefen.fulfillment.ALBUM.minResolution", "100000");
    // Two copies to Canada come to 29.95 + 26.95 retail and 12.50 + 11.25 wholesale. The only
    // shipping method is 24.95 plus 5.00 for the second copy, and the weight is 2 x 32 ounces.
    MockHttpServletResponse r = album("GetAlbumStatus", "AlbumID", m_strAlbum, "Quantity", "2", "Country", "CAN");
    assertEquals("text/xml;charset=UTF-8", r.getContentType());
    PxAlbumStatus s = new PxAlbumStatus();
    s.fromXML(r.getContentAsString());
    assertEquals(3, s.m_iPageCount);
    assertEquals(2995, s.m_iFirstItemCost100);
    assertEquals(2995 + 2695, s.m_iTotalCost100);
    assertEquals(1250 + 1125, s.m_iTotalWholesaleCost100);
    assertEquals(1, s.m_vShippingInfo.size());
    assertEquals(2495 + 500, ((PxAlbumStatus.ShippingInfo)s.m_vShippingInfo.elementAt(0)).m_iShippingCost100);
    assertEquals(64, s.m_iShipWeightOunces);
    assertFalse(s.m_bResolutionOkay);
    assertTrue(Integer.parseInt(row("select MinImageResolution from PxAlbum where AlbumID=?", m_strAlbum)) < 0);

    // Called directly for one copy to California, USA, the answer lists two shipping methods, the
    // second being EXP at 14.95 with no further-copy charge.
    s.fromXML(direct().GetAlbumStatus(m_strAlbum, "http://localhost/", false, 1, "CA", "94566", "USA", null));
    assertEquals(2, s.m_vShippingInfo.size());
    assertEquals("EXP", ((PxAlbumStatus.ShippingInfo)s.m_vShippingInfo.elementAt(1)).m_strMethod);
    assertEquals(1495, ((PxAlbumStatus.ShippingInfo)s.m_vShippingInfo.elementAt(1)).m_iShippingCost100);
  }

  /** Job 3: DoAlbumFulfillment orders a saved album; the address is checked. */
  @Test
  public void albumFulfillment() throws Throwable {
    site();
    // Two copies by EXP, with partner order and item ids and the shared address.
    String strOrder = "<PxFulfillAlbumOrder><AlbumOrder><AlbumID>" + m_strAlbum + "</AlbumID>"
      + "<Quantity>2</Quantity><ShippingMethod>EXP</ShippingMethod><PartnerOrderID>P1</PartnerOrderID>"
      + "<PartnerOrderItemID>P1-1</PartnerOrderItemID></AlbumOrder>" + SHIP + "</PxFulfillAlbumOrder>";
    String strOut = album("DoAlbumFulfillment", "XML", strOrder).getContentAsString();
    String strId = row("select OrderID from PxOrder");
    // The answer is result code 0, a message, then the new order id for the album, each line
    // ending in a newline.
    assertEquals("DoAlbumFulfillment=0\nSuccessfully ordered\nOrderId for " + m_strAlbum + "=" + strId + "\n", strOut);
    assertEquals("EXP", row("select ShippingMethod from PxOrder where PartnerOrderID='P1'"));
    assertEquals("1795", row("select ShippingCost from PxOrder"));   // 14.95 + 3.00
    // The item price is 29.95 + 26.95 = 56.90 for the two copies.
    assertEquals("5690", row("select Price from PxOrderItem where OrderID=? and Quantity=2", strId));
    assertEquals("3", row("select Status from PxAlbum where AlbumID=?", m_strAlbum));

    // Ordering the same XML again through PxDirect returns only the order-id line and adds a
    // second PxOrderItem for the album.
    assertTrue(direct().DoAlbumFulfillment(strOrder).startsWith("OrderId for " + m_strAlbum + "="));
    assertEquals("2", row("select count(*) from PxOrderItem where AlbumID=?", m_strAlbum));
    // With a PO box as the street, the address is refused and the handler answers -6.
    strOut = album("DoAlbumFulfillment", "XML", strOrder.replace("1 Main St", "PO Box 9")).getContentAsString();
    assertTrue(strOut, strOut.startsWith("DoAlbumFulfillment=-6\n"));
  }

  /** Job 4: GetOrderStatus answers well-formed XML; SetOrderStatus records the lab's reports. */
  @Test
  public void orderTracking() throws Throwable {
    site();
    // A minimal order holding only the album and partner order id P1, so that the status lookups
    // have an order to find.
    direct().DoAlbumFulfillment("<PxFulfillAlbumOrder><AlbumOrder><AlbumID>" + m_strAlbum + "</AlbumID>"
      + "<PartnerOrderID>P1</PartnerOrderID></AlbumOrder>" + SHIP + "</PxFulfillAlbumOrder>");
    // the print lab has taken the order
    try (PreparedStatement ps = m_cSite.m_cDb.prepareStatement(
        "update PxOrderItem set FulfillerOrderID='LAB7', Status=10")) {
      // Setting FulfillerOrderID on every item lets SetOrderStatus find the item by the lab's id,
      // LAB7.
      ps.executeUpdate();
    }
    // GetOrderStatus by Telvefen order id must parse as XML with root PxOrderStatus and report the
    // album's 3 pages.
    org.w3c.dom.Document d = parse(album("GetOrderStatus", "TelvefenID", row("select OrderID from PxOrder")).getContentAsString());
    assertEquals("PxOrderStatus", d.getDocumentElement().getTagName());
    assertEquals("LAB7", d.getElementsByTagName("FulfillerOrderID").item(0).getTextContent());
    assertEquals("3", d.getElementsByTagName("NumPages").item(0).getTextContent());

    // Lab reports map to numeric item statuses: Printing with PASS gives 40, and Shipping with
    // FAIL gives -10.
    album("SetOrderStatus", "OrderID", "LAB7", "ItemID", m_strAlbum, "Stat", "Printing", "Res", "PASS");
    assertEquals("40", row("select Status from PxOrderItem"));
    album("SetOrderStatus", "OrderID", "LAB7", "ItemID", m_strAlbum, "Stat", "Shipping", "Res", "FAIL");
    assertEquals("-10", row("select Status from PxOrderItem"));

    // A lookup by partner order id P1 alone must find the single order.
    d = parse(direct().GetOrderStatus(null, "P1", null, true));
    assertEquals(1, d.getElementsByTagName("TelvefenOrder").getLength());
  }

  /**
   * Uses the JDK's default DocumentBuilder, so a malformed response fails the test with an
   * exception.
   */
  static org.w3c.dom.Document parse(String strXML) throws Exception {
    return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new org.xml.sax.InputSource(new java.io.StringReader(strXML)));
  }

  static final String ORDER = "<PxOrderRequest><Partner>demo</Partner><UserId>u5</UserId>"
    + "<AuthString>x</AuthString><ProcessOrder>YES</ProcessOrder><ImagesValid>YES</ImagesValid>"
    + "<PartnerOrderId>PO5</PartnerOrderId><ShippingMethod>EXP</ShippingMethod>" + SHIP
    + "<PxOrderItem><Quantity>2</Quantity><ProductId>10</ProductId><PartnerOrderItemId>I1</PartnerOrderItemId>"
    + "<PxAlbumInfo><Description>Trip</Description><PxBookInfo><CoverColor>Red</CoverColor>"
    + "<CoverType>Leather</CoverType><PrintOptions>0</PrintOptions><RenderOptions>0</RenderOptions></PxBookInfo>"
    + "<PxPrintPage><PageXML><![CDATA[<PrintPageInfo Version=\"1.0.1\" Width=\"800\" Height=\"800\" NumItems=\"1\">"
    + "<PrintItem Left=\"50\" Top=\"50\" Right=\"750\" Bottom=\"750\" Type=\"Image\" ImageRef=\"http://h/a.jpg\">"
    + "<Image Rotate=\"0\" Fill=\"0\" Scale=\"100\" dx=\"0\" dy=\"0\"/></PrintItem></PrintPageInfo>]]></PageXML></PxPrintPage>"
    + "@PAGE@</PxAlbumInfo></PxOrderItem></PxOrderRequest>";

  /** Job 5: SubmitOrder through the default submit-order handler. */
  @Test
  public void submitOrder() throws Throwable {
    site();
    // After authentication, the context holds the default submit-order handler and no upload
    // handler.
    assertTrue(submit("Authenticate", "XML", "<PxAuthenticateRequest><Partner>demo</Partner>"
      + "<UserId>u5</UserId><AuthString>x</AuthString></PxAuthenticateRequest>").contains("<Status>Valid</Status>"));
    assertTrue(m_cSite.m_cContext.getAttribute("com.telvefen.JPxSubmitOrderHandler") instanceof PxDefaultSubmitOrderHandler);
    assertNull(m_cSite.m_cContext.getAttribute("com.telvefen.JPxUploadHandler"));
    // An upload request for a 10-byte image. The answer gives an upload URL built from the
    // reference's path, and NotUploaded while no file is there.
    String strUploadReq = "<PxImageUploadRequest><Partner>demo</Partner><UserId>u5</UserId><AuthString>x</AuthString>"
      + "<ImageReference>http://h/pics/a.jpg</ImageReference><FileSize>10</FileSize><ModifiedTime>0</ModifiedTime>"
      + "<Description>a</Description><Updating>NO</Updating></PxImageUploadRequest>";
    assertEquals("<PxImageUploadRequestResponse>\n <ImageUploadUrl>http://localhost:8080/upload/pics/a.jpg</ImageUploadUrl>\n"
      + "<Status>NotUploaded</Status>\n</PxImageUploadRequestResponse>\n", submit("ImageUploadReq", "XML", strUploadReq));
    // Once a file of the declared 10 bytes exists at that path, the same request answers Valid.
    java.nio.file.Files.write(m_cSite.file("upload/pics/a.jpg").toPath(), new byte[10]);
    assertTrue(submit("ImageUploadReq", "XML", strUploadReq).contains("<Status>Valid</Status>"));

    // two pages (cover and one page), Leather: 44.95, a copy 40.45; EXP 14.95 + 3.00; CA tax 7.25%
    String strOrder = ORDER.replace("@PAGE@", ORDER.substring(ORDER.indexOf("<PxPrintPage>"), ORDER.indexOf("@PAGE@")));
    String strOut = submit("OrderReq", "XML", strOrder);
    String strId = row("select OrderID from PxOrder");
    assertTrue(strOut, strOut.startsWith("<PxOrderRequestResponse>\n <OrderId>" + strId
      + "</OrderId>\n<ItemInfo>\n <PartnerOrderItemId>I1</PartnerOrderItemId>"));
    assertEquals("8540", row("select Price from PxOrderItem where OrderID=? and PartnerOrderItemID='I1'", strId));
    assertEquals("8540 619 1795 10954 EXP", row("select SubTotal||' '||SalesTax||' '||ShippingCost||' '||GrandTotal"
      + "||' '||ShippingMethod from PxOrder where PartnerOrderID='PO5'"));
    // Both print pages are stored for the ordered album.
    assertEquals("2", row("select count(*) from PxPrintPage where RefID=(select AlbumID from PxOrderItem)"));

    // to Canada (INTL: 24.95, each further copy 5.00, no tax), with a 4x6 print (0.49) that keeps its price
    String strPrint = "<PxOrderItem><ProductId>1</ProductId><PartnerOrderItemId>P1</PartnerOrderItemId>"
      + ORDER.substring(ORDER.indexOf("<PxPrintPage>"), ORDER.indexOf("@PAGE@")) + "</PxOrderItem></PxOrderRequest>";
    // A second order, PO6, goes to Ontario, Canada by INTL, with a print item of product 1
    // inserted before the closing tag.
    strOrder = strOrder.replace("PO5", "PO6").replace("EXP", "INTL").replace("<State>CA", "<State>ON")
      .replace("USA", "CAN").replace("</PxOrderRequest>", strPrint);
    // cXML carries the order deflated with java.util.zip and then Base64-encoded.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try (DeflaterOutputStream ds = new DeflaterOutputStream(os)) {
      ds.write(strOrder.getBytes("UTF-8"));
    }
    strOut = submit("OrderReq", "cXML", Base64.getEncoder().encodeToString(os.toByteArray()));
    assertTrue(strOut, strOut.startsWith("<PxOrderRequestResponse>\n <OrderId>"));
    strId = row("select OrderID from PxOrder where PartnerOrderID='PO6'");
    // The print keeps its 0.49. The subtotal is 85.40 + 0.49 = 85.89 with no tax, and 85.89 +
    // 54.90 shipping = 140.79.
    assertEquals("49", row("select Price from PxOrderItem where OrderID=? and PartnerOrderItemID='P1'", strId));
    assertEquals("8589 0 5490 14079", row("select SubTotal||' '||SalesTax||' '||ShippingCost||' '||GrandTotal"
      + " from PxOrder where OrderID=?", strId));

    // FinalizeOrderReq on the highest ordered album id reaches the default handler, which answers
    // with a message instead.
    strOut = submit("FinalizeOrderReq", "XML", "<PxAlbumFinalizeRequest><Partner>demo</Partner><UserId>u5</UserId>"
      + "<AuthString>x</AuthString><AlbumID>" + row("select max(AlbumID) from PxOrderItem")
      + "</AlbumID><OrderID>1</OrderID></PxAlbumFinalizeRequest>");
    // the default handler keeps no cart
    assertTrue(strOut, strOut.contains("<Message>The default handler does not support uploading to a cart</Message>"));
  }

  /** ImageUploadReq keeps the image inside the upload image directory. */
  @Test
  public void imageUploadStaysInTheUploadFolder() throws Throwable {
    site();
    // With this setting at no, upload file names combine partner, user and image name, as in
    // demo_u5_a.jpg.
    m_cSite.m_cProps.setProperty("telvefen.site.fulfillment.uploadDirIsImageDir", "no");
    java.nio.file.Files.write(m_cSite.file("upload/demo_u5_a.jpg").toPath(), new byte[10]);
    // A reference containing .. must be refused and must leave no a.jpg at the site root.
    String strOut = submit("ImageUploadReq", "XML", "<PxImageUploadRequest><Partner>demo</Partner>"
      + "<UserId>u5</UserId><AuthString>x</AuthString><ImageReference>http://h/../a.jpg</ImageReference>"
      + "<FileSize>10</FileSize><ModifiedTime>0</ModifiedTime><Description>a</Description>"
      + "<Updating>YES</Updating></PxImageUploadRequest>");
    assertTrue(strOut, strOut.startsWith("<PxImageUploadRequestError>"));
    assertFalse(m_cSite.file("a.jpg").exists());

    // the logon ids go into the upload file name
    java.nio.file.Files.write(m_cSite.file("p_u5_a.jpg").toPath(), new byte[10]);
    // A partner of ../p must be refused as well, and the p_u5_a.jpg written at the site root must
    // still exist afterwards.
    strOut = submit("ImageUploadReq", "XML", "<PxImageUploadRequest><Partner>../p</Partner>"
      + "<UserId>u5</UserId><AuthString>x</AuthString><ImageReference>http://h/pics/a.jpg</ImageReference>"
      + "<FileSize>10</FileSize><ModifiedTime>0</ModifiedTime><Description>a</Description>"
      + "<Updating>YES</Updating></PxImageUploadRequest>");
    assertTrue(strOut, strOut.startsWith("<PxImageUploadRequestError>"));
    assertTrue(m_cSite.file("p_u5_a.jpg").exists());
  }

  /** FinalizeOrderReq takes only an album of the requesting user. */
  @Test
  public void finalizeTakesOnlyTheUsersAlbum() throws Throwable {
    site();
    // The order belongs to user u5. When u6 asks to finalize that album, the answer must be that
    // no such album exists.
    submit("OrderReq", "XML", ORDER.replace("@PAGE@", ""));
    String strOut = submit("FinalizeOrderReq", "XML", "<PxAlbumFinalizeRequest><Partner>demo</Partner><UserId>u6</UserId>"
      + "<AuthString>x</AuthString><AlbumID>" + row("select AlbumID from PxOrderItem")
      + "</AlbumID><OrderID>1</OrderID></PxAlbumFinalizeRequest>");
    assertTrue(strOut, strOut.contains("<Message>Unable to find PxAlbum with ID of "));
  }

  /** An order whose prices cannot be calculated is answered with an error and removed. */
  @Test
  public void orderPricingErrorFailsTheOrder() throws Throwable {
    site();
    // a partner whose shipping cost lacks the price of each further copy
    try (PreparedStatement ps = m_cSite.m_cDb.prepareStatement("insert into PxPartnerProperty"
        + " (PartnerCode, PropertyName, PropertyValue) values ('shop', 'ShipMethods', 'STD'), ('shop', 'ShippingCost.STD', '5.95')")) {
      ps.executeUpdate();
    }
    // Partner shop has only STD shipping at 5.95 and no further-copy price. The header is switched
    // to shop and the order holds one print of product 1, so pricing fails and no PxOrder row may
    // remain.
    String strOut = submit("OrderReq", "XML", ORDER.substring(0, ORDER.indexOf("<PxOrderItem>")).replace("demo", "shop")
      + "<PxOrderItem><ProductId>1</ProductId>" + ORDER.substring(ORDER.indexOf("<PxPrintPage>"), ORDER.indexOf("@PAGE@"))
      + "</PxOrderItem></PxOrderRequest>");
    assertTrue(strOut, strOut.startsWith("<PxOrderRequestError>"));
    assertEquals("0", row("select count(*) from PxOrder"));
  }

  /** A compressed order keeps characters whose bytes cross a read chunk. */
  @Test
  public void compressedOrderKeepsMultibyteText() throws Throwable {
    site();
    // new char[100] is 100 NUL characters, and replacing each one gives 100 copies of "Café €". In
    // UTF-8 each copy is 9 bytes, 900 in all, with é taking two bytes and € three.
    String strDesc = new String(new char[100]).replace("\0", "Caf\u00e9 \u20ac");
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try (DeflaterOutputStream ds = new DeflaterOutputStream(os)) {
      // Encoded with the platform default charset; the expected description below goes through the
      // same encode and decode.
      ds.write(ORDER.replace("@PAGE@", "").replace("Trip", strDesc).getBytes());
    }
    String strOut = submit("OrderReq", "cXML", Base64.getEncoder().encodeToString(os.toByteArray()));
    assertTrue(strOut, strOut.startsWith("<PxOrderRequestResponse>"));
    assertEquals(new String(strDesc.getBytes()),
      row("select Description from PxAlbum where AlbumID=(select AlbumID from PxOrderItem)"));
  }

  /** OrderReq errors: nothing to read, a refused partner key, and a bad item, whose order is removed. */
  @Test
  public void orderRequestErrors() throws Throwable {
    site();
    // A request with no XML parameter at all gets the No XML message.
    assertTrue(submit("OrderReq").contains("<Message>No XML in request."));
    // eXML with partner demo and this value must be refused.
    assertTrue(submit("OrderReq", "eXML", "AAAA", "Partner", "demo").startsWith("<PxOrderRequestError>"));
    // A second item of product 10 without PxAlbumInfo fails the order, and both the order and its
    // first item must then be removed.
    String strOut = submit("OrderReq", "XML", ORDER.replace("@PAGE@", "")
      .replace("</PxOrderItem>", "</PxOrderItem><PxOrderItem><ProductId>10</ProductId></PxOrderItem>"));
    assertTrue(strOut, strOut.contains("<Message>Expecting one and only one PxAlbumInfo"));
    assertEquals("0", row("select count(*) from PxOrder"));
    assertEquals("0", row("select count(*) from PxOrderItem"));
  }

  /** PxDefaultCalculator: extra pages, options, quantity discount, wholesale, shipping. */
  @Test
  public void calculatorPrices() throws Exception {
    // A calculator over a fresh in-memory H2 database built from PxSchema.sql, for partner demo
    // and user u1, with no site.
    PxOrderCalculator cCalc = PxOrderCalculator.createCalculator(
      DriverManager.getConnection("jdbc:h2:mem:calc;INIT=RUNSCRIPT FROM 'classpath:PxSchema.sql'"),
      "com.telvefen.commerce.PxDefaultCalculator", "demo", "", "u1");
    Properties p = new Properties();
    p.setProperty("ProductID", "10");
    p.setProperty("Quantity", "1");
    p.setProperty("NumPages", "20");
    assertEquals(2995, cCalc.calculateItemPrice(p));           // SuggestedPrice, 20 pages included
    p.setProperty("NumPages", "23");
    assertEquals(2995 + 225, cCalc.calculateItemPrice(p));     // 3 pages at 0.75
    p.setProperty("Lamination", "Yes");
    p.setProperty("SlipCase", "1");
    p.setProperty("CoverType", "Leather");
    assertEquals(6420, cCalc.calculateItemPrice(p));           // + 5.00 + 12.00 + 15.00
    p.setProperty("Quantity", "3");
    // The first copy costs 64.20, and the two further copies are 10 percent off at 57.78 each.
    assertEquals(6420 + 2 * 5778, cCalc.calculateItemPrice(p)); // copies 10% off
    p.setProperty("PriceType", "Wholesale");
    p.setProperty("Lamination", "No");
    p.setProperty("SlipCase", "0");
    p.setProperty("CoverType", "SoftBound");
    p.setProperty("Quantity", "1");
    // Wholesale starts from 12.50, keeps 2.25 for three extra pages, and the -5.00 comes with the
    // SoftBound cover.
    assertEquals(1250 + 225 - 500, cCalc.calculateItemPrice(p)); // NetCost
    // For three copies to the USA, STD is 5.95 + 2 x 1.00 and EXP is 14.95 + 2 x 3.00 = 20.95,
    // both in cents, and no third method is listed.
    p.setProperty("CalculateShipping", "YES");
    p.setProperty("Quantity", "3");
    p.setProperty("ShipCountry", "USA");
    cCalc.calculateItemPrice(p);
    assertEquals("STD", p.getProperty("ShipMethod0"));
    assertEquals("EXP", p.getProperty("ShipMethod1"));
    assertNull(p.getProperty("ShipMethod2"));
    assertEquals("795", p.getProperty("ShippingCost.STD"));   // 5.95 + 2 x 1.00
    assertEquals("2095", p.getProperty("ShippingCost.EXP"));
    assertEquals("96", p.getProperty("ShippingWeight"));       // 3 x 32 oz
    Properties q = new Properties();
    q.setProperty("ProductID", "10");
    q.setProperty("Quantity", "1");
    q.setProperty("CalculateShipping", "YES");
    q.setProperty("ShipCountry", "CAN");
    // Canada is offered only INTL, at 24.95 for one copy.
    cCalc.calculateItemPrice(q);
    assertEquals("INTL", q.getProperty("ShipMethod0"));
    assertNull(q.getProperty("ShipMethod1"));
    assertEquals("2495", q.getProperty("ShippingCost.INTL"));

    // Option prices come back as decimal strings in whole currency units, not in cents.
    Properties o = cCalc.getOptionPricing("Album", 10);
    assertEquals("29.95", o.getProperty("BasePrice"));
    assertEquals("20", o.getProperty("BasePages"));
    assertEquals("0.75", o.getProperty("AdditionalPagePrice"));
    assertEquals("9.99", cCalc.getOptionPricing("CALNDR", 11).getProperty("MiniCalPrice"));
  }

  /** validateShippingInfo: no PO box or military address, a zip code, a phone of phone characters. */
  @Test
  public void addressRules() {
    // A phone may hold digits, spaces, plus signs, parentheses and hyphens. Each false case breaks
    // one rule: a PO box after spaces, a lowercase p.o. box in the second line, an APO/AE address,
    // an empty zip, an empty phone, and letters in the phone.
    assertTrue(PxDirect.validateShippingInfo("", "1 Main St", "", "Town", "CA", "USA", "94566", "", "+1 (555) 123-4567"));
    assertFalse(PxDirect.validateShippingInfo("", "  PO Box 12", "", "Town", "CA", "USA", "94566", "", "555"));
    assertFalse(PxDirect.validateShippingInfo("", "1 Main St", "p.o. box 3", "Town", "CA", "USA", "94566", "", "555"));
    assertFalse(PxDirect.validateShippingInfo("", "1 Main St", "", "APO", "AE", "USA", "09001", "", "555"));
    assertFalse(PxDirect.validateShippingInfo("", "1 Main St", "", "Town", "CA", "USA", "", "", "555"));
    assertFalse(PxDirect.validateShippingInfo("", "1 Main St", "", "Town", "CA", "USA", "94566", "", ""));
    assertFalse(PxDirect.validateShippingInfo("", "1 Main St", "", "Town", "CA", "USA", "94566", "", "555-CALL"));
  }

  /** PxAlbumStatus reads back what toXML writes, order history included. */
  @Test
  public void albumStatusRoundTrip() throws Exception {
    // m_vShippingInfo is assigned before use, while m_vAlbumOrders is used as the new object
    // already holds it.
    PxAlbumStatus s = new PxAlbumStatus();
    s.m_strAlbumID = "A1";
    s.m_strProductType = "ALBUM";
    s.m_iPageCount = 23;
    s.m_strCoverType = "Leather";
    s.m_iFirstItemCost100 = 2995;
    s.m_vShippingInfo = new java.util.Vector();
    PxAlbumStatus.ShippingInfo cShip = new PxAlbumStatus.ShippingInfo();
    cShip.m_strMethod = "STD";
    cShip.m_iShippingCost100 = 895;
    s.m_vShippingInfo.addElement(cShip);
    PxAlbumStatus.AlbumOrder cOrder = new PxAlbumStatus.AlbumOrder();
    cOrder.m_strOrderID = "7";
    cOrder.m_strFulfillerOrderID = cOrder.m_strFulfillerNotes = cOrder.m_strTrackingNumber = "x";
    cOrder.m_strShipper = cOrder.m_strPartnerOrderID = cOrder.m_strPartnerOrderItemID = "x";
    cOrder.m_vStatusUpdates = new java.util.Vector();
    PxAlbumStatus.StatusUpdate cUpdate = new PxAlbumStatus.StatusUpdate();
    cUpdate.m_strStatus = "Submitted";
    // The update time must survive the round trip to the millisecond.
    cUpdate.m_cUpdateTime = new java.util.Date(1700000000000L);
    cOrder.m_vStatusUpdates.addElement(cUpdate);
    s.m_vAlbumOrders.addElement(cOrder);

    PxAlbumStatus r = new PxAlbumStatus();
    r.fromXML(s.toXML());
    assertEquals("A1", r.m_strAlbumID);
    assertEquals(23, r.m_iPageCount);
    assertEquals("Leather", r.m_strCoverType);
    assertEquals(2995, r.m_iFirstItemCost100);
    assertEquals(895, ((PxAlbumStatus.ShippingInfo)r.m_vShippingInfo.elementAt(0)).m_iShippingCost100);
    PxAlbumStatus.AlbumOrder rOrder = (PxAlbumStatus.AlbumOrder)r.m_vAlbumOrders.elementAt(0);
    assertEquals("7", rOrder.m_strOrderID);
    assertEquals(1700000000000L,
      ((PxAlbumStatus.StatusUpdate)rOrder.m_vStatusUpdates.elementAt(0)).m_cUpdateTime.getTime());
  }

  /** PxAlbumStatus writes a title and order notes with markup characters as text. */
  @Test
  public void albumStatusEscapesText() throws Exception {
    PxAlbumStatus s = new PxAlbumStatus();
    // toXML must escape & and < in the title and the fulfiller notes, and fromXML must restore
    // them.
    s.m_strTitle = "Tom & Jerry <2008>";
    s.m_strProductType = "ALBUM";
    s.m_vShippingInfo = new java.util.Vector();
    PxAlbumStatus.AlbumOrder cOrder = new PxAlbumStatus.AlbumOrder();
    cOrder.m_strOrderID = "7";
    cOrder.m_strFulfillerOrderID = cOrder.m_strTrackingNumber = cOrder.m_strShipper = "x";
    cOrder.m_strPartnerOrderID = cOrder.m_strPartnerOrderItemID = "x";
    cOrder.m_strFulfillerNotes = "Rush & wrap";
    cOrder.m_vStatusUpdates = new java.util.Vector();
    s.m_vAlbumOrders.addElement(cOrder);

    PxAlbumStatus r = new PxAlbumStatus();
    r.fromXML(s.toXML());
    assertEquals("Tom & Jerry <2008>", r.m_strTitle);
    assertEquals("Rush & wrap", ((PxAlbumStatus.AlbumOrder)r.m_vAlbumOrders.elementAt(0)).m_strFulfillerNotes);
  }
}
