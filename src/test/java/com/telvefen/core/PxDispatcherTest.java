/*
 * Tests PxDispatcher, which PxTestSite builds and serves requests through, and several helpers it
 * relies on. The dispatcher tests cover the ServerCheck reply with the database version, the HTML
 * error page for a page with no handler, Basic authentication for a page mapped to a realm, and
 * init failing on a database of another version. The remaining tests check PxHttpRequest against a
 * local HttpServer and some PxUtility helpers: query string parsing, Internet Explorer detection
 * and XML escaping.
 */
package com.telvefen.core;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.ServletException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpServer;

/**
 * The dispatcher in the code's no-native mode: no TelvefenJNI in the site's library folder.
 */
public class PxDispatcherTest {

  @Test
  public void serverCheckAnswersWithTheDatabaseVersion() throws Exception {
    PxTestSite cSite = new PxTestSite();
    MockHttpServletResponse cResponse = cSite.serve(cSite.dispatcher(),
      PxTestSite.request("UploadManager.psp", "Cmd", "ServerCheck"));
    assertEquals(200, cResponse.getStatus());
    // The ServerCheck reply carries the version the dispatcher read from the database, 2.0.26
    // here.
    assertEquals("Server running, database version is 2.0.26", cResponse.getContentAsString());
  }

  @Test
  public void pageWithNoHandlerEndsOnTheErrorPage() throws Exception {
    PxTestSite cSite = new PxTestSite();
    MockHttpServletResponse cResponse = cSite.serve(cSite.dispatcher(),
      PxTestSite.request("NoSuchPage.psp", "Cmd", "ServerCheck"));
    // An unknown page ends with status 500 and an HTML page giving the cause and the error time,
    // with no *** markers left in it.
    assertEquals(500, cResponse.getStatus());
    String strPage = cResponse.getContentAsString();
    assertTrue(strPage, strPage.contains("<h1>Unable to find handler class for page NoSuchPage.psp"));
    assertTrue(strPage, strPage.contains("Error time: "));
    assertFalse(strPage, strPage.contains("***"));
  }

  @Test
  public void realmPageNeedsItsBasicToken() throws Exception {
    // The page property maps UploadManager.psp to the realm admins, and the realm property lists
    // the Basic tokens it accepts, separated by a comma.
    PxTestSite cSite = new PxTestSite(
      "telvefen.site.security.page.UploadManager.psp", "admins",
      "telvefen.site.security.realm.admins", "YWRtaW46c2VjcmV0,b3RoZXI6b3RoZXI=");
    PxDispatcher cDispatcher = cSite.dispatcher();
    MockHttpServletRequest cRequest = PxTestSite.request("UploadManager.psp", "Cmd", "ServerCheck");
    MockHttpServletResponse cResponse = cSite.serve(cDispatcher, cRequest);
    // With no Authorization header the reply is 401, with a WWW-Authenticate challenge naming the
    // realm.
    assertEquals(401, cResponse.getStatus());
    assertEquals("Basic realm=\"admins\"", cResponse.getHeader("WWW-Authenticate"));

    // The same request is sent again with one of the listed tokens, and it now reaches the
    // handler.
    cRequest.addHeader("Authorization", "Basic YWRtaW46c2VjcmV0");
    cResponse = cSite.serve(cDispatcher, cRequest);
    assertEquals(200, cResponse.getStatus());
    assertEquals("Server running, database version is 2.0.26", cResponse.getContentAsString());
  }

  @Test
  public void otherDatabaseVersionStopsInit() throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this connection closes, so
    // the dispatcher opens the database with the changed version.
    String strUrl = "jdbc:h2:mem:oldversion;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:PxSchema.sql'";
    try (Connection c = DriverManager.getConnection(strUrl)) {
      c.createStatement().executeUpdate("update PxVersion set Version='2.0.25'");
    }
    PxTestSite cSite = new PxTestSite("telvefen.database.ConnectionString", strUrl);
    try {
      // Building the dispatcher runs its init, which throws ServletException whose cause states
      // the found and the required version.
      cSite.dispatcher();
      fail("init passed with database version 2.0.25");
    } catch (ServletException ex) {
      assertTrue(ex.getCause().getMessage(),
        ex.getCause().getMessage().contains("Found database version 2.0.25 but require version 2.0.26"));
    }
  }

  @Test
  public void httpRequestReadsNoContentAndTextReplies() throws Exception {
    // 10000 euro signs make a long reply of multi-byte characters; the bytes use the default
    // charset, so equality holds only when the reply is decoded with that charset.
    String strText = "";
    for (int i = 0; i < 10000; i++)
      strText += "\u20ac";
    final byte[] abyText = strText.getBytes(Charset.defaultCharset());
    // Port 0 lets the system pick a free port, which is read back from getAddress to build the
    // URLs.
    HttpServer cServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Status 204 with length -1 sends no body; the client must report the code and a null
    // response.
    cServer.createContext("/empty", x -> x.sendResponseHeaders(204, -1));
    cServer.createContext("/text", x -> {
      x.getResponseHeaders().set("Content-Type", "text/plain");
      x.sendResponseHeaders(200, abyText.length);
      x.getResponseBody().write(abyText);
      x.close();
    });
    cServer.start();
    try {
      String strBase = "http://127.0.0.1:" + cServer.getAddress().getPort();
      PxHttpRequest cRequest = new PxHttpRequest(strBase + "/empty");
      cRequest.doRequest();
      assertEquals(204, cRequest.getResponseCode());
      assertNull(cRequest.getResponse());
      cRequest = new PxHttpRequest(strBase + "/text");
      cRequest.doRequest();
      assertTrue("text reply decoded otherwise", strText.equals(cRequest.getResponseString()));
    } finally {
      cServer.stop(0);
    }
  }

  @Test
  public void queryStringFieldsWithNoValueAreRead() throws Exception {
    // In "a=1&b=&c", b has an empty value and c has no '=' at all; both read as "".
    PxMultiProperties cProps = PxUtility.propertiesFromQueryString("a=1&b=&c", "&");
    assertEquals("1", cProps.getProperty("a"));
    assertEquals("", cProps.getProperty("b"));
    assertEquals("", cProps.getProperty("c"));
  }

  @Test
  public void requestWithNoUserAgentIsNotInternetExplorer() throws Exception {
    // A request with no User-Agent header counts as not Internet Explorer.
    assertFalse(PxUtility.isInternetExplorer(PxTestSite.request("Album.psp")));
  }

  @Test
  public void xmlUnescapeUndoesOneEscape() throws Exception {
    // The text already holds entities, so unescaping must undo exactly one escape and give back
    // "&amp;" and "&lt;" as literal text.
    String strText = "Tom &amp; Jerry &lt;3 <b>";
    assertEquals(strText, PxUtility.XMLUnEscape(PxUtility.XMLEscape(strText)));
  }
}
