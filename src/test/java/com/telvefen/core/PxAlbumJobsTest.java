/*
 * Drives the album, calendar and card jobs end to end against a test site. Each test opens a site
 * and loads a three-picture image vault for user u1 of partner demo. It then either sends
 * Album.psp, Calendar.psp or Card.psp requests through the handlers, or calls the PxDirect XML
 * creators directly. Results are checked by reading the stored PxAlbum row and its print pages
 * back from the database. Each page's layout XML is parsed, and frames are inspected by their
 * index. The helpers stack: run puts Cmd, User and Partner first, album routes to PxAlbumHandler,
 * and page, text and image turn an album id plus page and frame indices into a frame's text or
 * image reference.
 */
package com.telvefen.core;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.telvefen.api.JPxPrintPageParser;

/**
 * Albums, calendars and cards: the Album.psp, Calendar.psp and Card.psp jobs and their PxDirect
 * forms, on the shipped catalogue (products 10-12, packages 10-12, holiday set US).
 */
public class PxAlbumJobsTest {
  /**
   * Vault indices used by the tests are zero-based positions in this list. Index 0 (picture a) has
   * only a high-res locator and the caption Beach. Index 1 (picture b) has both locators with
   * their sizes. Index 2 (picture c) has only a high-res locator.
   */
  private static final String sm_strVault = "<PxImageVault><Partner>demo</Partner><User>u1</User><Images>"
    + "<Image><HiResLocator>http://h/a.jpg</HiResLocator><Caption>Beach</Caption></Image>"
    + "<Image><HiResLocator>http://h/b.jpg</HiResLocator><LoResLocator>http://h/b-lo.jpg</LoResLocator>"
    + "<HiResWidth>800</HiResWidth><HiResHeight>600</HiResHeight><LoResWidth>80</LoResWidth>"
    + "<LoResHeight>60</LoResHeight></Image>"
    + "<Image><HiResLocator>http://h/c.jpg</HiResLocator></Image></Images></PxImageVault>";

  /** A site whose user u1 of demo has the three pictures of sm_strVault. */
  private static PxTestSite site(String... astrSiteProps) throws Throwable {
    // Any test that names pictures by vault index relies on this vault being stored before the
    // test runs.
    PxTestSite cSite = new PxTestSite(astrSiteProps).open();
    // Only a reply beginning SetImageVault=0 counts as success; any other reply fails the calling
    // test right here.
    assertTrue(album(cSite, "SetImageVault", "XML", sm_strVault).getContentAsString().startsWith("SetImageVault=0"));
    return cSite;
  }

  /**
   * Sends one request to the given handler as user u1 of partner demo, and returns the mock
   * response for content or redirect checks.
   */
  private static MockHttpServletResponse run(PxTestSite cSite, Class cHandler, String strPage, String strCmd,
    String... astrParams) throws Throwable {
    // The first six slots hold the fixed Cmd, User and Partner name/value pairs. The caller's
    // parameters follow them, read as alternating names and values.
    String[] astr = new String[astrParams.length + 6];
    astr[0] = "Cmd";
    astr[1] = strCmd;
    astr[2] = "User";
    astr[3] = "u1";
    astr[4] = "Partner";
    astr[5] = "demo";
    System.arraycopy(astrParams, 0, astr, 6, astrParams.length);
    // strCmd goes in twice: as the Cmd request parameter and as the command argument of the site's
    // run.
    return cSite.run(cHandler, strCmd, PxTestSite.request(strPage, astr));
  }

  private static MockHttpServletResponse album(PxTestSite cSite, String strCmd, String... astrParams)
    throws Throwable {
    // Every Album.psp request in the tests passes through here, so each one already carries u1 and
    // demo.
    return run(cSite, PxAlbumHandler.class, "Album.psp", strCmd, astrParams);
  }

  private static PxDirect direct(PxTestSite cSite) {
    // Builds a fresh PxDirect over the site's image support, database and properties on every
    // call, with the third argument left null.
    return new PxDirect(cSite.m_cImageSupport, cSite.m_cDb, null, cSite.m_cProps);
  }

  private static int user(PxTestSite cSite) throws Exception {
    // Looks up the id of u1 under demo as a string; parseInt throws NumberFormatException if that
    // id is not a decimal integer.
    return Integer.parseInt(direct(cSite).GetPxUserId("demo", "u1"));
  }

  /** The photo book of package 10 (a cover and three pages) with the title and pictures a and c. */
  private static String book(PxTestSite cSite, String strTitle) throws Exception {
    // Picture a is named by its locator and picture c by vault index 2. Returns the new album id,
    // which pages and page then take.
    return direct(cSite).CreateAlbumFromXML(user(cSite), "<PxAlbumInfo><ProductID>10</ProductID><PackageID>10"
      + "</PackageID><Caption>" + strTitle + "</Caption><Images><Image><ImageLocator><HiResLocator>http://h/a.jpg"
      + "</HiResLocator></ImageLocator></Image><Image><ImageVaultIndex>2</ImageVaultIndex></Image></Images>"
      + "</PxAlbumInfo>", 0, null);
  }

  private static Vector pages(PxTestSite cSite, String strAlbumId) throws Exception {
    // Reads the pages from the database on each call. The tests treat the Vector's order as page
    // order, with index 0 as the cover or leading page.
    return PxPrintPage.getPrintPagesByRefID(cSite.m_cDb, strAlbumId);
  }

  private static PxPrintPageParser page(PxTestSite cSite, String strAlbumId, int iPage) throws Exception {
    // Parses freshly on each call, so the result reflects the page as stored at that moment.
    PxPrintPageParser cParser = new PxPrintPageParser(null);
    // elementAt throws ArrayIndexOutOfBoundsException when iPage is at or past the page count.
    cParser.Initialize(((PxPrintPage) pages(cSite, strAlbumId).elementAt(iPage)).getLayoutXML());
    return cParser;
  }

  private static String text(PxPrintPageParser cPage, int iFrame) {
    // The cast throws ClassCastException if frame iFrame is an image frame, so callers must know
    // the layout's frame order.
    return ((JPxPrintPageParser.PxTextFrameInfo) cPage.m_vFrameInfo[iFrame]).m_strText;
  }

  private static String image(PxPrintPageParser cPage, int iFrame) {
    // The cast throws ClassCastException if frame iFrame is a text frame.
    return ((JPxPrintPageParser.PxImageFrameInfo) cPage.m_vFrameInfo[iFrame]).m_strImageRef;
  }

  private static String idOf(String strRedirect) {
    // Takes everything after the last ID=, so the id must be the final parameter; for a redirect
    // ending in &ID=17 this returns 17.
    return strRedirect.substring(strRedirect.lastIndexOf("ID=") + 3);
  }

  /**
   * Returns the message of the exception that c throws, and fails the test if c returns normally.
   * Only Exception is caught, so an Error still propagates.
   */
  private static String fails(Callable c) {
    try {
      c.call();
    } catch (Exception e) {
      return e.getMessage();
    }
    fail("no exception");
    return null;
  }

  /**
   * Lets the lambdas passed to fails throw checked exceptions without returning a value.
   */
  private interface Callable {
    void call() throws Exception;
  }

  @Test
  public void testSavedProjectsList() throws Throwable {
    // Without JS=1 the list page only asks for it. With JS=1 it lists albums by default, and cards
    // only under ProductType=CARD.
    PxTestSite cSite = site();
    String strBook = book(cSite, "Trip");
    String strCard = direct(cSite).CreateCardFromXML(user(cSite), "<PxCard><ProductID>12</ProductID><PkgID>12</PkgID>"
      + "<Image>http://h/a.jpg</Image><Greeting>Hi</Greeting><Title>Card</Title></PxCard>", null);

    assertTrue(album(cSite, "ProcessAlbum").getContentAsString().contains("name=\"JS\" value=\"1\""));
    String strList = album(cSite, "ProcessAlbum", "JS", "1").getContentAsString();
    assertTrue(strList.contains("Cmd=EditAlbum&ID=" + strBook));
    assertTrue(strList.contains("<td>Trip</td>"));
    // The card id must be absent from the default list, which shows the photo book only.
    assertFalse(strList.contains(strCard));
    strList = album(cSite, "ProcessAlbum", "JS", "1", "ProductType", "CARD").getContentAsString();
    assertTrue(strList.contains("Cmd=EditAlbum&ID=" + strCard));
    assertFalse(strList.contains(strBook));

    // Delete hides the album from the list but keeps its row, now with status 2.
    strList = album(cSite, "ProcessAlbum", "JS", "1", "Delete", strBook).getContentAsString();
    assertFalse(strList.contains(strBook));
    assertEquals(2, PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strBook).m_iStatus);
  }

  @Test
  public void testPhotoBookWizard() throws Throwable {
    // Steps through passes 0 to 4 of NewAlbum, resending the earlier choices on each pass.
    PxTestSite cSite = site();
    assertTrue(album(cSite, "NewAlbum").getContentAsString().contains("NAME=Product VALUE=10 CHECKED>Photo book 8x8"));
    assertTrue(album(cSite, "NewAlbum", "Pass", "1", "Product", "10").getContentAsString()
      .contains("name=\"Product\" value=\"10\""));
    assertTrue(album(cSite, "NewAlbum", "Pass", "2", "Product", "10", "Type", "1").getContentAsString()
      .contains("name=\"PkgId\" value=\"10\""));
    String strPage = album(cSite, "NewAlbum", "Pass", "3", "Product", "10", "Type", "1", "PkgId", "10",
      "Title", "Summer", "CoverColor", "Blue").getContentAsString();
    assertTrue(strPage.contains("imglst://http://h/c.jpg"));
    assertTrue(strPage.contains("name=\"Title\" value=\"Summer\""));

    // Images 2,0 picks vault pictures c then a. The cover gets c and the first inside page gets a,
    // as checked below.
    String strShow = album(cSite, "NewAlbum", "Pass", "4", "Product", "10", "Type", "1", "PkgId", "10",
      "Title", "Summer", "CoverColor", "Blue", "Images", "2,0").getRedirectedUrl();
    assertTrue(strShow.startsWith("http://localhost/Album.psp?Cmd=ShowAlbum&User=u1&Partner=demo&ID="));
    String strId = idOf(strShow);
    PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strId);
    assertEquals("Summer", cAlbum.m_strDescription);
    assertEquals("Blue", cAlbum.m_strCoverColor);
    // Package 10 yields four pages: a cover and three inside pages.
    assertEquals(4, pages(cSite, strId).size());
    // On the cover, frame 0 holds the title text and frame 1 holds the first chosen picture.
    assertEquals("Summer", text(page(cSite, strId, 0), 0));
    assertEquals("imglst://http://h/c.jpg", image(page(cSite, strId, 0), 1));
    assertEquals("imglst://http://h/a.jpg", image(page(cSite, strId, 1), 0));
    // The last page is stored with layout 101.
    assertEquals(101, ((PxPrintPage) pages(cSite, strId).elementAt(3)).m_iLayoutId);

    // Type 2 goes on to the editor
    assertTrue(album(cSite, "NewAlbum", "Pass", "4", "Product", "10", "Type", "2", "PkgId", "10",
      "Images", "0").getRedirectedUrl().contains("WebServer.psp?Cmd=XPrint&P=demo&U=u1&Pgs=4,"));
  }

  @Test
  public void testQuickPhotoBookWizard() throws Throwable {
    // NewAlbum2 asks for product, pictures, title and background first. Package, cover background,
    // page count and sides come on the last pass.
    PxTestSite cSite = site();
    assertTrue(album(cSite, "NewAlbum2").getContentAsString().contains("name=\"Cmd\" value=\"NewAlbum2\""));
    assertTrue(album(cSite, "NewAlbum2", "Pass", "1", "Product", "10").getContentAsString()
      .contains("imglst://http://h/a.jpg"));
    assertTrue(album(cSite, "NewAlbum2", "Pass", "2", "Product", "10", "Images", "0,1,2").getContentAsString()
      .contains("name=\"Images\" value=\"0,1,2\""));
    String strPage = album(cSite, "NewAlbum2", "Pass", "3", "Product", "10", "Images", "0,1,2", "Title", "Quick",
      "Bkgnd", "").getContentAsString();
    // Pass 3 shows the price line for product 10 and the print lab's added charge.
    assertTrue(strPage.contains("Prices: Photo book 8x8: 29.95 for 20 pages"));
    assertTrue(strPage.contains("the print lab adds 0"));

    // Images 1,0,2 puts picture b first, so b goes on the cover.
    String strId = idOf(album(cSite, "NewAlbum2", "Pass", "4", "Product", "10", "Images", "1,0,2", "Title",
      "Quick", "Bkgnd", "", "PkgId", "10", "CoverBkgnd", "", "PageCount", "", "Sides", "2").getRedirectedUrl());
    PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strId);
    assertEquals("Quick", cAlbum.m_strDescription);
    // Sides 2 is expected to be stored as print option 1.
    assertEquals(1, cAlbum.m_iPrintOptions);
    // the cover takes the first picture, one inside page each for the other two
    assertEquals(3, pages(cSite, strId).size());
    // Picture b has both locators. Its reference is the low-res locator with size 80-60, then !,
    // then the high-res locator with size 800-600.
    assertEquals("imglst://http://h/b-lo.jpg(80-60)!http://h/b.jpg(800-600)", image(page(cSite, strId, 0), 1));
    assertEquals("imglst://http://h/a.jpg", image(page(cSite, strId, 1), 0));
    // The vault caption Beach travels with picture a into frame 1 of its page.
    assertEquals("Beach", text(page(cSite, strId, 1), 1));
    assertEquals("imglst://http://h/c.jpg", image(page(cSite, strId, 2), 0));
  }

  @Test
  public void testPhotoBookFromXml() throws Throwable {
    // NewAlbumXML replies with album XML holding the new AlbumID, the product and each print page
    // id. GetAlbumInfo must later return exactly the same text.
    PxTestSite cSite = site();
    String strXML = album(cSite, "NewAlbumXML", "AlbumXML", "<PxAlbumInfo><ProductID>10</ProductID>"
      + "<PackageID>10</PackageID><Caption>Trip</Caption><Description>Our trip</Description><Images><Image>"
      + "<ImageLocator><HiResLocator>http://h/a.jpg</HiResLocator></ImageLocator></Image><Image><ImageCaption>Sea"
      + "</ImageCaption><ImageVaultIndex>0</ImageVaultIndex></Image></Images></PxAlbumInfo>").getContentAsString();
    // Cuts the id out between the AlbumID tags; the 9 skips the length of the opening tag.
    String strId = strXML.substring(strXML.indexOf("<AlbumID>") + 9, strXML.indexOf("</AlbumID>"));
    assertTrue(strXML.contains("<ProductID>10</ProductID>"));
    Vector vPages = pages(cSite, strId);
    assertEquals(4, vPages.size());
    // The reply lists the id of the last print page among the others.
    assertTrue(strXML.contains("<PrintPageID>" + ((PxPrintPage) vPages.elementAt(3)).getId() + "</PrintPageID>"));
    assertEquals("Our trip", PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strId).m_strDescription);
    assertEquals("Trip", text(page(cSite, strId, 0), 0));
    assertEquals("http://h/a.jpg", image(page(cSite, strId, 0), 1));
    assertEquals("imglst://http://h/a.jpg", image(page(cSite, strId, 1), 0));
    // The second image is vault index 0; its page shows the ImageCaption Sea rather than the vault
    // caption Beach.
    assertEquals("Sea", text(page(cSite, strId, 1), 1));

    assertEquals(strXML, album(cSite, "GetAlbumInfo", "ID", strId).getContentAsString());
  }

  @Test
  public void testCalendar() throws Throwable {
    // Walks the NewCalendar wizard over a four-month span, then creates another calendar through
    // Calendar.psp's XML form.
    PxTestSite cSite = site();
    assertTrue(album(cSite, "NewCalendar").getContentAsString().contains("name=\"PkgId\""));
    // Pass 1 offers picture fields up to at least I18.
    assertTrue(album(cSite, "NewCalendar", "Pass", "1", "Product", "11", "PkgId", "11").getContentAsString()
      .contains("name=\"I18\""));
    // Pass 2 spells the package parameter PkgID and lists one caption field per month from C1.
    // With the span starting in November, February is the fourth month, so its field is C4.
    String strPage = album(cSite, "NewCalendar", "Pass", "2", "Product", "11", "PkgID", "11", "StartMonth", "11",
      "StartYear", "2008", "EndMonth", "2", "EndYear", "2009", "Holidays", "US", "I1", "http://h/a.jpg",
      "E1", "12/31,Party").getContentAsString();
    assertTrue(strPage.contains("February 2009 <input type=\"text\" name=\"C4\""));
    // The event list is echoed back so that pass 3 resubmits it.
    assertTrue(strPage.contains("name=\"E1\" value=\"12/31,Party\""));

    // I2 and C2 belong to the second month, December. Its page is expected to show picture b and
    // the caption Snow.
    String strShow = album(cSite, "NewCalendar", "Pass", "3", "Product", "11", "PkgID", "11", "StartMonth", "11",
      "StartYear", "2008", "EndMonth", "2", "EndYear", "2009", "Holidays", "US", "I1", "http://h/a.jpg",
      "I2", "http://h/b.jpg", "C2", "Snow", "E1", "12/31,Party", "Title", "Winter").getRedirectedUrl();
    assertTrue(strShow.startsWith("http://localhost/Album.psp?Cmd=ShowAlbum&User=u1&Partner=demo&ID="));
    String strId = idOf(strShow);
    assertEquals("Winter", PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strId).m_strDescription);
    // One leading page comes first, then one page per month, so December sits at index 2.
    assertEquals(5, pages(cSite, strId).size());
    // On a month page, frame 0 is the picture, frame 1 the month name, frame 2 the year and the
    // last frame the caption.
    PxPrintPageParser cDec = page(cSite, strId, 2);
    assertEquals("December", text(cDec, 1));
    assertEquals("2008", text(cDec, 2));
    assertEquals("imglst://http://h/b.jpg", image(cDec, 0));
    assertEquals("Snow", text(cDec, cDec.m_iNumFrames - 1));
    // The 12/31 event lands as the note under day 31.
    assertEquals("Party", note(cDec, "31"));

    // The XML goes in the Calendar parameter. The reply is NewCalendar=0, followed directly by the
    // id.
    String strReply = run(cSite, PxCalendarHandler.class, "Calendar.psp", "NewCalendar", "Calendar",
      "<PxCalendar><ProductID>11</ProductID><PkgID>11</PkgID><StartMonth>1</StartMonth><StartYear>2009"
      + "</StartYear><EndMonth>3</EndMonth><EndYear>2009</EndYear></PxCalendar>").getContentAsString();
    assertTrue(strReply.startsWith("NewCalendar=0,"));
    // NewCalendar=0, is 14 characters, so the id starts at index 14.
    strId = strReply.substring(14);
    // With no Title given, the description is built from the start and end months.
    assertEquals("January 2009 - March 2009", PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strId).m_strDescription);
    // Three months plus the leading page give four pages.
    assertEquals(4, pages(cSite, strId).size());
  }

  @Test
  public void testCard() throws Throwable {
    // The NewCard wizard picks a picture, then a background from layouts/cards/, then greeting and
    // title. Next=Edit redirects to EditAlbum; the Card.psp XML form is tested last.
    PxTestSite cSite = site();
    assertTrue(album(cSite, "NewCard").getContentAsString().contains("name=\"Pass\" value=\"1\""));
    // Pass 1 shows picture b through its low-res locator.
    assertTrue(album(cSite, "NewCard", "Pass", "1").getContentAsString().contains("imglst://http://h/b-lo.jpg"));
    // Pass 2 lists the background choices found under layouts/cards/.
    assertTrue(album(cSite, "NewCard", "Pass", "2", "Image", "http://h/a.jpg").getContentAsString()
      .contains("layouts/cards/: 1,cream.png"));

    String strEdit = album(cSite, "NewCard", "Pass", "3", "Image", "http://h/a.jpg", "Product", "12", "PkgId", "12",
      "Bkgnd", "layouts/cards/cream.png", "Greeting", "Happy birthday", "Title", "For Ann", "Next", "Edit")
      .getRedirectedUrl();
    assertTrue(strEdit.startsWith("http://localhost/Album.psp?Cmd=EditAlbum&User=u1&Partner=demo&ID="));
    String strId = idOf(strEdit);
    assertEquals("For Ann", PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strId).m_strDescription);
    // A card has two pages: the front, with the picture on the chosen background, and the inside,
    // with the greeting.
    assertEquals(2, pages(cSite, strId).size());
    assertEquals("http://h/a.jpg", image(page(cSite, strId, 0), 0));
    assertEquals("layouts/cards/cream.png", page(cSite, strId, 0).m_strBackground);
    assertEquals("Happy birthday", text(page(cSite, strId, 1), 0));

    String strReply = run(cSite, PxCardHandler.class, "Card.psp", "NewCard", "Card", "<PxCard><ProductID>12"
      + "</ProductID><PkgID>12</PkgID><Image>http://h/c.jpg</Image><Greeting>Thanks</Greeting><Title>T</Title>"
      + "</PxCard>").getContentAsString();
    assertTrue(strReply.startsWith("NewCard=0,"));
    // NewCard=0, is 10 characters, so substring(10) is the new card's id.
    assertEquals("Thanks", text(page(cSite, strReply.substring(10), 1), 0));
  }

  @Test
  public void testEditPreviewAndReorder() throws Throwable {
    // Covers the editor redirect, the preview, reordering, the description save and SubmitPrints,
    // all on one four-page book.
    PxTestSite cSite = site();
    String strId = book(cSite, "Trip");
    Vector vPages = pages(cSite, strId);
    String[] astrPg = new String[4];
    for (int i = 0; i < 4; i++)
      astrPg[i] = ((PxPrintPage) vPages.elementAt(i)).getId();

    // Pgs is the page count followed by each page id in order, for example 4,id0,id1,id2,id3.
    String strPgs = "4," + astrPg[0] + "," + astrPg[1] + "," + astrPg[2] + "," + astrPg[3];
    String strEdit = album(cSite, "EditAlbum", "ID", strId).getRedirectedUrl();
    // EditAlbum redirects to the XPrint editor with an 800 by 800 layout size, product 10 and the
    // AlbumEdit template.
    assertEquals("http://localhost/WebServer.psp?Cmd=XPrint&P=demo&U=u1&Pgs=" + strPgs
      + "&LytWid=800&LytHgt=800&RefID=" + strId + "&Product=10&HTML=AlbumEdit", strEdit);
    // the editor page posts SubmitPrints back to Album.psp (the clip art folder is site art)
    cSite.file("clipart").mkdirs();
    // Splitting the query string on & and = yields alternating names and values, the form that
    // request takes.
    String strEditor = cSite.run(PxWebServerHandler.class, "XPrint", PxTestSite.request("WebServer.psp",
      strEdit.substring(strEdit.indexOf('?') + 1).split("[&=]"))).getContentAsString();
    assertTrue(strEditor.contains("<form action=\"Album.psp\" method=\"post\">\n"
      + "<input type=\"hidden\" name=\"Cmd\" value=\"SubmitPrints\">"));
    assertTrue(strEditor.contains("name=\"InitPgs\" value=\"" + strPgs + "\""));
    assertTrue(strEditor.contains("name=\"RefID\" value=\"" + strId + "\""));

    // Page 2 of ShowAlbum renders the print page at index 2 through ImageServer.psp at 400 by 320.
    String strPage = album(cSite, "ShowAlbum", "ID", strId, "Page", "2").getContentAsString();
    assertTrue(strPage.contains("<p>Page 2</p>"));
    assertTrue(strPage.contains("ImageServer.psp?Cmd=RenderPrintPage&ID=" + astrPg[2] + "&width=400&height=320"));
    // Thumbs mode with PageOrder id0,id2,id1,id3 stores that order, so index 1 afterwards holds
    // what used to be index 2.
    strPage = album(cSite, "ShowAlbum", "ID", strId, "Mode", "Thumbs", "PageOrder",
      astrPg[0] + "," + astrPg[2] + "," + astrPg[1] + "," + astrPg[3]).getContentAsString();
    assertTrue(strPage.contains("name=\"PageOrder\" value=\"" + astrPg[0] + "," + astrPg[2] + "," + astrPg[1]));
    assertEquals(astrPg[2], ((PxPrintPage) pages(cSite, strId).elementAt(1)).getId());
    // Pass 1 with Desc saves the description and sends the user back to the album list.
    assertTrue(album(cSite, "ShowAlbum", "ID", strId, "Pass", "1", "Desc", "Our trip").getRedirectedUrl()
      .contains("Cmd=ProcessAlbum&User=u1&Partner=demo&ProductType=ALBUM"));
    assertEquals("Our trip", PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strId).m_strDescription);

    // The editor posts its pages back to Album.psp: page 3 moves first, a new page comes second,
    // pages 1 and 2 are dropped
    String strXML = ((PxPrintPage) vPages.elementAt(3)).getLayoutXML();
    // Pages is separated by |: first the count, here 3, then for each page its layout id, its
    // existing id or new, and its layout XML. Pages named in InitPgs but missing from Pages are
    // expected to be removed; the test checks astrPg[1].
    String strRedirect = run(cSite, PxAlbumHandler.class, "Album.psp", "SubmitPrints", "P", "demo", "U", "u1",
      "RefID", strId, "InitPgs", "4," + astrPg[0] + "," + astrPg[2] + "," + astrPg[1] + "," + astrPg[3],
      "Pages", "3|101|" + astrPg[3] + "|" + strXML + "|101|new|" + strXML + "|100|" + astrPg[0] + "|"
      + ((PxPrintPage) vPages.elementAt(0)).getLayoutXML()).getRedirectedUrl();
    // SubmitPrints redirects to AddPrintPages, which in turn redirects to ShowAlbum, as checked at
    // the end.
    assertEquals("http://localhost/Album.psp?Cmd=AddPrintPages&User=u1&Partner=demo&RefID=" + strId,
      strRedirect);
    vPages = pages(cSite, strId);
    assertEquals(3, vPages.size());
    assertEquals(astrPg[3], ((PxPrintPage) vPages.elementAt(0)).getId());
    assertEquals(astrPg[0], ((PxPrintPage) vPages.elementAt(2)).getId());
    // The newly added page gets ref number 2, its one-based position.
    assertEquals(2, ((PxPrintPage) vPages.elementAt(1)).m_iRefNum);
    assertNull(PxPrintPage.getPrintPageByPrintPageID(cSite.m_cDb, astrPg[1]));

    assertEquals("http://localhost/Album.psp?Cmd=ShowAlbum&User=u1&Partner=demo&ID=" + strId,
      album(cSite, "AddPrintPages", "RefID", strId).getRedirectedUrl());
  }

  @Test
  public void testCopyAndDelete() throws Throwable {
    // The copy gets four pages of its own. DeleteAlbum and RemoveCartAlbum each answer 0 and
    // remove both the album row and all its pages.
    PxTestSite cSite = site();
    String strId = book(cSite, "Trip");
    String strReply = album(cSite, "CopyAlbum", "ID", strId).getContentAsString();
    assertTrue(strReply.startsWith("CopyAlbum=0\n"));
    // CopyAlbum=0 plus the newline is 12 characters, so the copy's id starts at index 12.
    String strCopy = strReply.substring(12);
    assertEquals(4, pages(cSite, strCopy).size());

    assertEquals("0", album(cSite, "DeleteAlbum", "AlbumID", strId).getContentAsString());
    assertNull(PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strId));
    assertEquals(0, pages(cSite, strId).size());
    assertEquals("0", album(cSite, "RemoveCartAlbum", "AlbumID", strCopy).getContentAsString());
    assertNull(PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strCopy));
    assertEquals(0, pages(cSite, strCopy).size());
  }

  @Test
  public void testMaintenance() throws Throwable {
    // FixupAlbumRecords turns a BPIX partner user id stored on an album into that user's numeric
    // id. DeleteAutoAlbums only lists its deletions unless Yes=1 is sent. ConvertDB20To21 moves
    // page order from PxAlbumPage rows onto the print pages.
    PxTestSite cSite = site();
    // an album of an old database names its user by the BPIX partner user id
    PxUser cOld = PxUser.newUser(cSite.m_cDb, "BPIX", "old42");
    // A book titled Old that gets the BPIX user id old42 instead of u1's id.
    PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(cSite.m_cDb, book(cSite, "Old"));
    cAlbum.m_strUserID = "old42";
    cAlbum.update();
    assertTrue(album(cSite, "FixupAlbumRecords").getContentAsString()
      .contains("Changing " + cAlbum.getId() + " - from old42 to " + cOld.getId()));
    assertEquals(Integer.toString(cOld.getId()), PxAlbum.getAlbumByAlbumID(cSite.m_cDb, cAlbum.getId()).m_strUserID);

    // DeleteAutoAlbums picks the album titled Generated 1 but keeps the one titled Old, as the
    // checks below show.
    String strAuto = book(cSite, "Generated 1");
    // Without Yes the command only prints the delete statement, and the album is still there
    // afterwards.
    assertTrue(album(cSite, "DeleteAutoAlbums").getContentAsString()
      .contains("delete from PxAlbum where AlbumID = '" + strAuto + "'"));
    assertNotNull(PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strAuto));
    // Yes=1 removes the album together with its pages.
    album(cSite, "DeleteAutoAlbums", "Yes", "1");
    assertNull(PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strAuto));
    assertEquals(0, pages(cSite, strAuto).size());
    assertNotNull(PxAlbum.getAlbumByAlbumID(cSite.m_cDb, cAlbum.getId()));

    // a 2.0 album keeps its page order in PxAlbumPage rows
    String strOld = book(cSite, "Twenty");
    Vector vPages = pages(cSite, strOld);
    // Numbers the pages in reverse in PxAlbumPage, 4 down to 1 for four pages, and clears each
    // page's RefID. The pages can then be found only through those rows.
    for (int i = 0; i < vPages.size(); i++) {
      PxPrintPage cPage = (PxPrintPage) vPages.elementAt(i);
      PxAlbumPage.newAlbumPage(cSite.m_cDb, strOld, cPage.getId(), vPages.size() - i);
      cPage.m_strRefID = null;
      cPage.update();
    }
    // The conversion reports the album and removes its PxAlbumPage rows.
    assertTrue(album(cSite, "ConvertDB20To21").getContentAsString().contains("Deleting Album " + strOld));
    assertEquals(0, PxAlbumPage.getAlbumPagesByAlbumID(cSite.m_cDb, strOld).size());
    Vector vConverted = pages(cSite, strOld);
    assertEquals(4, vConverted.size());
    // The page that was numbered 1, the last one read, comes first after conversion, so the
    // PxAlbumPage number decides the order.
    assertEquals(((PxPrintPage) vPages.elementAt(3)).getId(), ((PxPrintPage) vConverted.elementAt(0)).getId());
  }

  @Test
  public void testXmlReaders() throws Throwable {
    // Each XML creator rejects a bad product or package id with its own message. Inline package
    // pages and pictures given by vault index are checked next.
    final PxTestSite cSite = site();
    final PxDirect cDirect = direct(cSite);
    final int iUser = user(cSite);
    // Leaving out ProductID is reported as not exactly one product ID.
    assertEquals("Album XML does not specify exactly 1 product ID", fails(() -> cDirect.CreateAlbumFromXML(iUser,
      "<PxAlbumInfo><PackageID>10</PackageID><Images/></PxAlbumInfo>", 0, null)));
    assertEquals("Package ID 99 is invalid", fails(() -> cDirect.CreateAlbumFromXML(iUser,
      "<PxAlbumInfo><ProductID>10</ProductID><PackageID>99</PackageID><Images/></PxAlbumInfo>", 0, null)));
    assertEquals("No calendar products was found to match ID = 99", fails(() -> cDirect.CreateCalendarFromXML(iUser,
      "<PxCalendar><ProductID>99</ProductID><PkgID>11</PkgID></PxCalendar>", null)));
    assertEquals("No valid PxAlbumPackage found for ID=99", fails(() -> cDirect.CreateCardFromXML(iUser,
      "<PxCard><ProductID>12</ProductID><PkgID>99</PkgID><Image>x</Image></PxCard>", null)));

    // an image named by its vault index and the same image named by its locators get one name; an
    // inline package page may bring its own layout
    String strId = cDirect.CreateAlbumFromXML(iUser, "<PxAlbumInfo><ProductID>10</ProductID><Package>"
      + "<Page><LayoutID>101</LayoutID></Page><Page><PrintPageInfo Version=\"1.0.1\" Layout=\"0\" Width=\"800\""
      + " Height=\"800\" Background=\"\" DefFontName=\"Arial\" Journal=\"\" NumItems=\"1\"><PrintItem Left=\"0\""
      + " Top=\"0\" Right=\"800\" Bottom=\"800\" Type=\"Image\" Style=\"Rectangle\" EdgesRef=\"\" ImageRef=\"\">"
      + "<Image/></PrintItem></PrintPageInfo></Page></Package><Images><Image><ImageVaultIndex>1</ImageVaultIndex>"
      + "</Image><Image><ImageLocator><HiResLocator>http://h/b.jpg</HiResLocator><HiResWidth>800</HiResWidth>"
      + "<HiResHeight>600</HiResHeight><LoResLocator>http://h/b-lo.jpg</LoResLocator><LoResWidth>80</LoResWidth>"
      + "<LoResHeight>60</LoResHeight></ImageLocator></Image></Images></PxAlbumInfo>", 0, null);
    // Page 0 takes layout 101 from the first inline page. Both pages end up with the reference
    // built from picture b's two locators.
    assertEquals("imglst://http://h/b-lo.jpg(80-60)!http://h/b.jpg(800-600)", image(page(cSite, strId, 0), 0));
    assertEquals(image(page(cSite, strId, 0), 0), image(page(cSite, strId, 1), 0));

    // The calendar reader also accepts the vault index as an Index attribute; vault index 2 puts
    // picture c on the first month page.
    strId = cDirect.CreateCalendarFromXML(iUser, "<PxCalendar><ProductID>11</ProductID><PkgID>11</PkgID>"
      + "<StartMonth>1</StartMonth><StartYear>2009</StartYear><EndMonth>2</EndMonth><EndYear>2009</EndYear><Images>"
      + "<Image><ImageVaultIndex Index=\"2\"/></Image></Images></PxCalendar>", null);
    assertEquals("imglst://http://h/c.jpg", image(page(cSite, strId, 1), 0));
  }

  /** The note in the note frame under the day frame showing the day's number. */
  private static String note(PxPrintPageParser cPage, String strDay) {
    // Starts at frame 3, past the picture, month and year frames. text casts every frame it
    // checks, so frames from 3 onward must be text frames.
    for (int i = 3; i < cPage.m_iNumFrames; i++) {
      JPxPrintPageParser.PxFrameInfo cDay = cPage.m_vFrameInfo[i];
      // A day frame is the text frame showing the day number with a height of exactly 20. Its note
      // is the next frame with the same left edge and a top 22 units lower; if no such frame is
      // found, null is returned.
      if (strDay.equals(text(cPage, i)) && cDay.m_iBottom - cDay.m_iTop == 20) {
        for (int j = i + 1; j < cPage.m_iNumFrames; j++) {
          JPxPrintPageParser.PxFrameInfo cNote = cPage.m_vFrameInfo[j];
          if (cNote.m_iLeft == cDay.m_iLeft && cNote.m_iTop == cDay.m_iTop + 22)
            return text(cPage, j);
        }
      }
    }
    return null;
  }

  @Test
  public void testCalendarHolidaysAndEvents() throws Throwable {
    // A thirteen-month span, November to November of the next year, gives 14 pages counting the
    // leading one. Holidays from the US set and the events are written into the day notes.
    PxTestSite cSite = site();
    String strId = direct(cSite).CreateCalendarFromXML(user(cSite), "<PxCalendar><ProductID>11</ProductID>"
      + "<PkgID>11</PkgID><StartMonth>11</StartMonth><StartYear>2008</StartYear><EndMonth>11</EndMonth>"
      + "<EndYear>2009</EndYear><Holidays><HolidaySet>US</HolidaySet></Holidays><Events><Event><Month>3</Month>"
      + "<Date>17</Date><Note>Party</Note></Event><Event Month=\"12\" Date=\"25\" Year=\"2008\" Note=\"Choir\"/>"
      + "</Events></PxCalendar>", null);
    assertEquals(14, pages(cSite, strId).size());
    PxPrintPageParser cNov = page(cSite, strId, 1);
    assertEquals("November", text(cNov, 1));
    assertEquals("Thanksgiving", note(cNov, "27"));
    // A day with no holiday and no event has an empty note frame rather than none.
    assertEquals("", note(cNov, "26"));
    // A holiday and an event on the same day are joined by $nl$nl, holiday first.
    assertEquals("Christmas Day$nl$nlChoir", note(page(cSite, strId, 2), "25"));
    assertEquals("New Year's Day", note(page(cSite, strId, 3), "1"));
    // An event without a Year is placed in its month, March, at page index 5.
    assertEquals("Party", note(page(cSite, strId, 5), "17"));
    assertEquals("Independence Day", note(page(cSite, strId, 9), "4"));
    PxPrintPageParser cNov9 = page(cSite, strId, 13);
    assertEquals("2009", text(cNov9, 2));
    // Day 27 has no note in the final November, so holiday notes depend on the year rather than on
    // a fixed date.
    assertEquals("", note(cNov9, "27"));
  }

  @Test
  public void testCopyKeepsPagesAndOrder() throws Throwable {
    // Reverses the page order first, so the copy must keep an order other than the creation order.
    // Status=3 is carried onto the copy.
    PxTestSite cSite = site();
    String strId = book(cSite, "Trip");
    Vector vPages = pages(cSite, strId);
    String strOrder = "";
    // Builds id3,id2,id1,id0, putting a comma before every id except the first.
    for (int i = 3; i >= 0; i--)
      strOrder += (i < 3 ? "," : "") + ((PxPrintPage) vPages.elementAt(i)).getId();
    album(cSite, "ShowAlbum", "ID", strId, "Mode", "Thumbs", "PageOrder", strOrder);
    vPages = pages(cSite, strId);

    // Status 3 is passed to CopyAlbum; substring(12) skips CopyAlbum=0 and its newline.
    String strCopy = album(cSite, "CopyAlbum", "ID", strId, "Status", "3").getContentAsString().substring(12);
    assertEquals(3, PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strCopy).m_iStatus);
    Vector vCopies = pages(cSite, strCopy);
    assertEquals(4, vCopies.size());
    for (int i = 0; i < 4; i++) {
      PxPrintPage cPage = (PxPrintPage) vPages.elementAt(i), cCopy = (PxPrintPage) vCopies.elementAt(i);
      assertNotEquals(cPage.getId(), cCopy.getId());
      assertEquals(cPage.m_iRefNum, cCopy.m_iRefNum);
      assertEquals(cPage.getLayoutXML(), cCopy.getLayoutXML());
    }
    // After the reversal, index 3 holds the old cover, so the copy's title frame reads Trip.
    assertEquals("Trip", text(page(cSite, strCopy, 3), 0));
  }

  /** Autofill with image recycling stops once every image is placed; the last page reuses the first. */
  @Test(timeout = 20000)
  public void testAutofillWithRecycling() throws Throwable {
    // The 20-second timeout turns an autofill that never ends into a test failure.
    PxTestSite cSite = site();
    String strImages = "";
    for (String strName : new String[] {"a", "b", "c", "d"})
      strImages += "<Image><ImageLocator><HiResLocator>http://h/" + strName + ".jpg</HiResLocator></ImageLocator></Image>";
    // Four pictures given by locator, with LayoutOptions 3.
    String strId = direct(cSite).CreateAlbumFromXML(user(cSite), "<PxAlbumInfo><ProductID>10</ProductID><PackageID>10"
      + "</PackageID><LayoutOptions>3</LayoutOptions><Images>" + strImages + "</Images></PxAlbumInfo>", 0, null);
    assertEquals(4, pages(cSite, strId).size());
    assertEquals("http://h/d.jpg", image(page(cSite, strId, 3), 0));
    // Frame 0 of the last page shows picture d, and frame 2 shows picture a again.
    assertEquals("http://h/a.jpg", image(page(cSite, strId, 3), 2));
  }

  @Test
  public void testOtherUsersAlbumStaysUnchanged() throws Throwable {
    // A calendar owned by u2 must survive u1's list delete, description save and pricing request.
    // The last two throw the ownership message, and the list delete leaves the status unchanged.
    PxTestSite cSite = site();
    String strId = direct(cSite).CreateCalendarFromXML(PxUser.newUser(cSite.m_cDb, "demo", "u2").getId(),
      "<PxCalendar><ProductID>11</ProductID><PkgID>11</PkgID><StartMonth>1</StartMonth><StartYear>2009</StartYear>"
      + "<EndMonth>3</EndMonth><EndYear>2009</EndYear></PxCalendar>", null);
    PxAlbum cBefore = PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strId);

    album(cSite, "ProcessAlbum", "JS", "1", "Delete", strId);
    for (String[] astrParams : new String[][] { { "ShowAlbum", "ID", strId, "Pass", "1", "Desc", "Mine" },
      { "PriceAlbumOptions", "ID", strId, "CalendarProduct", "12" } }) {
      try {
        // copyOfRange drops the command name, so the remaining entries become the request
        // parameters.
        album(cSite, astrParams[0], java.util.Arrays.copyOfRange(astrParams, 1, astrParams.length));
        fail(astrParams[0] + " changed another user's album");
      } catch (Exception e) {
        assertEquals("User ID does not match the user who owns this album", e.getMessage());
      }
    }
    PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(cSite.m_cDb, strId);
    assertEquals(cBefore.m_iStatus, cAlbum.m_iStatus);
    assertEquals("January 2009 - March 2009", cAlbum.m_strDescription);
    assertEquals(11, cAlbum.m_iProductID);
  }

  @Test
  public void testCalendarWizardCurrentYear() throws Throwable {
    // Pass 3 with no Title and a single picture still stores the month span as the description.
    PxTestSite cSite = site();
    String strShow = album(cSite, "NewCalendar", "Pass", "3", "Product", "11", "PkgID", "11", "StartMonth", "1",
      "StartYear", "2025", "EndMonth", "2", "EndYear", "2025", "I1", "http://h/a.jpg").getRedirectedUrl();
    assertEquals("January 2025 - February 2025", PxAlbum.getAlbumByAlbumID(cSite.m_cDb, idOf(strShow)).m_strDescription);
  }

  @Test
  public void testNewAlbumUpdateKeepsAccessTime() throws Throwable {
    // Updating an album straight after newAlbum must still leave its access time set.
    PxTestSite cSite = site();
    // Creates the album directly for product 10 with the title New.
    PxAlbum cAlbum = PxAlbum.newAlbum(cSite.m_cDb, user(cSite), 10, "New", 0);
    cAlbum.m_strDescription = "Renamed";
    cAlbum.update();
    assertNotNull(PxAlbum.getAlbumByAlbumID(cSite.m_cDb, cAlbum.getId()).m_dateAccessed);
  }
}
