/*
 * Runs the image server handler, the native-code init servlet and the site key check against a
 * PxTestSite. The session test creates a session on a PNG it has just written. It then passes the
 * returned id to the edited-image request, so those two calls must run in that order. The other
 * two tests share no state.
 */
package com.telvefen.core;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.telvefen.exception.PxSiteKeyException;

/**
 * The first image job behind the site key check, with the TelvefenJNI stand-in loaded; and the
 * site key check itself.
 */
public class PxNativeStandInTest {

  @Test
  public void sessionOnAnImageRendersAtTheRequestedSize() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    File fImage = cSite.file("photo.png");
    // A blank 40 by 30 RGB image is enough, because only the size of the output is checked.
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", fImage);

    MockHttpServletResponse cResponse = cSite.run(PxImageServerHandler.class, "CreateSession",
      PxTestSite.request("ImageServer.psp", "Cmd", "CreateSession", "P", "partner", "U", "user1",
        "I", fImage.getPath()));
    String strBody = cResponse.getContentAsString();
    assertTrue(strBody, strBody.startsWith("SessionID="));

    // The session id is the body after the ten characters of "SessionID=". Asking for 20 by 15
    // must give a decoded PNG of exactly that size.
    cResponse = cSite.run(PxImageServerHandler.class, "GetEditedImage",
      PxTestSite.request("ImageServer.psp", "Cmd", "GetEditedImage", "ID", strBody.substring(10),
        "width", "20", "height", "15", "Fmt", "PNG"));
    assertEquals("image/png", cResponse.getContentType());
    BufferedImage cImage = ImageIO.read(new ByteArrayInputStream(cResponse.getContentAsByteArray()));
    assertEquals(20, cImage.getWidth());
    assertEquals(15, cImage.getHeight());

    try {
      // A path that was never written must be refused when the session is created, with a message
      // ending as asserted.
      cSite.run(PxImageServerHandler.class, "CreateSession",
        PxTestSite.request("ImageServer.psp", "Cmd", "CreateSession", "P", "partner", "U", "user1",
          "I", cSite.file("missing.png").getPath()));
      fail("a session on no image");
    } catch (Exception ex) {
      assertTrue(ex.getMessage(), ex.getMessage().endsWith("is not a valid image URL for this site"));
    }
  }

  /** With no telvefen.site.mapping.lib, the init servlet loads the library from WEB-INF/lib. */
  @Test
  public void initServletLoadsTheLibraryFromWebInfLib() throws Throwable {
    // The site is not opened here, so the library gets loaded only through the servlet's init.
    PxTestSite cSite = new PxTestSite();
    String strLib = System.mapLibraryName("TelvefenJNI");
    cSite.file("WEB-INF/lib").mkdirs();
    // System.mapLibraryName gives the platform's file name for TelvefenJNI. The link points at the
    // built library in the directory named by the telvefen.test.libdir property.
    Files.createSymbolicLink(cSite.file("WEB-INF/lib/" + strLib).toPath(),
      new File(System.getProperty("telvefen.test.libdir"), strLib).getCanonicalFile().toPath());
    final List<String> vLog = new ArrayList<String>();
    // Log messages are captured so the last one can be compared. m_strServerPath is joined
    // directly with WEB-INF/lib/, so the expected text assumes it ends with a separator.
    MockServletContext cContext = new MockServletContext("file:" + cSite.m_strServerPath, new FileSystemResourceLoader()) {
      public void log(String strMessage) { vLog.add(strMessage); }
      public void log(String strMessage, Throwable cThrowable) { vLog.add(strMessage); }
    };
    cContext.addInitParameter("pixamisite.properties", "WEB-INF/pixamisite.properties");
    new NativeCodeInitServlet().init(new MockServletConfig(cContext));
    assertEquals("NativeCodeInitServlet: loaded " + cSite.m_strServerPath + "WEB-INF/lib/" + strLib,
      vLog.get(vLog.size() - 1));
  }

  @Test
  public void siteKeyIsRefused() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    Properties cProps = new Properties();
    cProps.setProperty("telvefen.site.key", "any site key");
    try {
      // Any key must raise PxSiteKeyException, and no telvefen.site.key.binary value may be left
      // in the properties afterwards.
      PxUtility.checkSiteKey(cProps, System.getProperty("telvefen.test.libdir"), null);
      fail("site key accepted");
    } catch (PxSiteKeyException ex) {
    }
    assertNull(cProps.get("telvefen.site.key.binary"));
  }
}
