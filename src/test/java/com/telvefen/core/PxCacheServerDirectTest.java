/*
 * Tests the cache server handler and PxDirect against a PxTestSite. The first test stores, serves,
 * checks and drops cached images. It posts a PNG through PutCacheImage and reads its size back. It
 * then renders a resized copy of a source file and shows the cached entry outlives the file, until
 * UncacheImage removes it and lookups fail. The second test builds a PxDirect over the site's
 * database and properties. It checks site and partner lookups, text and URL encryption round
 * trips, rejection of damaged ciphertext, and that release closes the connection.
 */
package com.telvefen.core;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.telvefen.exception.PxCryptoException;

/**
 * The image cache server, and the API's lookups and encryption, run behind the site key check.
 */
public class PxCacheServerDirectTest {

  /**
   * Encodes a blank RGB image of the given size as PNG bytes, so uploads and source files have
   * real dimensions to read back.
   */
  private static byte[] png(int iWidth, int iHeight) throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB), "png", os);
    return os.toByteArray();
  }

  /**
   * Runs one PxCacheServerHandler command on a CacheServer.psp request built from name/value pairs
   * and returns the body as text; a handler failure is thrown to the caller, which the error
   * checks below catch.
   */
  private static String cache(PxTestSite cSite, String strCmd, String... astrParams) throws Throwable {
    return cSite.run(PxCacheServerHandler.class, strCmd,
      PxTestSite.request("CacheServer.psp", astrParams)).getContentAsString();
  }

  @Test
  public void cacheServerStoresServesAndDropsImages() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    String strBoundary = "boundary";
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // The multipart body is built by hand: one part named image holding a 40x30 PNG, then the
    // closing boundary; ISO-8859-1 keeps each header character one byte.
    os.write(("--" + strBoundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.png\"\r\n"
      + "Content-Type: image/png\r\n\r\n").getBytes("ISO-8859-1"));
    os.write(png(40, 30));
    os.write(("\r\n--" + strBoundary + "--\r\n").getBytes("ISO-8859-1"));
    // The URL parameter is the cache key that the upload is stored under and that later commands
    // look up.
    MockHttpServletRequest cPut = PxTestSite.request("CacheServer.psp", "URL", "cached/put.png");
    cPut.setMethod("POST");
    cPut.setContentType("multipart/form-data; boundary=" + strBoundary);
    cPut.setContent(os.toByteArray());
    // PutCacheImage answers "0" for the stored upload, and GetImageInfo answers "width,height" of
    // the stored image.
    assertEquals("0", cSite.run(PxCacheServerHandler.class, "PutCacheImage", cPut).getContentAsString());
    assertEquals("40,30", cache(cSite, "GetImageInfo", "URL", "cached/put.png"));

    cSite.file("cached").mkdirs();
    java.nio.file.Files.write(cSite.file("cached/source.png").toPath(), png(64, 48));
    // Asks for a 32x24 PNG from the 64x48 source, half of each side, and decodes the reply to
    // check the result.
    MockHttpServletResponse r = cSite.run(PxCacheServerHandler.class, "GetImage",
      PxTestSite.request("CacheServer.psp", "URL", "cached/source.png", "width", "32", "height", "24", "fmt", "PNG"));
    assertEquals("image/png", r.getContentType());
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.getContentAsByteArray()));
    assertEquals(32, img.getWidth());
    assertEquals(24, img.getHeight());
    // After the source file is deleted, GetImageInfo still answers 64,48, so the earlier GetImage
    // left a cached entry that is read without the file.
    assertTrue(cSite.file("cached/source.png").delete());
    assertEquals("64,48", cache(cSite, "GetImageInfo", "URL", "cached/source.png"));

    // CheckURL answers 1 for a web URL and 0 for a site path that has neither a file nor a cache
    // entry.
    assertEquals("1", cache(cSite, "CheckURL", "URL", "http://web.example/a.png", "P", "other"));
    assertEquals("0", cache(cSite, "CheckURL", "URL", "cached/none.png", "P", "other"));

    // The first UncacheImage answers 1 because it removed an entry; the second answers 0 because
    // none is left.
    assertEquals("1", cache(cSite, "UncacheImage", "URL", "cached/source.png"));
    assertEquals("0", cache(cSite, "UncacheImage", "URL", "cached/source.png"));
    try {
      cache(cSite, "GetImageInfo", "URL", "cached/source.png");
      fail("info of an uncached image with no source");
    } catch (Exception ex) {
      // With no cache entry and no source, the error message names the handler method and the
      // image URL.
      assertEquals("Error in onGetImageInfo: ImageURL=cached/source.png", ex.getMessage());
    }
    try {
      cache(cSite, "GetImage", "URL", "cached/source.png", "width", "10", "height", "10", "exact", "1");
      fail("exact served an uncached image");
    } catch (Exception ex) {
      assertEquals("Error in onGetImage: ImageURL=cached/source.png", ex.getMessage());
    }
  }

  @Test
  public void directLooksUpPropertiesAndEncrypts() throws Throwable {
    // PxTestSite takes property name/value pairs; site.greeting becomes a site property that
    // GetSiteProperty reads.
    PxTestSite cSite = new PxTestSite("site.greeting", "hello").open();
    // Partner properties come from rows of PxPartnerProperty holding partner code, name and value.
    cSite.m_cDb.createStatement().executeUpdate(
      "insert into PxPartnerProperty values ('other', 'WaterMark', 'wm.png')");
    // PxDirect answers null for a site key or partner that has no value.
    PxDirect cDirect = new PxDirect(cSite.m_cImageSupport, cSite.m_cDb, PxAdminJobsTest.crypto(), cSite.m_cProps);
    assertEquals("hello", cDirect.GetSiteProperty("site.greeting"));
    assertNull(cDirect.GetSiteProperty("site.none"));
    assertEquals("wm.png", cDirect.GetPartnerProperty("other", "WaterMark"));
    assertNull(cDirect.GetPartnerProperty("nobody", "WaterMark"));

    // The sample has spaces, '&' and '=', so a URL-safe form must differ from the plain
    // ciphertext.
    String strText = "Order 7 & Album=cached/a b";
    String strCT = cDirect.Encrypt(strText);
    assertFalse(strCT.contains("Order"));
    assertEquals(strText, cDirect.Decrypt(strCT));
    String strUrl = cDirect.EncryptUrl(strText);
    // URLEncoder leaves the EncryptUrl output unchanged, so it holds only characters that can go
    // into a query string as they are.
    assertEquals(strUrl, URLEncoder.encode(strUrl, "UTF-8"));
    assertEquals(strText, cDirect.DecryptUrl(strUrl));
    try {
      // Dropping the first four characters must raise PxCryptoException instead of returning other
      // text.
      cDirect.Decrypt(strCT.substring(4));
      fail("decrypted a damaged text");
    } catch (PxCryptoException ex) { }

    // Releasing PxDirect closes the database connection it was given.
    cDirect.release();
    assertTrue(cSite.m_cDb.isClosed());
  }
}
