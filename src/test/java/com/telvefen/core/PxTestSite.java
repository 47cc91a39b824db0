/*
 * Builds a throwaway copy of the web application for tests: the constructor copies src/main/webapp
 * into a temporary folder and writes a properties overlay that points at a fresh H2 in-memory
 * database. open() then builds the properties, logger, native support, image support and a
 * database connection as the dispatcher would, and run() needs all of these, so open() must come
 * first. run() builds a new handler by reflection for every request and keeps the latest web
 * context and response in public fields, while dispatcher() and serve() take the path through
 * PxDispatcher instead.
 */
package com.telvefen.core;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.Properties;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * A copy of the web application in a temporary folder, with its own in-memory database, set up
 * as PxDispatcher sets up a site: through the dispatcher itself, or behind the site key check
 * with the TelvefenJNI stand-in loaded and a handler run directly.
 */
public class PxTestSite {
  /**
   * Numbers each database name, so sites created in one JVM never share a database.
   */
  private static int sm_iCount = 0;

  public final File m_fRoot;
  public final String m_strServerPath;
  public final MockServletContext m_cContext;
  public Properties m_cProps;
  public PxUtility.Logger m_cLogger;
  public PxImageSupport m_cImageSupport;
  public Connection m_cDb;
  public PxWebContext m_cWebContext;
  public MockHttpServletResponse m_cResponse;

  /**
   * @param astrSiteProps name=value pairs written to the site's .site overlay file
   */
  public PxTestSite(String... astrSiteProps) throws Exception {
    m_fRoot = Files.createTempDirectory("pxsite").toFile();
    final Path pSource = Paths.get("src/main/webapp");
    try (Stream<Path> s = Files.walk(pSource)) {
      // Files.walk lists a directory before its entries, so each target folder exists before its
      // files are copied into it.
      for (Path p : (Iterable<Path>) s::iterator) {
        Path pTarget = m_fRoot.toPath().resolve(pSource.relativize(p).toString());
        if (Files.isDirectory(p))
          Files.createDirectories(pTarget);
        else
          Files.copy(p, pTarget, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Properties cSite = new Properties();
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, and
    // INIT runs the schema script whenever a connection opens.
    cSite.setProperty("telvefen.database.ConnectionString", "jdbc:h2:mem:site" + (sm_iCount++) +
      ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:PxSchema.sql'");
    // Extra pairs are set after the connection string and can override it; an unpaired trailing
    // name is ignored.
    for (int i = 0; i + 1 < astrSiteProps.length; i += 2)
      cSite.setProperty(astrSiteProps[i], astrSiteProps[i + 1]);
    try (FileOutputStream os = new FileOutputStream(new File(m_fRoot, "WEB-INF/pixamisite.properties.site"))) {
      cSite.store(os, null);
    }
    // The trailing slash lets relative paths be appended directly and land inside the root.
    m_strServerPath = m_fRoot.getCanonicalPath() + "/";
    m_cContext = new MockServletContext("file:" + m_strServerPath, new FileSystemResourceLoader());
    m_cContext.addInitParameter("pixamisite.properties", "WEB-INF/pixamisite.properties");
  }

  public File file(String strPath) {
    return new File(m_fRoot, strPath);
  }

  /** The dispatcher, initialized as the container does it. */
  public PxDispatcher dispatcher() throws Exception {
    PxDispatcher cDispatcher = new PxDispatcher();
    cDispatcher.init(new MockServletConfig(m_cContext));
    return cDispatcher;
  }

  public static MockHttpServletRequest request(String strPage, String... astrParams) {
    MockHttpServletRequest cRequest = new MockHttpServletRequest("GET", "/" + strPage);
    for (int i = 0; i + 1 < astrParams.length; i += 2)
      cRequest.addParameter(astrParams[i], astrParams[i + 1]);
    return cRequest;
  }

  public MockHttpServletResponse serve(PxDispatcher cDispatcher, MockHttpServletRequest cRequest)
    throws Exception {
    MockHttpServletResponse cResponse = new MockHttpServletResponse();
    cDispatcher.service(cRequest, cResponse);
    return cResponse;
  }

  /**
   * What PxDispatcher.init builds after the site key check: the stand-in loaded, the image
   * support with its path mapper, and the database with its identity factory.
   */
  public PxTestSite open() throws Throwable {
    PxDispatcher.PxServletMapper cMapper = new PxDispatcher.PxServletMapper(m_cContext);
    m_cProps = PxDispatcher.getAppProperties(m_cContext, cMapper, null);
    m_cLogger = new PxDispatcher.PxServletLogger(m_cContext,
      PxUtility.getMaskForLogLevels(m_cProps.getProperty("telvefen.site.logLevel")));
    String strLibPath = System.getProperty("telvefen.test.libdir");
    // Native support is loaded from the folder named by the telvefen.test.libdir system property,
    // and a failure stops open() here rather than in a handler.
    if (!PxDispatcher.loadNativeSupport(m_cProps, strLibPath, m_cLogger))
      throw new IllegalStateException("TelvefenJNI stand-in not loaded from " + strLibPath);
    m_cImageSupport = PxDispatcher.getImageSupportInstance(m_cContext, m_cProps, strLibPath, m_strServerPath);
    PxUtility.DBConnectionFactory cFactory =
      PxUtility.getDBConnectionFactoryFromProperties(m_cProps, "telvefen.database.", cMapper);
    // Set through a static method, so it belongs to the class rather than to this site object.
    PxDBEntity.setIdentityConnectionFactory(cFactory);
    m_cDb = cFactory.getNewConnection();
    return this;
  }

  /** Runs on&lt;strCmd&gt;() of a new handler for the request and sends the response. */
  public MockHttpServletResponse run(Class cHandler, String strCmd, MockHttpServletRequest cRequest)
    throws Throwable {
    // A new response and web context for every call; the fields hold those of the latest call.
    m_cResponse = new MockHttpServletResponse();
    m_cWebContext = new PxWebContext(m_cContext, cRequest, m_cResponse, m_cProps, m_cLogger,
      new PxDispatcher.PxNativeMapper(m_cImageSupport.getPathMapper()));
    PxUtility.parseMultipartFormData(m_cWebContext);
    // Each handler class needs a public constructor taking exactly these four types, otherwise
    // getConstructor throws NoSuchMethodException.
    Constructor cCons = cHandler.getConstructor(ServletContext.class, PxWebContext.class,
      Connection.class, PxImageSupport.class);
    Object cHandlerInstance = cCons.newInstance(m_cContext, m_cWebContext, m_cDb, m_cImageSupport);
    try {
      // The command must be a public no-argument method named on followed by the command.
      cHandler.getMethod("on" + strCmd).invoke(cHandlerInstance);
    } catch (java.lang.reflect.InvocationTargetException cITE) {
      // The handler's own exception is rethrown so tests can check its type and message directly;
      // an exception from the constructor stays wrapped, because newInstance runs outside this
      // try.
      throw cITE.getTargetException();
    }
    // Runs only when the handler returns normally.
    m_cWebContext.sendResponse();
    return m_cResponse;
  }
}
