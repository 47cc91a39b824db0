/*
 * Runs the site's admin handlers and background services against a PxTestSite opened for each
 * test. The partner tests write properties through PxContentAdminHandler or PxPartner and check
 * the PxPartnerProperty rows with rows(). The log tests share one PxCrypto with the site through
 * PxDBEntity.Init, answer the challenge from SessionInit and decrypt what PxLogSummaryHandler
 * returns. The service tests build a site whose Trim service empties a two-file image cache, start
 * it behind the failed site key check and wait on the directory.
 */
package com.telvefen.core;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;

import com.telvefen.exception.PxSiteKeyException;

/**
 * Partner property administration, log and exception harvesting and the background services,
 * run behind the site key check.
 */
public class PxAdminJobsTest {

  /**
   * Builds the cipher through its non-public constructor with a key array of KEY_SIZE bytes. Once
   * PxDBEntity.Init gets the same object, the site and the test encrypt and decrypt alike.
   */
  static PxCrypto crypto() throws Exception {
    Constructor<PxCrypto> cCons = PxCrypto.class.getDeclaredConstructor(byte[].class);
    cCons.setAccessible(true);
    return cCons.newInstance(new byte[PxCrypto.KEY_SIZE]);
  }

  /**
   * Joins the first column of every row with a ';' after each, e.g. rows a and c give "a;c;"; no
   * rows give an empty string.
   */
  private static String rows(PxTestSite cSite, String strSql) throws Exception {
    String str = "";
    try (ResultSet rs = cSite.m_cDb.createStatement().executeQuery(strSql)) {
      while (rs.next())
        str += rs.getString(1) + ";";
    }
    return str;
  }

  /**
   * Runs one command of PxContentAdminHandler on ContentAdmin.psp and returns the response body.
   */
  private static String admin(PxTestSite cSite, String strCmd, String... astrParams) throws Throwable {
    return cSite.run(PxContentAdminHandler.class, strCmd,
      PxTestSite.request("ContentAdmin.psp", astrParams)).getContentAsString();
  }

  @Test
  public void partnerPropertiesAreCreatedUpdatedAndDeleted() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    // Without the ZZ parameters, the handler answers with a redirect to the partner setup page.
    cSite.run(PxContentAdminHandler.class, "NewProperty", PxTestSite.request("ContentAdmin.psp",
      "P", "other", "Name", "SaveURL", "Value", "http://a/"));
    assertEquals("ContentAdmin.psp?Cmd=SetupPartner", cSite.m_cResponse.getRedirectedUrl());
    // With ZZHandler, ZZCmd and ZZP, the answer is a page whose target joins them, with '&'
    // written as \x26 in the page text.
    String strBounce = admin(cSite, "NewProperty", "P", "other", "Name", "WaterMark",
      "Value", "wm.png", "ZZHandler", "ContentAdmin.psp", "ZZCmd", "SetupPartner", "ZZP", "other");
    assertTrue(strBounce, strBounce.contains("ContentAdmin.psp?Cmd=SetupPartner\\x26P=other"));
    admin(cSite, "UpdateProperty", "P", "other", "Name", "SaveURL", "Value", "http://b/",
      "ZZHandler", "ContentAdmin.psp");
    admin(cSite, "DeleteProperty", "P", "other", "Name", "WaterMark", "ZZHandler", "ContentAdmin.psp");
    // The update changed SaveURL and the delete removed WaterMark, so one row is left.
    assertEquals("SaveURL=http://b/;", rows(cSite,
      "select PropertyName || '=' || PropertyValue from PxPartnerProperty where PartnerCode='other'"));
    String strPage = admin(cSite, "SetupPartner", "P", "other");
    assertTrue(strPage, strPage.contains("Existing Properties for other"));
    assertTrue(strPage, strPage.contains("NAME=Value VALUE=\"http://b/\""));
    // An unknown partner code is answered with a message body rather than an exception.
    assertEquals("PartnerCode nobody not found.", admin(cSite, "DeleteProperty", "P", "nobody", "Name", "x"));
  }

  @Test
  public void partnerUpdateDeletesEveryRemovedProperty() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    PxPartner cPartner = new PxPartner(cSite.m_cDb, "other");
    cPartner.setProperty("a", "1");
    cPartner.setProperty("b", "2");
    cPartner.setProperty("c", "3");
    cPartner.update();
    cPartner = PxPartner.getPartnerByPartnerCode(cSite.m_cDb, "other");
    // Two removals before one update; the row check proves both are deleted, not only the first.
    cPartner.removeProperty("a");
    cPartner.removeProperty("b");
    cPartner.update();
    assertEquals("c;", rows(cSite, "select PropertyName from PxPartnerProperty where PartnerCode='other'"));
  }

  @Test
  public void partnerPageShowsTextOutsideAscii() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    // Text outside ASCII must come back unchanged on the setup page.
    admin(cSite, "NewProperty", "P", "other", "Name", "Greeting", "Value", "Grüße €",
      "ZZHandler", "ContentAdmin.psp");
    String strPage = admin(cSite, "SetupPartner", "P", "other");
    assertTrue(strPage, strPage.contains("VALUE=\"Grüße €\""));
  }

  @Test
  public void partnerPropertyOverridesSiteProperty() throws Throwable {
    // Site properties under telvefen.partner.other. act as the fallback; a PxPartnerProperty row
    // of the same name wins.
    PxTestSite cSite = new PxTestSite("telvefen.site.partner.code", "other",
      "telvefen.partner.other.WaterMark", "site.png",
      "telvefen.partner.other.SecretWord", "site").open();
    cSite.m_cDb.createStatement().executeUpdate("insert into PxPartnerProperty values " +
      "('other', 'WaterMark', 'partner.png')");
    cSite.run(PxImageServerHandler.class, "Diagnose", PxTestSite.request("ImageServer.psp"));
    PxImageServerHandler cHandler = new PxImageServerHandler(cSite.m_cContext, cSite.m_cWebContext,
      cSite.m_cDb, cSite.m_cImageSupport);
    // The row's WaterMark overrides the site's. SecretWord exists only as a site property, and
    // SubstituteImage is in neither place, so it gives null.
    assertEquals("partner.png", cHandler.GetPartnerProperty("WaterMark"));
    assertEquals("site", cHandler.GetPartnerProperty("SecretWord"));
    assertNull(cHandler.GetPartnerProperty("SubstituteImage"));
  }

  private static String log(PxTestSite cSite, String strCmd, String... astrParams) throws Throwable {
    return cSite.run(PxLogSummaryHandler.class, strCmd,
      PxTestSite.request("LogSummary.psp", astrParams)).getContentAsString();
  }

  /** The answer to a new challenge: the nonce, encrypted with the site cipher. */
  private static String answer(PxTestSite cSite, PxCrypto cCrypt) throws Throwable {
    String strInit = log(cSite, "SessionInit");
    // The nonce is the text inside <LogInit>; once unarmored, it must be 24 bytes.
    String strNonce = strInit.replaceAll("(?s).*<LogInit>\\s*(\\S+)\\s*</LogInit>.*", "$1");
    assertEquals(24, PxCrypto.UnarmorBytes(strNonce).length);
    // Each call starts a new challenge, so only the newest answer is accepted, as the next test
    // checks.
    return cCrypt.Encrypt(PxCrypto.UnarmorBytes(strNonce));
  }

  private static String entry(String strXml, String strTag, PxCrypto cCrypt) throws Exception {
    // The leading .* is greedy, so when several <Tag Time=...> elements appear, this decrypts the
    // last one.
    return cCrypt.Decrypt(strXml.replaceAll("(?s).*<" + strTag + " Time=\"\\d+\">\\s*(\\S+)\\s*</" + strTag + ">.*", "$1"));
  }

  @Test
  public void logsAndExceptionsAreHarvestedAndCleared() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    PxCrypto cCrypt = crypto();
    // From here the site encrypts log text with cCrypt, which is why LogText can be decrypted
    // below.
    PxDBEntity.Init(cCrypt, null);
    PxLogEntry.logRestart(cSite.m_cDb);
    PxLogEntry.newLogEntry(cSite.m_cDb, "NES,sess1");
    PxUtility.logError("render failed", new Exception("boom"), cSite.m_cDb, cSite.m_cContext);
    String strK = answer(cSite, cCrypt);

    assertTrue(log(cSite, "GetLogSummary", "K", strK).contains("<LogCount>\n    2\n"));
    String strLog = log(cSite, "GetLogDetail", "K", strK, "T", "0", "N", "2");
    Matcher m = Pattern.compile("Time=\"(\\d+)\"").matcher(strLog);
    String strLast = null;
    // Exactly two Time attributes must appear, and the update clause leaves strLast holding the
    // time of the second match.
    for (int i = 0; i < 2; i++, strLast = m.group(1))
      assertTrue(strLog, m.find());
    assertFalse(strLog, m.find());
    // entry picks the last LogEntry, which must be the one newLogEntry wrote.
    assertTrue(entry(strLog, "LogEntry", cCrypt).endsWith(",NES,sess1"));
    // Clearing up to the second entry's time removes both.
    assertTrue(log(cSite, "ClearLog", "K", strK, "T", strLast).contains("<LogClear Count=\"2\"/>"));
    // The clear does not leave the table empty: what remains, with the separators dropped,
    // decrypts to text ending ",0,SVR".
    assertTrue(cCrypt.Decrypt(rows(cSite, "select LogText from PxLogEntry").replace(";", "")).endsWith(",0,SVR"));

    assertTrue(log(cSite, "GetExceptionSummary", "K", strK).contains("<ExceptionCount>\n    1\n"));
    String strEx = log(cSite, "GetExceptionDetail", "K", strK, "T", "0");
    assertTrue(strEx, strEx.contains(",render failed\njava.lang.Exception: boom"));
    // Clearing up to the current time removes the one exception logError stored, leaving
    // PxException empty.
    assertTrue(log(cSite, "ClearExceptions", "K", strK, "T", "" + System.currentTimeMillis())
      .contains("<ExceptionClear Count=\"1\"/>"));
    assertEquals("", rows(cSite, "select ExWhat from PxException"));
  }

  @Test
  public void logChallengeNeedsTheRightAnswerWithinTheHour() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    PxCrypto cCrypt = crypto();
    PxDBEntity.Init(cCrypt, null);
    // Two challenges in a row; the second replaces the first, so strOld is refused below.
    String strOld = answer(cSite, cCrypt);
    String strK = answer(cSite, cCrypt);
    assertTrue(log(cSite, "GetLogSummary", "K", strK).contains("<LogCount>"));
    // Refused in turn: no K at all, the answer to the replaced challenge, and a valid encryption
    // of something other than the nonce.
    String[][] aastrRefused = { {}, {"K", strOld}, {"K", cCrypt.Encrypt("other")} };
    String[] astrReasons = { "Missing authenticator", "Invalid authenticator", "Invalid authenticator" };
    for (int i = 0; i < aastrRefused.length; i++) {
      try {
        log(cSite, "GetLogSummary", aastrRefused[i]);
        fail("accepted " + i);
      } catch (Exception ex) {
        assertEquals(astrReasons[i], ex.getMessage());
      }
    }
    Field fTime = PxLogSummaryHandler.class.getDeclaredField("sm_liSessionTime");
    fTime.setAccessible(true);
    // sm_liSessionTime is static, so moving it back an hour by reflection ages the current
    // challenge for every handler and turns strK into an expired answer.
    fTime.setLong(null, fTime.getLong(null) - 3600L * 1000L);
    try {
      log(cSite, "GetLogSummary", "K", strK);
      fail("accepted an expired answer");
    } catch (Exception ex) {
      assertEquals("Authenticator has expired", ex.getMessage());
    }
    strK = answer(cSite, cCrypt);
    // SessionEnd drops the challenge just answered, so even a fresh strK is refused.
    log(cSite, "SessionEnd");
    try {
      log(cSite, "ClearLog", "K", strK, "T", "0");
      fail("accepted an answer after SessionEnd");
    } catch (Exception ex) {
      assertEquals("Invalid authenticator", ex.getMessage());
    }
  }

  /** A site whose services trim its image cache; two files of 1 KB wait in the cache. */
  private static PxTestSite trimSite(String... astrProps) throws Throwable {
    // Four key/value pairs fill the first 8 slots and the caller's pairs follow, so astrProps must
    // come in pairs. cacheSize 0 lets Trim delete every cached file.
    String[] astrSite = new String[astrProps.length + 8];
    System.arraycopy(new String[] {"telvefen.site.enableServices", "1", "telvefen.site.logLevel", "error",
      "telvefen.site.service.Trim", PxTrimCacheService.class.getName(),
      "telvefen.site.service.Trim.cacheSize", "0"}, 0, astrSite, 0, 8);
    System.arraycopy(astrProps, 0, astrSite, 8, astrProps.length);
    PxTestSite cSite = new PxTestSite(astrSite).open();
    cSite.file("imgcache").mkdirs();
    for (String strName : new String[] {"Cache1", "Cache2"})
      Files.write(cSite.file("imgcache/" + strName).toPath(), new byte[1024]);
    return cSite;
  }

  /** The dispatcher's init stops at the licence; its services are then started behind it. */
  private static PxDispatcher startServices(PxTestSite cSite) throws Throwable {
    PxDispatcher cDispatcher = new PxDispatcher();
    try {
      // init must fail with a PxSiteKeyException as its cause. initServices then starts the
      // services on their own from the site's context and properties.
      cDispatcher.init(new MockServletConfig(cSite.m_cContext));
      fail("init passed the site key check");
    } catch (ServletException ex) {
      assertTrue(ex.getCause() instanceof PxSiteKeyException);
    }
    cDispatcher.initServices(cSite.m_cContext, cSite.m_cProps);
    return cDispatcher;
  }

  private static PxService.Service trimService(PxTestSite cSite) throws Exception {
    // The service controller lives in the servlet context under com.telvefen.service.SCM, and
    // services are found by the name given after telvefen.site.service.
    return ((PxService.Controller) cSite.m_cContext.getAttribute("com.telvefen.service.SCM")).getService("Trim");
  }

  private static void waitForEmpty(File fDir) throws InterruptedException {
    // Polls up to 200 times 25 ms, about 5 s, then asserts that the directory is empty.
    for (int i = 0; i < 200 && 0 != fDir.list().length; i++)
      Thread.sleep(25);
    assertEquals(0, fDir.list().length);
  }

  @Test
  public void trimServiceRunsStopsAndShowsOnTheServicePage() throws Throwable {
    PxTestSite cSite = trimSite();
    PxDispatcher cDispatcher = startServices(cSite);
    PxService.Service cTrim = trimService(cSite);
    assertEquals(PxService.STAT_RUNNING, cTrim.status());
    assertEquals(2, cSite.file("imgcache").list().length);

    MockHttpServletRequest cRequest = PxTestSite.request("Service.psp");
    cRequest.addHeader("Authorization", "Basic YWRtaW46c2VjcmV0");
    String strPage = cSite.run(PxServiceHandler.class, "Command", cRequest).getContentAsString();
    assertTrue(strPage, strPage.contains("<tr><td>Trim</td><td>Running</td></tr>"));
    assertFalse(strPage, strPage.contains("***"));

    // signal makes Trim run now, and with cacheSize 0 it empties the cache; destroy then stops the
    // service.
    cTrim.signal();
    waitForEmpty(cSite.file("imgcache"));
    cDispatcher.destroy();
    assertEquals(PxService.STAT_STOPPED, cTrim.status());
  }

  @Test
  public void serviceScheduleFollowsPollingIntervalAndServiceHours() throws Throwable {
    int iHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // The in-hours spec names the next hour and the current one, e.g. hour 23 gives "0,23". The
    // out-of-hours spec is two hours ahead, e.g. 22 gives "0", so the modulo covers the wrap past
    // midnight.
    PxTestSite cInHours = trimSite("telvefen.site.service.Trim.pollingInterval", "0",
      "telvefen.site.service.Trim.serviceHours", (iHour + 1) % 24 + "," + iHour);
    PxTestSite cOutOfHours = trimSite("telvefen.site.service.Trim.pollingInterval", "0",
      "telvefen.site.service.Trim.serviceHours", "" + (iHour + 2) % 24);
    PxDispatcher cOut = startServices(cOutOfHours);
    PxDispatcher cIn = startServices(cInHours);
    waitForEmpty(cInHours.file("imgcache"));
    // After the in-hours cache empties, 200 ms more give the out-of-hours service time to act; its
    // two files must remain.
    Thread.sleep(200);
    assertEquals(2, cOutOfHours.file("imgcache").list().length);
    cIn.destroy();
    cOut.destroy();

    // A manager built directly checks that each bad setting stops create with the expected
    // message.
    PxServiceControlManager cSCM = new PxServiceControlManager(
      new PxDispatcher.PxServletLogger(cInHours.m_cContext, 0), null);
    cSCM.setAttribute("com.telvefen.PxImageSupport", cInHours.m_cImageSupport);
    String[][] aastrBad = { {"serviceHours", "24"}, {"serviceHours", "5-3"}, {"serviceHours", "1-2-3"},
      {"pollingInterval", "soon"}, {"cacheSize", null} };
    String[] astrErrors = { "Invalid service hour: 24", "Invalid range: 5-3",
      "Invalid run-hours specifier: 1-2-3", "For input string: \"soon\"", "null" };
    for (int i = 0; i < aastrBad.length; i++) {
      Properties cProps = new Properties();
      // cacheSize is valid unless it is the setting under test, so each case fails for one reason
      // only. The null case removes it and expects a message holding "null".
      cProps.setProperty("x.cacheSize", "0");
      if (null == aastrBad[i][1])
        cProps.remove("x." + aastrBad[i][0]);
      else
        cProps.setProperty("x." + aastrBad[i][0], aastrBad[i][1]);
      try {
        cSCM.create(PxTrimCacheService.class.getName(), "x", "x.", cProps);
        fail("created with " + aastrBad[i][0] + "=" + aastrBad[i][1]);
      } catch (Exception ex) {
        assertTrue(ex.getMessage(), ex.getMessage().contains(astrErrors[i]));
      }
    }
  }

  @Test
  public void partnerPropertyRemovedAndSetAgainIsUpdated() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    PxPartner cPartner = new PxPartner(cSite.m_cDb, "other");
    cPartner.setProperty("a", "1");
    cPartner.update();
    cPartner = PxPartner.getPartnerByPartnerCode(cSite.m_cDb, "other");
    // Removing and setting the same name before one update must leave one row holding the new
    // value.
    cPartner.removeProperty("a");
    cPartner.setProperty("a", "2");
    cPartner.update();
    assertEquals("a=2;", rows(cSite,
      "select PropertyName || '=' || PropertyValue from PxPartnerProperty where PartnerCode='other'"));
  }

  @Test
  public void partnerTableUpgradeKeepsRowsItCouldNotCopy() throws Throwable {
    PxTestSite cSite = new PxTestSite().open();
    // With AlbumOrderURL dropped and one old row inserted, the upgrade command shows an Exception
    // on its page, and the row must still be in PxPartner afterwards.
    cSite.m_cDb.createStatement().executeUpdate("alter table PxPartner drop column AlbumOrderURL");
    cSite.m_cDb.createStatement().executeUpdate("insert into PxPartner (PartnerCode, SaveURL, PrintPagesURL,"
      + " PrintPageRefURL) values ('old', 'http://s', 'http://p', 'http://r')");
    String strPage = cSite.run(PxWebServerHandler.class, "UpdatePartnerTableTo1_0_13",
      PxTestSite.request("WebServer.psp")).getContentAsString();
    assertTrue(strPage, strPage.contains("Exception"));
    assertEquals("old;", rows(cSite, "select PartnerCode from PxPartner"));
  }
}
