/*
 * Tests the upload paths, each against a fresh site from site(), which adds a users/u1 folder and
 * an upload properties overlay. Helpers build request bodies byte by byte: multipart forms with
 * boundary XX, or a tab-separated head line followed by raw bytes, so tests can also send bodies
 * with no content length. Results are checked through the returned HTML or XML, the files left in
 * users/u1 and the upload folder, and database lookups of images and sessions.
 */
package com.telvefen.core;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.telvefen.api.JPxUploadHandler;
import com.telvefen.exception.PxSiteKeyException;

/**
 * The upload jobs behind the licence: browser upload, managed client upload and the desktop
 * client channel, with user folder users/u1 and the upload folder in the temporary web root.
 */
public class PxUploadJobsTest {

  /**
   * The overlay sets UploadDirName to the site's upload folder; extra pairs are set afterwards and
   * can override it, and the mkdirs check fails if users/u1 already exists.
   */
  private static PxTestSite site(String... astrUploadProps) throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    assertTrue(cSite.file("users/u1").mkdirs());
    try (FileOutputStream os = new FileOutputStream(cSite.file("WEB-INF/upload.properties.site"))) {
      java.util.Properties cProps = new java.util.Properties();
      cProps.setProperty("UploadDirName", cSite.file("upload").getPath());
      for (int i = 0; i + 1 < astrUploadProps.length; i += 2)
        cProps.setProperty(astrUploadProps[i], astrUploadProps[i + 1]);
      cProps.store(os, null);
    }
    return cSite;
  }

  /**
   * Encodes a blank RGB image of the given size, used both as upload content and as the bytes
   * expected on disk.
   */
  private static byte[] image(String strFormat, int w, int h) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), strFormat, bos);
    return bos.toByteArray();
  }

  /** A multipart POST of HtmlUpload.psp: User u1, then name/content pairs as UploadFile1..n. */
  private static MockHttpServletRequest htmlUpload(String strUser, Object... aFiles) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Each part starts with the boundary line and a Content-Disposition header, and the blank line
    // ends the part's headers.
    String strHead = "--XX\r\nContent-Disposition: form-data; name=\"";
    bos.write((strHead + "User\"\r\n\r\n" + strUser + "\r\n" + strHead + "RedirectURL\"\r\n\r\nAlbum.psp?A=1\r\n")
      .getBytes(StandardCharsets.UTF_8));
    // Files come as name/content pairs numbered UploadFile1, UploadFile2, and so on from i/2+1;
    // every file part is labelled image/jpeg whatever its bytes are.
    for (int i = 0; i < aFiles.length; i += 2) {
      bos.write((strHead + "UploadFile" + (i / 2 + 1) + "\"; filename=\"" + aFiles[i] +
        "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      bos.write((byte[]) aFiles[i + 1]);
      bos.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    // The boundary with two trailing dashes closes the form.
    bos.write("--XX--\r\n".getBytes(StandardCharsets.UTF_8));
    MockHttpServletRequest cRequest = PxTestSite.request("HtmlUpload.psp");
    cRequest.setMethod("POST");
    cRequest.setContentType("multipart/form-data; boundary=XX");
    cRequest.setContent(bos.toByteArray());
    return cRequest;
  }

  /** A binary request of UploadServer.psp: the head strings, then the body. */
  private static MockHttpServletRequest binary(byte[] abyBody, String... astrHead) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // The head fields are joined by tabs on one line ending in a newline; the raw body follows
    // with no separator or length.
    bos.write((String.join("\t", astrHead) + "\n").getBytes(StandardCharsets.UTF_8));
    bos.write(abyBody);
    MockHttpServletRequest cRequest = PxTestSite.request("UploadServer.psp");
    cRequest.setMethod("POST");
    cRequest.setContent(bos.toByteArray());
    return cRequest;
  }

  private static String tag(String strXml, String strTag) {
    // The non-greedy match returns the content of the first element when the tag repeats.
    Matcher m = Pattern.compile("<" + strTag + ">(.*?)</" + strTag + ">").matcher(strXml);
    assertTrue(strXml, m.find());
    return m.group(1);
  }

  @Test
  public void browserUploadStoresEachFileInTheUsersFolder() throws Throwable {
    PxTestSite cSite = site();
    byte[] abyA = image("jpeg", 120, 100), abyB = image("jpeg", 100, 130);
    // The first name carries a Windows path; the status row and the stored file both use just
    // a.jpg.
    String strPage = cSite.run(PxHtmlUploadHandler.class, "DoHtmlUpload",
      htmlUpload("u1", "C:\\pics\\a.jpg", abyA, "b.jpg", abyB)).getContentAsString();
    assertTrue(strPage, strPage.contains("<TD>a.jpg</TD>\n  <TD>Successfully uploaded</TD>\n  <TD>JPEG</TD>\n  <TD>120x100</TD>"));
    assertTrue(strPage, strPage.contains("<TD>b.jpg</TD>\n  <TD>Successfully uploaded</TD>\n  <TD>JPEG</TD>\n  <TD>100x130</TD>"));
    // The redirect link gets a ts parameter appended.
    assertTrue(strPage, strPage.contains("href=\"Album.psp?A=1&ts="));
    assertArrayEquals(abyA, Files.readAllBytes(cSite.file("users/u1/a.jpg").toPath()));
    assertArrayEquals(abyB, Files.readAllBytes(cSite.file("users/u1/b.jpg").toPath()));
    // Only .keep remains in the upload folder, so no temporary upload is left there.
    assertArrayEquals(new String[] { ".keep" }, cSite.file("upload").list());
  }

  @Test
  public void statusPageEscapesFileNamesAndRedirectParameters() throws Throwable {
    PxTestSite cSite = site();
    // The upload handler is used directly; setContext points it at the upload properties under
    // WEB-INF.
    PxDefaultUploadHandler cHandler = new PxDefaultUploadHandler();
    cHandler.setContext(cSite.m_cContext, "WEB-INF/upload.properties");
    JPxUploadHandler.HtmlUploadStatus cStatus = new JPxUploadHandler.HtmlUploadStatus();
    cStatus.m_strFileName = "Tom & Jerry.jpg";
    cStatus.m_iStatus = 2;
    // Both the file name and the redirect URL are HTML-escaped in the page, so & appears as &amp;.
    String strPage = cHandler.EndHtmlUpload("u1", 1, new JPxUploadHandler.HtmlUploadStatus[] { cStatus },
      "Album.psp?A=1&B=2", "");
    assertTrue(strPage, strPage.contains("<TD>Tom &amp; Jerry.jpg</TD>"));
    assertTrue(strPage, strPage.contains("href=\"Album.psp?A=1&amp;B=2&ts="));
  }

  @Test
  public void formParserReadsChunkedRequestsAndMultiLineValues() throws Throwable {
    String strHead = "--XX\r\nContent-Disposition: form-data; name=\"";
    // A content length of -1 makes the request look chunked; the parser must still read up to the
    // closing boundary.
    MockHttpServletRequest cRequest = new MockHttpServletRequest("POST", "/HtmlUpload.psp") {
      @Override
      public int getContentLength() {
        return -1; // sent in chunks
      }
    };
    cRequest.setContentType("multipart/form-data; boundary=XX");
    cRequest.setContent((strHead + "User\"\r\n\r\nu1\r\n--XX--\r\n").getBytes(StandardCharsets.UTF_8));
    assertEquals("u1", PxMultipartFormParser.createParser(cRequest).getParameters().get("User"));
    cRequest = PxTestSite.request("HtmlUpload.psp");
    cRequest.setMethod("POST");
    cRequest.setContentType("multipart/form-data; boundary=XX");
    // Blank lines inside a value are kept; only the CRLF before the boundary is removed.
    cRequest.setContent((strHead + "Comment\"\r\n\r\nfirst line\r\n\r\nlast line\r\n--XX--\r\n")
      .getBytes(StandardCharsets.UTF_8));
    assertEquals("first line\r\n\r\nlast line",
      PxMultipartFormParser.createParser(cRequest).getParameters().get("Comment"));
  }

  @Test
  public void managedClientUploadHandsOnTheTransferredFiles() throws Throwable {
    PxTestSite cSite = site();
    // StartUpload reports the limits a client needs and an UploadID that later commands carry.
    String strXml = cSite.run(PxUploadManagerHandler.class, "StartUpload",
      PxTestSite.request("UploadManager.psp", "Cmd", "StartUpload", "U", "u1")).getContentAsString();
    assertEquals("upload/", tag(strXml, "UploadURL"));
    // These are the values when the overlay sets only UploadDirName.
    assertEquals("100", tag(strXml, "MinPixelSize"));
    assertEquals("4000", tag(strXml, "MaxPixelSize"));
    assertEquals("YES", tag(strXml, "CanScale"));
    assertEquals("JPEG", tag(strXml, "Formats"));
    String strId = tag(strXml, "UploadID");

    // StartTransfer returns one File element per requested image, naming the file to write into
    // the upload folder.
    strXml = cSite.run(PxUploadManagerHandler.class, "StartTransfer", PxTestSite.request(
      "UploadManager.psp", "Cmd", "StartTransfer", "ID", strId, "NumImages", "2")).getContentAsString();
    Matcher m = Pattern.compile("<File>(.*?)</File>").matcher(strXml);
    String strInfo = "<EndTransfer><User>u1</User><UploadID>" + strId + "</UploadID><NumFiles>2</NumFiles>";
    for (String strName : new String[] { "a.jpg", "b.jpg" }) {
      assertTrue(strXml, m.find());
      // the client's transfer into the upload folder
      Files.write(cSite.file("upload/" + m.group(1)).toPath(), strName.getBytes(StandardCharsets.UTF_8));
      // Each upload name is paired with the user's file name; FileSize is 5 because "a.jpg" and
      // "b.jpg" are written as five bytes each.
      strInfo += "<UploadFile><UploadName>" + m.group(1) + "</UploadName><UserFileName>" + strName +
        "</UserFileName><FileSize>5</FileSize></UploadFile>";
    }
    strXml = cSite.run(PxUploadManagerHandler.class, "EndTransfer", PxTestSite.request("UploadManager.psp",
      "Cmd", "EndTransfer", "TransferInfo", strInfo + "</EndTransfer>")).getContentAsString();
    assertEquals(strXml, "0", tag(strXml, "Code"));
    // The files end up under users/u1 with the user's names and their content unchanged.
    assertTrue(strXml, strXml.contains("<RemoteURL>users/u1/a.jpg</RemoteURL>\n    <RemoteURL>users/u1/b.jpg</RemoteURL>"));
    assertEquals("a.jpg", new String(Files.readAllBytes(cSite.file("users/u1/a.jpg").toPath()), StandardCharsets.UTF_8));
    assertEquals("b.jpg", new String(Files.readAllBytes(cSite.file("users/u1/b.jpg").toPath()), StandardCharsets.UTF_8));

    // EndUpload answers for the same UploadID with code 0.
    strXml = cSite.run(PxUploadManagerHandler.class, "EndUpload",
      PxTestSite.request("UploadManager.psp", "Cmd", "EndUpload", "ID", strId)).getContentAsString();
    assertEquals(strId, tag(strXml, "UploadID"));
    assertEquals("0", tag(strXml, "Code"));
  }

  @Test
  public void desktopClientUploadsImagesAndSendsJournals() throws Throwable {
    PxTestSite cSite = site();
    byte[] abyImage = image("jpeg", 20, 10);
    // The same name is sent twice; the second copy is stored as p-1.jpg beside p.jpg, and each is
    // found in the image table by its URL.
    for (String strName : new String[] { "p.jpg", "p-1.jpg" }) {
      assertEquals("0", cSite.run(PxUploadServerHandler.class, "Command",
        binary(abyImage, "UploadImage", "u1", "p.jpg")).getContentAsString());
      assertArrayEquals(abyImage, Files.readAllBytes(cSite.file("users/u1/" + strName).toPath()));
      assertNotNull(strName, PxImage.getImageByURL(cSite.m_cDb, "http://localhost/users/u1/" + strName));
    }

    // A body with no content length must still be read to its end.
    MockHttpServletRequest cChunked = new MockHttpServletRequest("POST", "/UploadServer.psp") {
      @Override
      public int getContentLength() {
        return -1; // sent in chunks
      }
    };
    cChunked.setContent(binary(abyImage, "UploadImage", "u1", "q.jpg").getContentAsByteArray());
    assertEquals("0", cSite.run(PxUploadServerHandler.class, "Command", cChunked).getContentAsString());
    assertArrayEquals(abyImage, Files.readAllBytes(cSite.file("users/u1/q.jpg").toPath()));

    // A session with one cached image; after SendJournal stores the journal on the session, the
    // cache count drops from 1 to 0.
    PxSession cSession = PxSession.newSession(cSite.m_cDb, 1, null, null);
    cSite.m_cImageSupport.putCacheImage("sess:" + cSession.getId(), true, abyImage);
    assertEquals(1, cSite.m_cImageSupport.getCacheInfo()[0]);
    byte[] abyJournal = "<Journal><JournalItem Type='Crop'/></Journal>".getBytes(StandardCharsets.UTF_8);
    assertEquals("0", cSite.run(PxUploadServerHandler.class, "Command",
      binary(abyJournal, "SendJournal", cSession.getId())).getContentAsString());
    assertArrayEquals(abyJournal, PxSession.getSessionBySessionId(cSite.m_cDb, cSession.getId()).m_abyJournal);
    assertEquals(0, cSite.m_cImageSupport.getCacheInfo()[0]);
    // An unknown session id gives an error string rather than an exception.
    assertEquals("-2 -- Can't Find Session", cSite.run(PxUploadServerHandler.class, "Command",
      binary(abyJournal, "SendJournal", "nosuchsessn")).getContentAsString());
  }

  @Test
  public void sizeAndFormatChecks() throws Throwable {
    // MaxPixelSize 200 replaces the 4000 reported by default.
    PxTestSite cSite = site("MaxPixelSize", "200");
    String strPage = cSite.run(PxHtmlUploadHandler.class, "DoHtmlUpload", htmlUpload("u1",
      "small.jpg", image("jpeg", 150, 90), "big.jpg", image("jpeg", 300, 150),
      "c.png", image("png", 120, 100))).getContentAsString();
    // 150x90 is reported too small and nothing is stored.
    assertTrue(strPage, strPage.contains("<TD>small.jpg</TD>\n  <TD>Image file was too small</TD>\n  <TD>JPEG</TD>\n  <TD>150x90</TD>"));
    assertFalse(cSite.file("users/u1/small.jpg").exists());
    // 300x150 is scaled to fit 200 wide while keeping its 2:1 ratio, which gives 200x100.
    assertTrue(strPage, strPage.contains("<TD>big.jpg</TD>\n  <TD>Image was resized or converted.</TD>\n  <TD>JPEG</TD>\n  <TD>200x100</TD>"));
    assertEquals(200, ImageIO.read(cSite.file("users/u1/big.jpg")).getWidth());
    // The PNG is converted to JPEG and saved with .jpg appended to its name, as c.png.jpg.
    assertTrue(strPage, strPage.contains("<TD>c.png</TD>\n  <TD>Image was resized or converted.</TD>\n  <TD>JPEG</TD>\n  <TD>120x100</TD>"));
    assertEquals("JPEG", cSite.m_cImageSupport.GetImageFileInfo(cSite.file("users/u1/c.png.jpg").getPath()).m_strFormat);
    // A file that is not an image is reported across three columns, and the file after it is still
    // uploaded.
    strPage = cSite.run(PxHtmlUploadHandler.class, "DoHtmlUpload", htmlUpload("u1",
      "notes.txt", "no picture".getBytes(StandardCharsets.UTF_8), "d.jpg", image("jpeg", 120, 100))).getContentAsString();
    assertTrue(strPage, strPage.contains("<TD>notes.txt</TD>\n  <TD COLSPAN=3>Invalid image file</TD>"));
    assertTrue(strPage, strPage.contains("<TD>d.jpg</TD>\n  <TD>Successfully uploaded</TD>"));
  }

  @Test
  public void userIdValidation() throws Throwable {
    PxTestSite cSite = site();
    try {
      // u2 has no folder under users, so the browser upload throws and the managed client answers
      // code -1.
      cSite.run(PxHtmlUploadHandler.class, "DoHtmlUpload", htmlUpload("u2", "a.jpg", image("jpeg", 120, 100)));
      fail("upload for a user with no folder");
    } catch (Exception ex) {
      assertEquals("Invalid user ID", ex.getMessage());
    }
    String strXml = cSite.run(PxUploadManagerHandler.class, "StartUpload",
      PxTestSite.request("UploadManager.psp", "Cmd", "StartUpload", "U", "u2")).getContentAsString();
    assertEquals("-1", tag(strXml, "Code"));
    try {
      // ".." would name the users' parent folder and is refused the same way.
      cSite.run(PxHtmlUploadHandler.class, "DoHtmlUpload", htmlUpload("..", "a.jpg", image("jpeg", 120, 100)));
      fail("upload for the users' parent folder");
    } catch (Exception ex) {
      assertEquals("Invalid user ID", ex.getMessage());
    }
    strXml = cSite.run(PxUploadManagerHandler.class, "StartUpload",
      PxTestSite.request("UploadManager.psp", "Cmd", "StartUpload", "U", "..")).getContentAsString();
    assertEquals("-1", tag(strXml, "Code"));
    // The desktop channel answers -3 with a message and writes nothing into WEB-INF.
    assertEquals("-3 -- Invalid user ID or file name", cSite.run(PxUploadServerHandler.class, "Command",
      binary(new byte[1], "UploadImage", "../WEB-INF", "x.jpg")).getContentAsString());
    assertFalse(cSite.file("WEB-INF/x.jpg").exists());
  }

  @Test
  public void uploadLicenceCheckRefusesWithASiteKeyObject() throws Throwable {
    PxTestSite cSite = site();
    // Builds a PxCrypto through its private byte-array constructor, so an object rather than a
    // string is stored under the binary site key property.
    Constructor<PxCrypto> cCons = PxCrypto.class.getDeclaredConstructor(byte[].class);
    cCons.setAccessible(true);
    cSite.m_cProps.put("telvefen.site.key.binary", cCons.newInstance((Object) new byte[16]));
    try {
      cSite.run(PxUploadManagerHandler.class, "StartUpload",
        PxTestSite.request("UploadManager.psp", "Cmd", "StartUpload", "U", "u1"));
      fail("upload allowed with a site key object");
    } catch (java.lang.reflect.InvocationTargetException ex) {
      // thrown by the handler's constructor
      assertTrue(ex.getCause().toString(), ex.getCause() instanceof PxSiteKeyException);
    }
  }
}
