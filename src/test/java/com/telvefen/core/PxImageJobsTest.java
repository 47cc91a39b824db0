/*
 * Tests the ImageServer.psp, WebServer.psp and ImageHelper.psp handlers and PxDirect on a
 * PxTestSite whose web root holds a 40x20 photo.png with a fixed modified time. Each test first
 * calls site(), which sets m_cSite, the state all helpers share. run adds the command to the
 * request and has the site run the chosen handler. text and image read the reply as text or as a
 * decoded image after checking its type. Most checks use the effect of a journal on sizes:
 * rotateCW turns 40x20 into 20x40, so a size shows whether an edit was applied. Sessions come from
 * CreateSession for partner other and user ann.
 */
package com.telvefen.core;

import static org.junit.Assert.*;

import com.telvefen.api.JPxDirect;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Image sessions, journals, rendering, site art, text, the editor page and diagnostics, run
 * behind the site key check through the handlers of ImageServer.psp, WebServer.psp and
 * ImageHelper.psp, and through PxDirect.
 */
public class PxImageJobsTest {
  /**
   * Short handles for the handler classes that run takes.
   */
  private static final Class IS = PxImageServerHandler.class;
  private static final Class WS = PxWebServerHandler.class;
  private static final Class IH = PxImageHelperHandler.class;
  /**
   * A fixed, whole-second time, so Last-Modified and If-Modified-Since comparisons have a known
   * value.
   */
  private static final long PHOTO_TIME = 1577836800000L; // modified time of the test image
  /**
   * A one-item journal that rotates clockwise; it turns the 40x20 photo into 20x40, which most
   * size checks below rely on.
   */
  private static final String ROTATE_CW = "<Journal><JournalItem Type='rotateCW'/></Journal>";

  /**
   * Set by site(); every test calls site() before any helper.
   */
  private PxTestSite m_cSite;

  /** A site with a 40x20 image photo.png in its web root. */
  private void site(String... astrProps) throws Throwable {
    m_cSite = new PxTestSite(astrProps).open();
    File fPhoto = m_cSite.file("photo.png");
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", fPhoto);
    // The time is set after the write, because writing the file gives it the current time.
    fPhoto.setLastModified(PHOTO_TIME);
  }

  private MockHttpServletResponse run(Class cHandler, String strCmd, MockHttpServletRequest cRequest)
    throws Throwable {
    // The command also goes into the request as the Cmd parameter before the site runs the
    // handler.
    cRequest.addParameter("Cmd", strCmd);
    return m_cSite.run(cHandler, strCmd, cRequest);
  }

  private MockHttpServletResponse run(Class cHandler, String strCmd, String... astrParams) throws Throwable {
    // Requests built from name/value pairs all use the page ImageServer.psp, whichever handler
    // class runs them.
    return run(cHandler, strCmd, PxTestSite.request("ImageServer.psp", astrParams));
  }

  private String text(Class cHandler, String strCmd, String... astrParams) throws Throwable {
    return run(cHandler, strCmd, astrParams).getContentAsString();
  }

  /** The image of the response, after checking its content type. */
  private static BufferedImage image(String strType, MockHttpServletResponse cResponse) throws Exception {
    assertEquals(strType, cResponse.getContentType());
    return ImageIO.read(new ByteArrayInputStream(cResponse.getContentAsByteArray()));
  }

  private static void assertSize(int iWidth, int iHeight, BufferedImage img) {
    // Compares "WxH" strings, so a failure shows both dimensions together.
    assertEquals(iWidth + "x" + iHeight, img.getWidth() + "x" + img.getHeight());
  }

  private static MockHttpServletRequest ifModifiedSince(long lTime, String... astrParams) {
    // The HTTP date form in GMT with English names; it keeps whole seconds, so milliseconds are
    // lost.
    SimpleDateFormat cFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    cFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    MockHttpServletRequest cRequest = PxTestSite.request("ImageServer.psp", astrParams);
    cRequest.addHeader("If-Modified-Since", cFormat.format(new Date(lTime)));
    return cRequest;
  }

  private PxDirect direct() {
    // No crypto object is given; the tests here call no encryption methods of PxDirect.
    return new PxDirect(m_cSite.m_cImageSupport, m_cSite.m_cDb, null, m_cSite.m_cProps);
  }

  private String newSession() throws Throwable {
    // The plain CreateSession reply is "SessionID=<id>"; the prefix is cut off to leave the id.
    return text(IS, "CreateSession", "P", "other", "U", "ann", "I", "photo.png").substring("SessionID=".length());
  }

  private void partnerProperty(String strPartner, String strName, String strValue) throws Exception {
    try (PreparedStatement s = m_cSite.m_cDb.prepareStatement(
      "insert into PxPartnerProperty (PartnerCode, PropertyName, PropertyValue) values (?,?,?)")) {
      s.setString(1, strPartner);
      s.setString(2, strName);
      s.setString(3, strValue);
      s.executeUpdate();
    }
  }

  private static String group(String strPattern, String strText) {
    Matcher m = Pattern.compile(strPattern).matcher(strText);
    // Fails showing the searched text when the pattern is absent; otherwise returns group 1 of the
    // first match.
    assertTrue(strText, m.find());
    return m.group(1);
  }

  @Test
  public void sessionsAndUsers() throws Throwable {
    site();
    MockHttpServletRequest cRequest = PxTestSite.request("ImageServer.psp", "P", "other", "U", "ann", "I", "photo.png");
    // With Accept text/xml, CreateSession replies with an XML document instead of the plain
    // SessionID= line.
    cRequest.addHeader("Accept", "text/xml");
    MockHttpServletResponse cResponse = run(IS, "CreateSession", cRequest);
    assertEquals("text/xml;charset=UTF-8", cResponse.getContentType());
    String strSession = group("<PxCreateSession>\\s*<SessionID>(\\w+)</SessionID>", cResponse.getContentAsString());
    // CopySession makes a new id that points at the same image and user.
    String strCopy = group("^SessionID=(\\w+)$", text(IS, "CopySession", "ID", strSession));
    assertNotEquals(strSession, strCopy);
    assertEquals(PxSession.getSessionBySessionId(m_cSite.m_cDb, strSession).m_strImageId,
      PxSession.getSessionBySessionId(m_cSite.m_cDb, strCopy).m_strImageId);
    PxUser cUser = PxUser.getUserByPartnerAndPartnerUserID(m_cSite.m_cDb, "other", "ann");
    // The edit count is 2: one for the created session and one for the copy.
    assertEquals(2, cUser.m_iEditCount);
    assertEquals(cUser.getId(), PxSession.getSessionBySessionId(m_cSite.m_cDb, strCopy).m_iUserId);

    // Parameters arrive decoded by the container: a '%' in them is kept as it is.
    String strUser = text(IS, "CreateUser", "User", "100%", "Partner", "other");
    assertEquals("UserID=" + PxUser.getUserByPartnerAndPartnerUserID(m_cSite.m_cDb, "other", "100%").getId(), strUser);
    // A second CreateUser for the same partner and user answers the same id.
    assertEquals(strUser, text(IS, "CreateUser", "User", "100%", "Partner", "other"));
    // "%41" is stored as it is, not decoded.
    text(IS, "CreateUser", "User", "%41", "Partner", "other");
    assertNotNull(PxUser.getUserByPartnerAndPartnerUserID(m_cSite.m_cDb, "other", "%41"));

    PxDirect cDirect = direct();
    // PxDirect.CreateSession takes a starting journal, which GetSessionJournalXML then returns.
    String strDirect = cDirect.CreateSession("other", "bob", "photo.png", ROTATE_CW);
    assertEquals("" + PxUser.getUserByPartnerAndPartnerUserID(m_cSite.m_cDb, "other", "bob").getId(),
      cDirect.GetPxUserId("other", "bob"));
    assertTrue(cDirect.GetSessionJournalXML(strDirect, false).contains("rotateCW"));
    cDirect.DeleteSession(strDirect);
    assertNull(PxSession.getSessionBySessionId(m_cSite.m_cDb, strDirect));
  }

  @Test
  public void journalRoundTrip() throws Throwable {
    site();
    String strSession = newSession();
    // SetSessionJournalXML answers 204 with no body.
    assertEquals(204, run(IS, "SetSessionJournalXML", "ID", strSession, "Jnl", ROTATE_CW).getStatus());

    MockHttpServletRequest cRequest = PxTestSite.request("ImageServer.psp",
      "ID", strSession, "fmt", "PNG", "Operation", "mirror", "Args", "");
    // With the UseCookies cookie set, the DoOperation reply carries an ImageDimensions cookie.
    cRequest.setCookies(new Cookie("UseCookies", "1"));
    MockHttpServletResponse cResponse = run(IS, "DoOperation", cRequest);
    // Mirror keeps the 20x40 size that the rotation gave.
    assertSize(20, 40, image("image/png", cResponse));
    // The sizes before the journal and after each item, the new operation included
    assertEquals("40,20;20,40;20,40", URLDecoder.decode(cResponse.getCookie("ImageDimensions").getValue(), "UTF-8"));

    String strXml = text(IS, "GetSessionJournalXML", "ID", strSession);
    // The new mirror item follows rotateCW; it may carry attributes, hence ".*".
    assertTrue(strXml, strXml.matches("<Journal><JournalItem Type='rotateCW'/><JournalItem Type='mirror'.*</Journal>"));
    // An operation the journal cannot take leaves it as it is and still returns the image.
    assertSize(20, 40, image("image/jpeg", run(IS, "DoOperation", "ID", strSession, "Operation", "crop", "Args", "1")));
    assertEquals(strXml, text(IS, "GetSessionJournalXML", "ID", strSession));

    // The binary journal, armored, sets another session's journal
    byte[] abyJournal = run(IS, "GetSessionJournal", "ID", strSession).getContentAsByteArray();
    String strOther = newSession();
    Class CS = PxCacheServerHandler.class;
    // Caches the other session's image at 40x20 before its journal changes; GetImageInfo answering
    // 20,40 afterwards shows the cache follows the new journal.
    run(CS, "GetImage", "URL", "sess:" + strOther, "width", "40", "height", "20"); // cached
    // ArmorBytes turns the binary journal into text that fits the Jnl parameter; the handler
    // answers "0".
    assertEquals("0", text(IS, "SetSessionJournal", "ID", strOther, "Jnl", PxCrypto.ArmorBytes(abyJournal)));
    assertEquals("20,40", text(CS, "GetImageInfo", "URL", "sess:" + strOther));
    assertEquals(strXml, text(IS, "GetSessionJournalXML", "ID", strOther));

    PxDirect cDirect = direct();
    // MakeJournalXML on the binary journal gives the same XML as the handler.
    assertEquals(strXml, cDirect.MakeJournalXML(cDirect.GetSessionJournalBin(strSession)));
    cDirect.UpdateSessionJournalBin(strOther, cDirect.ParseJournalXML("<Journal></Journal>"));
    // With an empty journal the undo list holds only the original size, 40,20.
    assertEquals("40,20", cDirect.GetUndoInfoList("sess:" + strOther, null, ""));
    cDirect.UpdateSessionJournal(strOther, "<Journal><JournalItem Type='rotateCCW'/></Journal>");
    assertTrue(cDirect.GetSessionJournal(strOther).contains("rotateCCW"));
    // Given an image path and a journal, the list holds the size before the journal and after each
    // item: 40,20 then 20,40 for one rotateCCW.
    assertEquals("40,20;20,40", cDirect.GetUndoInfoList("photo.png", cDirect.GetSessionJournalXML(strOther, false), ""));
  }

  @Test
  public void renderingAndSizes() throws Throwable {
    site();
    String strSession = newSession();
    PxDirect cDirect = direct();
    // Only the session is rotated; photo.png itself stays 40x20.
    cDirect.UpdateSessionJournal(strSession, ROTATE_CW);

    // A file image is scaled to the requested 20x10 and sent as PNG because of Fmt.
    assertSize(20, 10, image("image/png", run(IS, "GetImage", "I", "photo.png", "width", "20", "height", "10", "Fmt", "PNG")));
    // Height -1 keeps the aspect ratio: width 10 on the rotated 20x40 gives 10x20; with no format
    // the reply is JPEG.
    assertSize(10, 20, image("image/jpeg", run(IH, "GetImage", "S", strSession, "width", "10", "height", "-1")));
    // GetEditedImage applies the journal at full size, 20x40.
    assertSize(20, 40, image("image/jpeg", run(IS, "GetEditedImage", "ID", strSession)));
    // GetSessionImage returns the session's image without the journal, 40x20.
    assertSize(40, 20, image("image/png", run(IS, "GetSessionImage", "ID", strSession, "fmt", "PNG")));
    // OP adds a crop to the left half after the session's journal
    assertSize(10, 40, image("image/jpeg", run(IS, "RenderImage", "I", "sess:" + strSession, "OP", "c0,0,50,100;")));
    // The session info answers the edited size, 20,40; the pre-edit info answers 40,20.
    assertEquals("20,40", text(IS, "GetSessionImageInfo", "ID", strSession));
    assertEquals("40,20", text(IS, "GetPreEditImageInfo", "I", "sess:" + strSession));
    // This OP string on the unrotated 40x20 photo gives 40x10.
    assertEquals("40,10", text(IS, "GetRenderedImageInfo", "I", "photo.png", "OP", "rrc0,0,100,50;"));

    // Zero width and height render at full size; the result reports its size beside the encoded
    // bytes.
    JPxDirect.RenderedImage cImage = cDirect.RenderSessionByIDEx(strSession, 0, 0, "PNG", 0, null, true, null);
    assertSize(20, 40, ImageIO.read(new ByteArrayInputStream(cImage.abyImageData)));
    assertEquals("20x40", cImage.iWidth + "x" + cImage.iHeight);
    // Width 8 with height -1 keeps the 2:1 ratio of the flipped 40x20 photo, giving 8x4.
    cImage = cDirect.RenderImageEx("photo.png", "<Journal><JournalItem Type='flip'/></Journal>", 8, -1, "JPEG", 90, null, null);
    assertEquals("8x4", cImage.iWidth + "x" + cImage.iHeight);
    // The info XML of a sess: URL gives the edited width, 20.
    assertTrue(cDirect.GetImageInfo("sess:" + strSession).contains("<PixelWidth>20</PixelWidth>"));
    // The modified time is the file time set in site().
    assertEquals(PHOTO_TIME, cDirect.GetModifiedTime("photo.png"));
    // The session modified time is the m_date of its database row.
    assertEquals(PxSession.getSessionBySessionId(m_cSite.m_cDb, strSession).m_date.getTime(),
      cDirect.GetSessionModifiedTime(strSession));
  }

  /** Runs GetImage of photo.png at the size, with the referrer, and returns the refusal or null. */
  private String refusal(String strReferer, String... astrParams) throws Throwable {
    // Returns the message of the failure thrown by the handler, or null when the image was served.
    MockHttpServletRequest cRequest = PxTestSite.request("ImageServer.psp", astrParams);
    cRequest.addParameter("I", "photo.png");
    if (null != strReferer)
      cRequest.addHeader("Referer", strReferer);
    try {
      run(IS, "GetImage", cRequest);
      return null;
    } catch (Exception ex) {
      return ex.getMessage();
    }
  }

  @Test
  public void partnerChecksOfImageRequests() throws Throwable {
    // Partner rules come from site properties (secret word, referrer check, first referrer
    // pattern) and from database rows (MaxImageDim, second pattern); both sources count.
    site("telvefen.site.partner.code", "other",
      "telvefen.partner.other.SecretWord", "opensesame",
      "telvefen.partner.other.ValidateReferrer", "YES",
      "telvefen.partner.other.ValidReferrer.1", "^http://good\\.example/");
    partnerProperty("other", "MaxImageDim", "30");
    partnerProperty("other", "ValidReferrer.2", "^http://also\\.example/");
    String strGood = "http://good.example/page";
    String strRefused = "The request failed due to invalid privileges.";

    // 30x15 fits MaxImageDim 30 and passes; 40x20 is refused unless SWd matches the secret word.
    assertNull(refusal(strGood, "width", "30", "height", "15"));
    assertEquals(strRefused, refusal(strGood, "width", "40", "height", "20"));
    assertEquals(strRefused, refusal(strGood, "width", "40", "height", "20", "SWd", "wrong"));
    assertNull(refusal(strGood, "width", "40", "height", "20", "SWd", "opensesame"));

    // The database pattern is accepted like the property one; a referrer matching neither is
    // refused with a message naming it.
    assertNull(refusal("http://also.example/x", "width", "10", "height", "5"));
    assertEquals("Invalid referrer for image request (http://bad.example/)",
      refusal("http://bad.example/", "width", "10", "height", "5"));
    assertNull(refusal(null, "width", "10", "height", "5")); // no referrer is not checked

    // With substitute images the refused request gets them instead
    Files.write(m_cSite.file("sub.jpg").toPath(), "size".getBytes());
    // The files hold marker text, not images, so the body shows which substitute was sent.
    Files.write(m_cSite.file("ref.jpg").toPath(), "referrer".getBytes());
    partnerProperty("other", "SubstituteImage", m_cSite.file("sub.jpg").getPath());
    partnerProperty("other", "ReferrerSubstituteImage", m_cSite.file("ref.jpg").getPath());
    MockHttpServletRequest cRequest = PxTestSite.request("ImageServer.psp", "I", "photo.png", "width", "40", "height", "20");
    cRequest.addHeader("Referer", strGood);
    // The oversize request gets the size substitute, served as image/jpeg.
    MockHttpServletResponse cResponse = run(IS, "GetImage", cRequest);
    assertEquals("image/jpeg", cResponse.getContentType());
    assertEquals("size", cResponse.getContentAsString());
    // The request with a bad referrer gets the referrer substitute.
    cRequest = PxTestSite.request("ImageServer.psp", "I", "photo.png", "width", "10", "height", "5");
    cRequest.addHeader("Referer", "http://bad.example/");
    assertEquals("referrer", run(IS, "GetImage", cRequest).getContentAsString());
  }

  @Test
  public void ifModifiedSince() throws Throwable {
    site();
    String strSession = newSession();
    // A header equal to the file time gives 304 with an empty body; PHOTO_TIME is whole seconds,
    // so the header loses nothing. One second earlier gives 200 with Last-Modified set.
    MockHttpServletResponse cResponse = run(IS, "GetImage", ifModifiedSince(PHOTO_TIME, "I", "photo.png"));
    assertEquals(304, cResponse.getStatus());
    assertEquals(0, cResponse.getContentLength());
    cResponse = run(IS, "GetImage", ifModifiedSince(PHOTO_TIME - 1000, "I", "photo.png"));
    assertEquals(200, cResponse.getStatus());
    assertEquals(PHOTO_TIME, cResponse.getDateHeader("Last-Modified"));
    assertEquals(304, run(IS, "RenderImage", ifModifiedSince(PHOTO_TIME, "I", "photo.png")).getStatus());
    assertEquals(200, run(IS, "RenderImage", ifModifiedSince(PHOTO_TIME - 1000, "I", "photo.png")).getStatus());

    // A web image has no modified time: it counts as unchanged for the site's image lifetime
    assertEquals(304, run(IS, "GetImage", ifModifiedSince(System.currentTimeMillis() - 10000,
      "I", "http://images.example/x.jpg")).getStatus());

    // A session is as new as its last change
    long lSession = direct().GetSessionModifiedTime(strSession);
    // One second after the session time gives 304; one second before gives 200.
    assertEquals(304, run(IS, "GetEditedImage", ifModifiedSince(lSession + 1000, "ID", strSession)).getStatus());
    assertEquals(200, run(IS, "GetEditedImage", ifModifiedSince(lSession - 1000, "ID", strSession)).getStatus());

    // textures/blank.png comes with the test site; its own file time is the one compared.
    long lArt = m_cSite.file("textures/blank.png").lastModified();
    assertEquals(304, run(IS, "GetDirImage", ifModifiedSince(lArt, "Dir", "textures", "I", "blank.png")).getStatus());
    assertEquals(200, run(IS, "GetDirImage", ifModifiedSince(lArt - 1000, "Dir", "textures", "I", "blank.png")).getStatus());
    // Text images never change
    assertEquals(304, run(IS, "GetTextImage", ifModifiedSince(0, "Text", "Hi", "Size", "12")).getStatus());
  }

  @Test
  public void siteArt() throws Throwable {
    site();
    String strSession = newSession();
    // Adds a subfolder sub in textures holding a 6x3 image.
    m_cSite.file("textures/sub").mkdir();
    ImageIO.write(new BufferedImage(6, 3, BufferedImage.TYPE_INT_RGB), "png", m_cSite.file("textures/sub/small.png"));

    // GetDirImageList answers the count and then the names: SubDir * gives the folder's own art,
    // sub gives the subfolder's.
    assertEquals("1,blank.png", text(IS, "GetDirImageList", "Dir", "templates", "SubDir", "*"));
    assertEquals("1,small.png", text(IS, "GetDirImageList", "Dir", "textures", "SubDir", "sub"));
    // Templates are scaled to the requested 4x4 and sent as PNG.
    assertSize(4, 4, image("image/png", run(IS, "GetDirImage", "Dir", "templates", "SubDir", "*", "I", "blank.png",
      "width", "4", "height", "4", "Fmt", "PNG")));
    // With XImage naming the image and no size, the 6x3 image comes at its own size, as JPEG.
    assertSize(6, 3, image("image/jpeg", run(IS, "GetDirImage", "Dir", "textures", "SubDir", "sub", "XImage", "small.png")));
    // The site's blank.png art is 8x8, as its info line below also shows.
    assertSize(8, 8, image("image/jpeg", run(IS, "GetDirAlpha", "Dir", "cooledges", "I", "blank.png")));
    // With a size, the texture fills 20x10.
    assertSize(20, 10, image("image/jpeg", run(IS, "GetImageTexture", "ID", strSession, "Dir", "textures", "I", "blank.png",
      "width", "20", "height", "10")));
    // GetEdgesInfo answers "width,height" of the named art.
    assertEquals("6,3", text(IS, "GetEdgesInfo", "Dir", "textures", "SubDir", "sub", "I", "small.png"));

    // WebServer.psp names the art by the texture, template or cooledges parameter.
    assertSize(5, 5, image("image/jpeg", run(WS, "GetTexture", "texture", "blank.png", "width", "5", "height", "5")));
    assertSize(8, 8, image("image/png", run(WS, "GetTemplate", "template", "blank.png")));
    assertSize(8, 8, image("image/jpeg", run(WS, "GetCoolEdges", "cooledges", "blank.png")));
    // With no size, the texture takes the session image's size, 40x20.
    assertSize(40, 20, image("image/jpeg", run(WS, "GetImageTexture", "ID", strSession, "texture", "blank.png")));
    // The rebuild writes clipart/imageinfo.lst: the count, then name, width and height of each
    // image.
    run(WS, "RebuildClipArtImageList");
    assertEquals("1,blank.png,8,8", new String(Files.readAllBytes(m_cSite.file("clipart/imageinfo.lst").toPath())));

    PxDirect cDirect = direct();
    // Both paths are made canonical, since the returned path may be written in another form.
    assertEquals(m_cSite.file("textures/sub/small.png").getCanonicalFile(),
      new File(cDirect.GetDirImagePath("textures", "sub", "small.png")).getCanonicalFile());
    // A null subfolder reads the folder's own art, scaled here to 2x2 PNG bytes.
    assertSize(2, 2, ImageIO.read(new ByteArrayInputStream(
      cDirect.GetDirImage("templates", null, "blank.png", 2, 2, "PNG", 0, null, false))));
  }

  @Test
  public void text() throws Throwable {
    site();
    // The mask comes as BMP; only a non-empty image is checked.
    BufferedImage img = image("image/bmp", run(IS, "GetTextMask", "Text", "Hi", "Font", "SansSerif", "Size", "12"));
    assertTrue(img.getWidth() > 0 && img.getHeight() > 0);
    // w and h fix the image at 50x20 whatever the text size.
    assertSize(50, 20, image("image/png", run(IS, "GetTextImage", "Text", "Hi", "Font", "SansSerif", "Size", "12",
      "w", "50", "h", "20", "Fmt", "PNG")));
    // With no format given, GetTextImage2 replies JPEG at the w and h size.
    assertSize(30, 16, image("image/jpeg", run(IS, "GetTextImage2", "Text", "Hi", "Font", "Serif", "Size", "10",
      "w", "30", "h", "16", "Clr", "0xFF0000")));
    // GetFontList lists fonts as HTML items.
    assertTrue(text(WS, "GetFontList").contains("<LI>SansSerif</LI>"));
  }

  @Test
  public void editorPage() throws Throwable {
    site();
    // SaveURL holds ***User*** and ***Session*** markers that SaveImage fills in.
    partnerProperty("other", "SaveURL", "http://partner.example/saved?u=***User***&s=***Session***");
    // Edit creates a session and returns an HTML page holding its id in the field named I.
    MockHttpServletResponse cResponse = run(WS, "Edit", "P", "other", "U", "ann", "I", "photo.png", "ForcePlugIn", "1");
    assertEquals("text/html;charset=UTF-8", cResponse.getContentType());
    String strPage = cResponse.getContentAsString();
    String strSession = group("name=\"I\" value=\"(\\w+)\"", strPage);
    assertTrue(strPage, strPage.contains("<h1>photo.png</h1>"));
    // The Sizes line is the undo list; after the rotation, EditSession adds 20,40.
    assertTrue(strPage, strPage.contains("Sizes: 40,20</p>"));
    assertTrue(strPage, strPage.contains("Textures: 1,blank.png<br>Templates: 1,blank.png<br>Cool edges: 1,blank.png"));
    assertTrue(strPage, strPage.contains("name=\"ForcePlugIn\" value=\"1\""));
    assertFalse(strPage, strPage.contains("***"));

    direct().UpdateSessionJournal(strSession, ROTATE_CW);
    strPage = text(WS, "EditSession", "ID", strSession);
    assertTrue(strPage, strPage.contains("name=\"ID\" value=\"" + strSession + "\""));
    assertTrue(strPage, strPage.contains("Sizes: 40,20;20,40</p>"));

    cResponse = run(WS, "SaveImage", "I", strSession);
    // SaveImage redirects to the partner SaveURL with user ann and the session id in place of the
    // markers.
    assertEquals("http://partner.example/saved?u=ann&s=" + strSession, cResponse.getRedirectedUrl());
  }

  @Test
  public void diagnostics() throws Throwable {
    site();
    MockHttpServletRequest cRequest = PxTestSite.request("ImageHelper.psp");
    // The header value holds '<' and '>', which Diagnose lists escaped.
    cRequest.addHeader("X-Probe", "<1>");
    String strPage = run(IH, "Diagnose", cRequest).getContentAsString();
    assertTrue(strPage, strPage.contains("<LI>X-Probe: &lt;1&gt;</LI>"));
    String strXml = text(WS, "ServerCheckEx");
    // (?s) lets ".*" cross line breaks, so both elements are found anywhere in the XML.
    assertTrue(strXml, strXml.matches("(?s).*<NativeVersion>[^<]+</NativeVersion>.*<CachedFileCount>\\d+</CachedFileCount>.*"));
  }
}
