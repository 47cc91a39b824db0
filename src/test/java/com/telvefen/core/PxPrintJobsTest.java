/*
 * These tests drive the print-page features by handler class and command name through
 * PxTestSite.run, and check the results through response bodies, content types, status codes,
 * cookies, redirects and single-value SQL lookups on PxPrintPage and related tables. The private
 * helpers build ImageServer.psp requests, attach the editor cookies, decode image replies, create
 * pages and read page XML or one database value, so each test only composes them. Each test that
 * needs a site opens its own, with its own in-memory database. Several tests repeat an operation
 * through PxDirect to check the same behaviour without a request. Compression is switched for
 * PxPrintPage as a whole, so printPageStorage turns it back off in a finally block.
 */
package com.telvefen.core;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Print pages, layouts, the print workflow pages and layout administration, run behind the
 * site key check. Layouts 1 and 2 are the shipped 4x6 layouts (one photo and a caption; two
 * photos).
 */
public class PxPrintJobsTest {
  /**
   * Handler classes passed to PxTestSite.run, which builds a new instance of the given class for
   * every call and invokes its on<Cmd> method.
   */
  private static final Class IS = PxImageServerHandler.class;
  private static final Class WS = PxWebServerHandler.class;
  private static final Class IH = PxImageHelperHandler.class;
  private static final Class CA = PxContentAdminHandler.class;

  /**
   * Every request goes to ImageServer.psp whichever handler runs it; parameters are name/value
   * pairs, and PxTestSite.request drops an unpaired trailing name.
   */
  private static MockHttpServletRequest req(String... astrParams) {
    return PxTestSite.request("ImageServer.psp", astrParams);
  }

  /** The request with the editor's cookies: UseCookies=1 and the page list "current-id-id…". */
  private static MockHttpServletRequest cookies(MockHttpServletRequest cRequest, String strPageInfo) {
    // Both cookies are set together; the UpdatePrintPage tests read the rewritten PxPageInfo back
    // from the response to see which page became current.
    cRequest.setCookies(new Cookie("UseCookies", "1"), new Cookie("PxPageInfo", strPageInfo));
    return cRequest;
  }

  /**
   * Decodes the response body with ImageIO, which returns null when no installed reader recognises
   * the bytes; assertSize would then fail with a NullPointerException.
   */
  private static BufferedImage image(MockHttpServletResponse cResponse) throws Exception {
    return ImageIO.read(new ByteArrayInputStream(cResponse.getContentAsByteArray()));
  }

  /**
   * Width and height are compared as one "WxH" string, so a failure shows both at once, e.g.
   * expected 90x60 but was 90x61.
   */
  private static void assertSize(int iWidth, int iHeight, BufferedImage cImage) {
    assertEquals(iWidth + "x" + iHeight, cImage.getWidth() + "x" + cImage.getHeight());
  }

  /** CreatePrintPages; the count, then that many layout ids: "2,1,2" makes pages of layouts 1 and 2. */
  private static String[] create(PxTestSite cSite, String strPgs) throws Throwable {
    // The reply is a comma list whose first entry is a status ("0" in printPageData) followed by
    // the new page ids, so index 1 is the first page created.
    return cSite.run(IS, "CreatePrintPages", req("Pgs", strPgs)).getContentAsString().split(",");
  }

  private static String xml(PxTestSite cSite, String strId) throws Throwable {
    // Used both to check stored content and as input for later SetPrintPageXML and SubmitPrints
    // calls.
    return cSite.run(IS, "GetPrintPageXML", req("ID", strId)).getContentAsString();
  }

  /**
   * Returns the first column of the first row, or null when no row matches; the tests use the null
   * result to confirm that a page or layout was deleted.
   */
  private static String query(PxTestSite cSite, String strSQL, String strArg) throws Exception {
    // Closing the statement through try-with-resources also closes its ResultSet.
    try (PreparedStatement ps = cSite.m_cDb.prepareStatement(strSQL)) {
      ps.setString(1, strArg);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
  }

  private static String field(String strPage, String strName) {
    // Matches name="X" value="..." for a form field; the value stops at the first double quote and
    // the first match wins, and the name goes into the pattern unquoted, so it must contain no
    // regex metacharacters.
    Matcher m = Pattern.compile("name=\"" + strName + "\" value=\"([^\"]*)\"").matcher(strPage);
    // The whole page is the failure message, which shows what the page held when the field is
    // missing.
    assertTrue(strPage, m.find());
    return m.group(1);
  }

  @Test
  public void printPageData() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    // Two pages, of layouts 1 and 2: the status comes first, then both ids.
    String[] astrIds = create(cSite, "2,1,2");
    assertEquals(3, astrIds.length);
    assertEquals("0", astrIds[0]);
    // CopyPrintPages answers in the same status-first list, so element 1 is the id of the copy of
    // the layout-2 page.
    String strCopy = cSite.run(IS, "CopyPrintPages", req("ID", astrIds[2])).getContentAsString().split(",")[1];
    String strXML = xml(cSite, strCopy);
    assertTrue(strXML, strXML.contains("<PrintPageInfo Version=\"1.0.1\" Layout=\"2\""));
    // The copy keeps layout 2 both in its XML and in the LayoutID column.
    assertEquals("2", query(cSite, "select LayoutID from PxPrintPage where PrintPageID=?", strCopy));

    // With fmt=ZXML the same XML comes back deflated; inflating it into the 8192-byte buffer must
    // give exactly the plain reply, and inflate's return value is the byte count that bounds the
    // string.
    byte[] abyZXML = cSite.run(IS, "GetPrintPageXML", req("ID", strCopy, "fmt", "ZXML")).getContentAsByteArray();
    Inflater cInflater = new Inflater();
    cInflater.setInput(abyZXML);
    byte[] abyXML = new byte[8192];
    assertEquals(strXML, new String(abyXML, 0, cInflater.inflate(abyXML)));

    // An XML round trip: the empty Background attribute is filled in and stored, and 204 means the
    // store succeeded with no body.
    MockHttpServletResponse r = cSite.run(IS, "SetPrintPageXML",
      req("ID", strCopy, "XML", strXML.replace("Background=\"\"", "Background=\"paper.jpg\"")));
    assertEquals(204, r.getStatus());
    assertTrue(xml(cSite, strCopy).contains("Background=\"paper.jpg\""));

    // The Accept header asks for XML, and the reply must carry both the PxFrameInfo and the
    // FrameInfoEx elements.
    MockHttpServletRequest cRequest = req("ID", astrIds[1]);
    cRequest.addHeader("Accept", "text/xml");
    String strInfo = cSite.run(IS, "GetFrameInfo", cRequest).getContentAsString();
    assertTrue(strInfo, strInfo.contains("<PxFrameInfo>") && strInfo.contains("<FrameInfoEx>"));
    // FrameQuery replies with a GIF body and also sets the PxFrameInfo cookie.
    r = cSite.run(IS, "FrameQuery", req("ID", astrIds[1], "Frame", "1"));
    assertEquals("image/gif", r.getContentType());
    assertNotNull(r.getCookie("PxFrameInfo"));
    // astrIds[1] has layout 2, the two-photo layout, so the parser must count two frames.
    String strTest = cSite.run(WS, "TestPrintPageParser", req("ID", astrIds[1])).getContentAsString();
    assertTrue(strTest, strTest.contains("Num Frames = 2"));

    // PxDirect: the layout id given replaces the one in the XML
    PxDirect cDirect = new PxDirect(cSite.m_cImageSupport, cSite.m_cDb, null, cSite.m_cProps);
    // Layout 2's XML is stored under layout id 1; GetPrintPage returns the XML as element 0 and
    // the layout id as element 1.
    String strId = cDirect.CreatePrintPage("1", cDirect.GetPrintLayoutXML("2"));
    String[] astrPage = cDirect.GetPrintPage(strId);
    assertEquals("1", astrPage[1]);
    assertTrue(astrPage[0].contains("Layout=\"1\""));
    // UpdatePrintPage stores the XML as given, so the layout 2 attribute of strXML is what reads
    // back.
    cDirect.UpdatePrintPage(strId, strXML);
    assertTrue(cDirect.GetPrintPageXML(strId).contains("Layout=\"2\""));
    // After DeletePrintPage the row is gone and the lookup returns null.
    cDirect.DeletePrintPage(strId);
    assertNull(query(cSite, "select LayoutID from PxPrintPage where PrintPageID=?", strId));
  }

  @Test
  public void layouts() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    // The ids of the two shipped layouts lead the comma list.
    assertTrue(cSite.run(IS, "GetLayoutIds", req()).getContentAsString().startsWith("1,2"));
    // The layout picture is scaled to exactly the requested 90x60 and sent as JPEG.
    MockHttpServletResponse r = cSite.run(IS, "GetLayoutImage", req("ID", "1", "width", "90", "height", "60"));
    assertEquals("image/jpeg", r.getContentType());
    assertSize(90, 60, image(r));
    // the pad color is part of the cache file name in imgcache, and names no folder
    cSite.run(IS, "GetLayoutImage", req("ID", "1", "width", "90", "height", "60", "Pad", "ffffff"));
    assertTrue(cSite.file("imgcache/Layout1-90-60-ffffff.JPG").exists());
    try {
      // A slash in the pad value would put a folder into the cache path, so the handler must throw
      // before any file is written.
      cSite.run(IS, "GetLayoutImage", req("ID", "1", "width", "90", "height", "60", "Pad", "ffffff/x"));
      fail("pad color with a separator");
    } catch (Exception e) {
      assertEquals("Invalid pad color ffffff/x", e.getMessage());
    }
    // Also checks that nothing was created under the name that the slash would have turned into a
    // folder.
    assertFalse(cSite.file("imgcache/Layout1-90-60-ffffff").exists());
    // LoadLayout wraps the layout as a one-page print job, and the page element follows the
    // PrintJobInfo element on the next line.
    String strJob = cSite.run(IS, "LoadLayout", req("ID", "2")).getContentAsString();
    assertTrue(strJob, strJob.contains("<PrintJobInfo NumPages=\"1\">\n<PrintPageInfo Version=\"1.0.1\" Layout=\"2\""));
  }

  @Test
  public void pageEditorOnTheServer() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    // Two pages of layout 1, a and b; the cookie lists the current page first and then the page
    // order, so a-a-b means a is current.
    String[] astrIds = create(cSite, "2,1,1");
    String a = astrIds[1], b = astrIds[2];
    // addText on frame 1 renders the edited page at the requested 180x120 and stores the text in
    // the page XML.
    MockHttpServletResponse r = cSite.run(IS, "UpdatePrintPage", cookies(req("ID", a, "Operation", "addText",
      "Frame", "1", "Args", "Hello", "width", "180", "height", "120"), a + "-" + a + "-" + b));
    assertSize(180, 120, image(r));
    assertNotNull(r.getCookie("PxFrameInfo"));
    assertTrue(xml(cSite, a).contains("String=\"Hello\""));

    // next moves from a to b, so only the first cookie entry changes: a-a-b becomes b-a-b.
    r = cSite.run(IS, "UpdatePrintPage", cookies(req("ID", a, "Operation", "next",
      "width", "90", "height", "60"), a + "-" + a + "-" + b));
    assertEquals(b + "-" + a + "-" + b, r.getCookie("PxPageInfo").getValue());

    // changeLayout updates both the XML attribute and the LayoutID column.
    cSite.run(IS, "UpdatePrintPage", cookies(req("ID", b, "Operation", "changeLayout", "Args", "2",
      "width", "90", "height", "60"), b + "-" + a + "-" + b));
    assertTrue(xml(cSite, b).contains("Layout=\"2\""));
    assertEquals("2", query(cSite, "select LayoutID from PxPrintPage where PrintPageID=?", b));

    // Deleting the current page b drops it from the list and makes a current, giving a-a, and
    // removes b's row.
    r = cSite.run(IS, "UpdatePrintPage", cookies(req("ID", b, "Operation", "delete",
      "width", "90", "height", "60"), b + "-" + a + "-" + b));
    assertEquals(a + "-" + a, r.getCookie("PxPageInfo").getValue());
    assertNull(query(cSite, "select LayoutID from PxPrintPage where PrintPageID=?", b));

    // a page added without RefID is the current page, as it is the page sent back
    r = cSite.run(IS, "UpdatePrintPage", cookies(req("ID", a, "Operation", "add", "Args", "0,2",
      "width", "90", "height", "60"), a + "-" + a));
    // The new page is added to the list, making three entries, and is also the first entry; its
    // row has layout 2.
    String[] astrInfo = r.getCookie("PxPageInfo").getValue().split("-");
    assertEquals(3, astrInfo.length);
    assertEquals(astrInfo[2], astrInfo[0]);
    assertEquals("2", query(cSite, "select LayoutID from PxPrintPage where PrintPageID=?", astrInfo[0]));
  }

  @Test
  public void renderingPrintPages() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    // One page of layout 1; index 1 is its id.
    String strId = create(cSite, "1,1")[1];
    MockHttpServletResponse r = cSite.run(IS, "RenderPrintPage", req("ID", strId, "width", "180", "height", "120"));
    assertEquals("image/jpeg", r.getContentType());
    assertSize(180, 120, image(r));
    // The image helper renders the whole 180x120 page and crops the region at x 90, y 0, size
    // 90x120, so the result is the right half as PNG.
    r = cSite.run(IH, "GetPrintPage", req("ID", strId, "width", "180", "height", "120",
      "xPos", "90", "yPos", "0", "xSize", "90", "ySize", "120", "fmt", "PNG"));
    assertEquals("image/png", r.getContentType());
    assertSize(90, 120, image(r));
    // The resolution information comes back as an XML document in UTF-8.
    r = cSite.run(IH, "GetPrintPageImageRes", req("ID", strId));
    assertEquals("text/xml;charset=UTF-8", r.getContentType());
    assertTrue(r.getContentAsString().startsWith("<"));

    PxDirect cDirect = new PxDirect(cSite.m_cImageSupport, cSite.m_cDb, null, cSite.m_cProps);
    String strXML = cDirect.GetPrintPageXML(strId);
    // The same renders without a request; cropped results take the crop size, e.g. a 90x60 page
    // cropped at x 45 with width 45 gives 45x60, and at y 30 with height 30 gives 90x30.
    assertSize(90, 60, ImageIO.read(new ByteArrayInputStream(
      cDirect.RenderPrintPageByID(strId, 90, 60, "PNG", 0, null, null, null, null, null))));
    assertSize(90, 60, ImageIO.read(new ByteArrayInputStream(
      cDirect.RenderPrintPage(strXML, 90, 60, "JPEG", 90, null, null, null, null, null, null))));
    assertSize(45, 60, ImageIO.read(new ByteArrayInputStream(cDirect.RenderCroppedPrintPageByID(
      strId, 90, 60, 45, 0, 45, 60, "JPEG", 90, null, null, null, null, null, -1, ""))));
    assertSize(90, 30, ImageIO.read(new ByteArrayInputStream(cDirect.RenderCroppedPrintPage(
      strXML, 90, 60, 0, 30, 90, 30, "JPEG", 90, null, null, null, null, null, null, -1, ""))));
    // Asking by XML and by id for the same page must give equal resolution results.
    assertEquals(cDirect.GetPrintPageImageRes(strXML, null), cDirect.GetPrintPageImageResByID(strId, null));
  }

  @Test
  public void printWorkflowPages() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    // The clipart folder is created empty in the web root before any workflow page runs.
    cSite.file("clipart").mkdirs();
    // Partner other gets both URL templates; the redirect checks below show ***PrintPages***
    // replaced by the page list on submit.
    try (PreparedStatement ps = cSite.m_cDb.prepareStatement(
      "insert into PxPartnerProperty (PartnerCode, PropertyName, PropertyValue) values ('other', ?, ?)")) {
      ps.setString(1, "PrintPagesURL");
      ps.setString(2, "http://partner.example/prints?pages=***PrintPages***");
      ps.executeUpdate();
      ps.setString(1, "PrintPageRefURL");
      ps.setString(2, "http://partner.example/ref?pages=***PrintPages***");
      ps.executeUpdate();
    }
    // strInit is the starting page list in count-then-ids form: 2,a,b.
    String[] astrIds = create(cSite, "2,1,1");
    String a = astrIds[1], b = astrIds[2], strInit = "2," + a + "," + b;

    // An image vault for user ann of partner other with one high-resolution image; success is
    // reported as SetImageVault=0.
    String strVault = "<PxImageVault><Partner>other</Partner><User>ann</User><Images><Image>"
      + "<HiResLocator>http://images.example/a.jpg</HiResLocator></Image></Images></PxImageVault>";
    assertTrue(cSite.run(WS, "SetImageVault", req("XML", strVault)).getContentAsString().startsWith("SetImageVault=0"));
    // The Print page starts on the first page, lists the pages without the count, and turns the
    // vault image into an imglst: session entry.
    String strPage = cSite.run(WS, "Print", req("P", "other", "U", "ann", "Pgs", strInit)).getContentAsString();
    assertEquals(a, field(strPage, "Curr"));
    assertEquals(a + "," + b, field(strPage, "Pgs"));
    assertEquals("imglst://http://images.example/a.jpg", field(strPage, "Sess"));
    // The layout list on the page includes layout 1 with its description.
    assertTrue(strPage, strPage.contains("1,900,600,One photo with caption"));
    // pictures by URL get a session each; an entry that is neither a session nor an image is refused
    for (String strName : new String[] { "a.jpg", "b.jpg" })
      ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", cSite.file(strName));
    // Two image names give two comma-separated session ids, and the second is found in the
    // database.
    String strSess = field(cSite.run(WS, "Print", req("P", "other", "U", "ann", "I", "a.jpg,b.jpg")).getContentAsString(), "Sess");
    assertEquals(2, strSess.split(",").length);
    assertTrue(PxSession.exists(cSite.m_cDb, strSess.split(",")[1]));
    try {
      // sess:nosuch names a session that does not exist; the error quotes the id without its
      // prefix.
      cSite.run(WS, "Print", req("P", "other", "U", "ann", "I", "a.jpg,sess:nosuch"));
      fail();
    } catch (Exception e) {
      assertEquals("Invalid image URL specified (nosuch)", e.getMessage());
    }
    // With InFrame=1 the frame page title is used, and Curr makes b the starting page.
    strPage = cSite.run(WS, "XPrint", req("P", "other", "U", "ann", "Pgs", strInit, "Curr", b, "InFrame", "1")).getContentAsString();
    assertTrue(strPage, strPage.contains("<title>Print (frame)</title>"));
    assertEquals(b, field(strPage, "Curr"));

    // DoPrintOp, each from the fields of the page before
    String[] astrOps = { "add", "0,2", "next", "", "changeLayout", "1", "prev", "", "delete", "", "init", "" };
    // Each step posts the Pgs and Curr fields of the page before it, so the operations act as one
    // sequence, while InitPgs stays the starting list throughout.
    for (int i = 0; i < astrOps.length; i += 2)
      strPage = cSite.run(WS, "DoPrintOp", req("Op", astrOps[i], "OpValue", astrOps[i + 1], "P", "other",
        "U", "ann", "Pgs", field(strPage, "Pgs"), "Curr", field(strPage, "Curr"), "InitPgs", strInit)).getContentAsString();
    // c (layout 2) added after b; next stays on c; c gets layout 1; prev to b; b deleted, c current
    String[] astrPgs = field(strPage, "Pgs").split(",");
    // Only a and c remain; c is current and has layout 1 in the database.
    assertEquals(2, astrPgs.length);
    assertEquals(a, astrPgs[0]);
    assertEquals(astrPgs[1], field(strPage, "Curr"));
    assertEquals("1", query(cSite, "select LayoutID from PxPrintPage where PrintPageID=?", astrPgs[1]));
    // With a RefID, submit redirects to the PrintPageRefURL template: the placeholder becomes the
    // count 3 followed by each id with a letter, as the expected URL shows: a with U, c with N, b
    // with D; RefID is appended.
    MockHttpServletResponse r = cSite.run(WS, "DoPrintOp", req("Op", "submit", "P", "other", "RefID", "r1",
      "Pgs", field(strPage, "Pgs"), "Curr", field(strPage, "Curr"), "InitPgs", strInit));
    assertEquals("http://partner.example/ref?pages=3," + a + ",U," + astrPgs[1] + ",N," + b + ",D&RefID=r1",
      r.getRedirectedUrl());

    // The single Pages entry carries c's id with a's XML, its caption set to Sent; a, listed in
    // InitPgs but not sent, is removed from the table.
    r = cSite.run(WS, "SubmitPrints", req("P", "other", "U", "ann", "InitPgs", "2," + a + "," + astrPgs[1],
      "Pages", "1|1|" + astrPgs[1] + "|" + xml(cSite, a).replace("String=\"\"", "String=\"Sent\"")));
    // Without a RefID the PrintPagesURL template is used, here with c flagged U and a flagged D.
    assertEquals("http://partner.example/prints?pages=2," + astrPgs[1] + ",U," + a + ",D", r.getRedirectedUrl());
    assertNull(query(cSite, "select LayoutID from PxPrintPage where PrintPageID=?", a));
    assertTrue(xml(cSite, astrPgs[1]).contains("String=\"Sent\""));
    // a page with a local image goes to the upload page first
    strPage = cSite.run(WS, "SubmitPrints", req("P", "other", "U", "ann", "InitPgs", "1," + astrPgs[1], "Pages",
      "1|1|" + astrPgs[1] + "|" + xml(cSite, astrPgs[1]).replace("ImageRef=\"\"", "ImageRef=\"local://a.jpg\""))).getContentAsString();
    // The upload page links to the prints URL with the one page flagged U.
    assertTrue(strPage, strPage.contains("<a href=\"http://partner.example/prints?pages=1," + astrPgs[1] + ",U\">"));

    // The given control name and class id are put into the object tag.
    strPage = cSite.run(WS, "InstallControl", req("CtlName", "PxPrint", "CtlID", "1234")).getContentAsString();
    assertTrue(strPage, strPage.contains("id=\"PxPrint\" classid=\"clsid:1234\""));

    // A partner row in the single-table form; the update copies its URLs into PxPartnerProperty
    // rows and removes the row, as the two queries below check.
    cSite.m_cDb.createStatement().executeUpdate("insert into PxPartner (PartnerCode, SaveURL, PrintPagesURL,"
      + " PrintPageRefURL, AlbumOrderURL) values ('old', 'http://s', 'http://p', 'http://r', 'http://a')");
    strPage = cSite.run(WS, "UpdatePartnerTableTo1_0_13", req()).getContentAsString();
    // The page body must contain no exception text.
    assertFalse(strPage, strPage.contains("Exception"));
    assertEquals("http://r", query(cSite,
      "select PropertyValue from PxPartnerProperty where PartnerCode='old' and PropertyName=?", "PrintPageRefURL"));
    assertEquals("0", query(cSite, "select count(*) from PxPartner where PartnerCode=?", "old"));
  }

  @Test
  public void layoutAdministration() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    // The administration menu links to the layout setup page.
    assertTrue(cSite.run(CA, "Menu", req()).getContentAsString().contains("ContentAdmin.psp?Cmd=SetupLayouts"));
    String strPage = cSite.run(CA, "SetupLayouts", req()).getContentAsString();
    assertTrue(strPage, strPage.contains("VALUE=\"One photo with caption\"") && strPage.contains(">4x6 print"));
    // All shipped layout files are present and in use, so neither warning appears.
    assertFalse(strPage, strPage.contains("(File Missing)") || strPage.contains("Unused layout files"));
    // This variant takes a layout file name through Lyt instead of a layout id.
    MockHttpServletResponse r = cSite.run(CA, "GetLayoutImage", req("Lyt", "two4x6.xdf", "width", "96", "height", "64"));
    assertSize(96, 64, image(r));

    // a new file is offered with the Path that CreateLayout stores and CreatePrintPages reads
    java.nio.file.Files.copy(cSite.file("layouts/two4x6.xdf").toPath(), cSite.file("layouts/copy.xdf").toPath());
    strPage = cSite.run(CA, "SetupLayouts", req()).getContentAsString();
    // copy.xdf is not yet a layout, so the page offers it with its file name in the Path field.
    assertTrue(strPage, strPage.contains("NAME=\"Path\" SIZE=30 MAXLENGTH=50 VALUE=\"copy.xdf\""));
    String strSelect = "select LayoutDescription from PxPrintLayout where LayoutID=?";
    // CreateLayout stores row 9, and ZZHandler with ZZCmd gives an answer that points back to
    // SetupLayouts.
    r = cSite.run(CA, "CreateLayout", req("LayoutID", "9", "Path", "copy.xdf", "Description", "Copy",
      "ProductID", "1", "Width", "1800", "Height", "1200", "ZZHandler", "ContentAdmin.psp", "ZZCmd", "SetupLayouts"));
    assertTrue(r.getContentAsString(), r.getContentAsString().contains("ContentAdmin.psp?Cmd=SetupLayouts"));
    assertEquals("Copy", query(cSite, strSelect, "9"));
    // A page created with layout 9 records LayoutID 9, so CreatePrintPages reads the new row.
    assertEquals("9", query(cSite, "select LayoutID from PxPrintPage where PrintPageID=?", create(cSite, "1,9")[1]));
    // UpdateLayout and DeleteLayout both key on LayoutID; after the delete the description lookup
    // returns null.
    cSite.run(CA, "UpdateLayout", req("LayoutID", "9", "Path", "two4x6.xdf", "Description", "Renamed",
      "ProductID", "1", "Width", "1800", "Height", "1200", "ZZHandler", "ContentAdmin.psp"));
    assertEquals("Renamed", query(cSite, strSelect, "9"));
    cSite.run(CA, "DeleteLayout", req("LayoutID", "9", "ZZHandler", "ContentAdmin.psp"));
    assertNull(query(cSite, strSelect, "9"));
  }

  /** The page XML: a round trip, the attributes of 1.0.1, the version and the item count. */
  @Test
  public void parserReadsAndWritesPageXML() throws Exception {
    // The shipped one-photo layout with Static="1" added to every item that ends in Movable="1">.
    String strLayout = PxUtility.readWholeFile("src/main/webapp/layouts/photo4x6.xdf")
      .replace("Movable=\"1\">", "Movable=\"1\" Static=\"1\">");
    PxPrintPageParser cParser = new PxPrintPageParser(null);
    cParser.Initialize(strLayout);
    String strXML = cParser.GetXML();
    assertTrue(strXML, strXML.contains(" Static=\"1\""));
    PxPrintPageParser cAgain = new PxPrintPageParser(null);
    cAgain.Initialize(strXML);
    // Reading the written XML again must write the same XML, so one pass is enough to reach a
    // stable form.
    assertEquals(strXML, cAgain.GetXML());
    // The same parser is reused by calling Initialize again; as version 1.0.0 the page is written
    // without Static.
    cParser.Initialize(strLayout.replace("1.0.1", "1.0.0"));
    assertFalse(cParser.GetXML().contains("Static"));
    // A newer version, or a NumItems that disagrees with the items present, must be refused with a
    // message naming the version or a mismatch.
    for (String strBad : new String[] { strLayout.replace("1.0.1", "1.0.2"), strLayout.replace("NumItems=\"2\"", "NumItems=\"3\"") }) {
      try {
        cParser.Initialize(strBad);
        fail(strBad);
      } catch (Exception e) {
        assertTrue(e.getMessage(), e.getMessage().contains("version") || e.getMessage().contains("doesn't match"));
      }
    }
  }

  /** Pages are stored as plain XML, or armored and deflated with telvefen.site.compressPrintPages. */
  @Test
  public void printPageStorage() throws Throwable {
    String strSelect = "select LayoutXML from PxPrintPage where PrintPageID=?";
    PxTestSite cPlain = new PxTestSite().open();
    String strId = create(cPlain, "1,1")[1];
    // With compression off, the column holds the whole XML, which GetPrintPageXML returns
    // unchanged.
    String strStored = query(cPlain, strSelect, strId);
    assertTrue(strStored, strStored.startsWith("<?xml") && strStored.endsWith("</PrintPageInfo>"));
    assertEquals(strStored, xml(cPlain, strId));
    try {
      // This site turns compression on through its .site property; the finally block switches it
      // off again so later tests store plain XML.
      PxTestSite cSite = new PxTestSite("telvefen.site.compressPrintPages", "YES").open();
      strId = create(cSite, "1,1")[1];
      strStored = query(cSite, strSelect, strId);
      // The stored value no longer contains the element name, yet reading still returns the
      // complete XML.
      assertFalse(strStored, strStored.contains("PrintPageInfo"));
      assertTrue(xml(cSite, strId).endsWith("</PrintPageInfo>"));
      // a page stored plain still reads
      strId = create(cPlain, "1,2")[1];
      assertTrue(xml(cPlain, strId).contains("Layout=\"2\""));
    } finally {
      PxPrintPage.setCompression(false);
    }
  }

  /** RenderPrintPage caches its render under imgcache and answers a current If-Modified-Since with 304. */
  @Test
  public void renderCache() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    String strId = create(cSite, "1,1")[1];
    MockHttpServletResponse r = cSite.run(IS, "RenderPrintPage", req("ID", strId, "width", "180", "height", "120"));
    // The cache file is named from the page id and the requested size.
    File fCache = cSite.file("imgcache/Page" + strId + "-180-120-0-0-180-120.jpg");
    assertTrue(fCache.exists());
    MockHttpServletRequest cRequest = req("ID", strId, "width", "180", "height", "120");
    // Sending back the render's own Last-Modified value gives 304, while an older date gives a
    // full 200 response.
    cRequest.addHeader("If-Modified-Since", r.getHeader("Last-Modified"));
    assertEquals(304, cSite.run(IS, "RenderPrintPage", cRequest).getStatus());
    cRequest = req("ID", strId, "width", "180", "height", "120");
    cRequest.addHeader("If-Modified-Since", "Thu, 01 Jan 2015 00:00:00 GMT");
    assertEquals(200, cSite.run(IS, "RenderPrintPage", cRequest).getStatus());

    // ClearPrintPageCache removes the cached file; rendering again recreates it, and
    // SetPrintPageXML removes it again even though the XML is unchanged.
    new PxDirect(cSite.m_cImageSupport, cSite.m_cDb, null, cSite.m_cProps).ClearPrintPageCache(strId);
    assertFalse(fCache.exists());
    cSite.run(IS, "RenderPrintPage", req("ID", strId, "width", "180", "height", "120"));
    cSite.run(IS, "SetPrintPageXML", req("ID", strId, "XML", xml(cSite, strId)));
    assertFalse(fCache.exists());
  }
}
