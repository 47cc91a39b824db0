/*
 * Runs as an HTTP servlet that routes each request to a handler class chosen by the last segment
 * of the request path, then invokes a method on it picked from the request's command. init loads
 * the site properties (shared through a ServletContext attribute), optionally loads native
 * libraries, the site key and image support, checks the database version, builds the page-to-realm
 * and realm-credential maps and may start services. service then resolves the handler class,
 * checks access, builds a handler and calls it in a transaction with retries on SQL errors. It
 * commits or rolls back, sends the response or an error page, and logs timing and metrics. Static
 * counters and context attributes are shared by all instances, and init must finish before service
 * runs, since the logger and clock are created there.
 */
package com.telvefen.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class PxDispatcher extends HttpServlet {
  /**
   * init compares this string exactly against the Version column of the newest PxVersion row and
   * refuses to start on any difference.
   */
  protected static final String sm_strDBVersion = "2.0.26";
  /**
   * Set once loading has been tried or skipped; from then on loadNativeSupport returns the cached
   * sm_bNativeLoaded without trying again.
   */
  private static boolean sm_bNativeChecked = false;
  private static boolean sm_bNativeLoaded = false;
  /**
   * Incremented once per service call; the value before the increment becomes the request number
   * in log lines, so the first request is number 0.
   */
  protected static long sm_liReqCount;
  /**
   * Running sum of per-request elapsed microseconds, added under the class lock.
   */
  protected static long sm_liTotalTime;
  protected static long sm_liStartTimeMilis;
  /**
   * Running sum of response sizes taken from each ResponseInfo, added under the class lock.
   */
  protected static long sm_liResponseSize;

  /**
   * Returns whether native support counts as loaded. The optional per-OS list is loaded first, but
   * its failures are only logged; the result depends on the base TelvefenJNI library alone. With
   * dontLoadLibraries set to YES, both flags become true and true is returned without loading
   * anything.
   */
  protected static synchronized boolean loadNativeSupport(Properties props, String strLibPath,
    PxUtility.Logger cLogger)
    throws Throwable {
    String strDontLoad = props.getProperty("telvefen.site.libs.dontLoadLibraries");
    if (null != strDontLoad) {
      if (strDontLoad.equalsIgnoreCase("YES")) {
        PxDispatcher.sm_bNativeChecked = true;
        PxDispatcher.sm_bNativeLoaded = true;
      }
    }
    // Later calls return the first result, so a failed load is not retried until the class is
    // reloaded.
    if (PxDispatcher.sm_bNativeChecked)
      return PxDispatcher.sm_bNativeLoaded;
    // step 1: build property name, optionally containing OS name:
    String strPropName = "telvefen.site.defaultlibs";
    // The property name uses the first word of os.name, e.g. "Windows 10" gives
    // telvefen.site.defaultlibs.Windows.
    String strOSName = System.getProperty("os.name");
    // Without os.name, the lookup uses telvefen.site.defaultlibs with no suffix.
    if (null != strOSName) {
      int iPos = strOSName.indexOf(' ');
      if (0 <= iPos)
        strOSName = strOSName.substring(0, iPos); // use only part up to first space
      strPropName += "." + strOSName;
    }
    // step 2: get the library:
    String strLibList = props.getProperty(strPropName);
    if (null != strLibList) {
      // Relative entries are joined to strLibPath by plain concatenation, so strLibPath needs a
      // trailing separator: "/srv/app/WEB-INF/lib/" plus "a.so" gives "/srv/app/WEB-INF/lib/a.so".
      String astrLibs[] = PxUtility.splitString(strLibList, ",");
      // now try to load each of those:
      for (int i = 0; i < astrLibs.length; i++) {
        String strFile = astrLibs[i];
        if (!(new File(strFile)).isAbsolute())
          strFile = strLibPath + strFile;
        try {
          System.load(strFile);
          if (null != cLogger)
            cLogger.log(PxUtility.LOG_LEVEL_INFO, "PxDispatcher: loaded " + strFile);
        } catch (Throwable cTh) {
          if (null != cLogger)
            cLogger.log(PxUtility.LOG_LEVEL_INFO, "Failed to load " + strFile, cTh);
        }
      }
    }
    // now try to load the base library:
    String strLibFile = strLibPath + System.mapLibraryName("TelvefenJNI");
    // System.mapLibraryName adds the platform's prefix and suffix, for example libTelvefenJNI.so
    // on Linux or TelvefenJNI.dll on Windows.
    try {
      System.load(strLibFile);
      if (null != cLogger)
        cLogger.log(PxUtility.LOG_LEVEL_INFO, "PxDispatcher: loaded " + strLibFile);
      PxDispatcher.sm_bNativeLoaded = true;
    } catch (Throwable cTh) {
      if (null != cLogger)
        cLogger.log(PxUtility.LOG_LEVEL_INFO, "Failed to load " + strLibFile, cTh);

      System.out.println(cTh.getMessage());
      cTh.printStackTrace();
    }
    // Marked as checked even after a failure, so the failure is cached.
    PxDispatcher.sm_bNativeChecked = true;
    return PxDispatcher.sm_bNativeLoaded;
  }

  /**
   * Only a compressPrintPages value of YES (any case) changes anything; a missing or different
   * value leaves PxPrintPage's compression setting as it is.
   */
  public static void processInitProperties(Properties state)
    throws Throwable {
    String val = state.getProperty("telvefen.site.compressPrintPages");
    if (null != val) {
      if (val.equalsIgnoreCase("YES"))
        PxPrintPage.setCompression(true);
    }

  }

  /**
   * Loads the site properties at most once per ServletContext and caches them as a context
   * attribute; the lock keeps two threads from loading at once. The location comes from the
   * pixamisite.properties init parameter or WEB-INF/pixamisite.properties, and relative paths are
   * resolved through cMapper. On a load failure nothing is cached and the error is rethrown, so
   * the next call tries again. processInitProperties runs only right after a fresh load.
   */
  protected static synchronized Properties getAppProperties(
    ServletContext cc, PxUtility.FilenameMapper cMapper,
    PxUtility.Logger cLogger)
    throws Throwable {
    Properties props = (Properties) cc.getAttribute("com.telvefen.site.properties");
    if (null == props) {
      String strLoc = cc.getInitParameter("pixamisite.properties");
      if (null == strLoc) {
        strLoc = "WEB-INF/pixamisite.properties";
      }
      if (!(new File(strLoc)).isAbsolute()) {
        strLoc = cMapper.mapFile(strLoc);
      }
      try {
        props = PxUtility.loadPropertiesFile(strLoc);
        cc.setAttribute("com.telvefen.site.properties", props);
      } catch (Throwable cTh) {
        if (null != cLogger)
          cLogger.log(PxUtility.LOG_LEVEL_WARNING, "PxDispatcher: " +
            "Failed to load properties file: '" + strLoc + "': ", cTh);
        throw cTh;  // rethrow
      }
      PxDispatcher.processInitProperties(props);
    }
    return props;
  }

  /**
   * Lets PxUtility validate the site key, then reads the PxCrypto object stored under
   * telvefen.site.key.binary. It hands that object and the encryptDB setting to PxDBEntity only
   * while PxDBEntity is not yet initialized.
   */
  protected static PxCrypto checkSiteKey(Properties props,
    String strLibPath,
    PxUtility.Logger cLogger)
    throws Throwable {
    PxUtility.checkSiteKey(props, strLibPath, cLogger);
    PxCrypto crypt = (PxCrypto) props.get("telvefen.site.key.binary");
    if (!PxDBEntity.isInitialized()) {
      // initialize the database access class with the site key:
      if (null != cLogger)
        cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxDispatcher: PxDBEntity.Init(crypt)");
      PxDBEntity.Init(crypt,
        props.getProperty("telvefen.site.security.encryptDB"));
    }
    return crypt;
  }

  /**
   * Starts with the lib and classes aliases, then adds one mapping per mapping property, using the
   * text after the name's last dot as the alias. A later definition of lib or classes replaces the
   * built-in one. The default path is telvefen.site.defaultmapping or the server path.
   */
  protected static PxPathMapper getPathMapper(ServletContext cc,
    Properties props, String strLibPath, String strServerPath)
    throws Throwable {
    PxPathMapper cMapper = new PxPathMapper(strLibPath);
    cMapper.defineMapping("lib", strLibPath);
    cMapper.defineMapping("classes", strServerPath + "WEB-INF/classes/");
    try {
      // The loop has no hasMoreElements test; nextElement's NoSuchElementException ends it,
      // including at once for an empty property set.
      Enumeration enumProps = props.propertyNames();
      for (;;) {
        String strPropertyName = (String) enumProps.nextElement();
        // lastIndexOf matches the prefix anywhere in the name; the alias is the text after the
        // last dot, so a.telvefen.site.mapping.x.img gives alias img.
        if (strPropertyName.lastIndexOf("telvefen.site.mapping.") >= 0) {
          String strAlias = strPropertyName.substring(strPropertyName.lastIndexOf('.') + 1);
          String strDefaultDir = strServerPath + strAlias + "/";
          if (strAlias.equals("lib")) {
            strDefaultDir = strServerPath + "WEB-INF/lib/";
          } else if (strAlias.equals("classes")) {
            strDefaultDir = strServerPath + "WEB-INF/classes/";
          }
          String strDirName = props.getProperty(strPropertyName, strDefaultDir);
          cMapper.defineMapping(strAlias, strDirName);
        }
      }
    } catch (NoSuchElementException cNSEE) { } // OK -- done with properties

    cMapper.setDefaultPath(props.getProperty("telvefen.site.defaultmapping", strServerPath));
    return cMapper;
  }

  /**
   * Keeps one PxImageSupport per context in the com.telvefen.PxImageSupport attribute. It is built
   * on the first call with a fresh path mapper and the telvefen.site.key value, and destroy
   * removes it.
   */
  protected static synchronized PxImageSupport getImageSupportInstance(
    ServletContext cc,
    Properties props,
    String strLibPath,
    String strServerPath)
    throws Throwable {
    PxImageSupport cPx = (PxImageSupport) cc.getAttribute("com.telvefen.PxImageSupport");
    if (null == cPx) {
      PxPathMapper cMapper = PxDispatcher.getPathMapper(cc, props, strLibPath, strServerPath);
      cPx = PxImageSupport.create(strLibPath,
        cMapper,
        props, props.getProperty("telvefen.site.key"));
      cc.setAttribute("com.telvefen.PxImageSupport", cPx);
    }
    return cPx;
  }

  /**
   * Ticks per second of m_clock, used as the divisor that turns tick differences into
   * microseconds.
   */
  private long m_clockFrequency;
  /**
   * Real path of the web application root with a trailing slash, used as the prefix for WEB-INF
   * and alias directories.
   */
  private String m_strServerPath;
  private String m_strLibPath;
  private boolean m_bNativeAvailable;
  /**
   * Cache from the last path segment of a request URI to its handler Class, filled by
   * getHandlerClassForURI.
   */
  private HashMap m_pageClassMap;
  /**
   * Realm name to a map whose keys are accepted Basic credential strings; only key presence is
   * checked and all values are null.
   */
  private HashMap m_realmAuthMap;
  /**
   * Page name (last URI segment) to realm name, or to <<CLASS>> when the handler class decides.
   */
  private HashMap m_pageRealmMap;
  private int m_iLogMask;
  /**
   * Begins as a PxServletMapper and is swapped for a PxNativeMapper the first time
   * getImageSupportInstance(cc, props) runs.
   */
  private PxUtility.FilenameMapper m_cMapper;
  private PxPerformanceCounter m_clock;

  private PxServletLogger m_cLogger;

  public PxDispatcher() {
    super();
  }

  /**
   * Order matters: the mapper must exist before the properties are read, because a relative
   * properties location is mapped through it. m_cLogger is still null during that first read, so
   * the static loader's null checks skip logging. Any failure ends up wrapped in a
   * ServletException, and the container then does not put the servlet into service.
   */
  public void init()
    throws ServletException {
    PxDispatcher.sm_liStartTimeMilis = System.currentTimeMillis();
    ServletContext cc = getServletContext();
    m_cMapper = new PxServletMapper(cc);
    // getRealPath("") names the application root; "/srv/app" becomes "/srv/app/".
    m_strServerPath = m_cMapper.mapFile("") + "/";
    m_pageClassMap = new HashMap();
    m_pageRealmMap = new HashMap();
    m_realmAuthMap = new HashMap();
    // Mask in effect until the logLevel property is read.
    m_iLogMask = 7;
    try {
      Properties props = getAppProperties(cc);
      m_iLogMask = PxUtility.getMaskForLogLevels(props.getProperty("telvefen.site.logLevel"));
      m_cLogger = new PxServletLogger(cc, m_iLogMask);
      if (0 != m_iLogMask)
        m_cLogger.log(PxUtility.LOG_LEVEL_INFO, "PxDispatcher: log level is: " +
          PxUtility.getNameForLogLevel(m_iLogMask));

      // The same property that defines the lib alias in getPathMapper; it defaults to WEB-INF/lib
      // under the server path.
      m_strLibPath = props.getProperty("telvefen.site.mapping.lib",
        m_strServerPath + "WEB-INF/lib/");
      m_bNativeAvailable = PxDispatcher.loadNativeSupport(props, m_strLibPath, m_cLogger);
      // Without native support, no site key or image support is prepared here; a handler that
      // needs image support gets it on demand in service.
      if (m_bNativeAvailable) {
        PxDispatcher.checkSiteKey(props, m_strLibPath, m_cLogger);
        m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxDispatcher: getImageSupportInstance");
        PxDispatcher.getImageSupportInstance(cc, props, m_strLibPath, m_strServerPath);
      }

      PxUtility.DBConnectionFactory cDCF =
        PxUtility.getDBConnectionFactoryFromProperties(props, "telvefen.database.", m_cMapper);
      // A null factory means the properties define no data source or JDBC driver.
      if (null == cDCF) {
        // no database connection
        m_cLogger.log(PxUtility.LOG_LEVEL_INFO, "Proceeding with no database connection (define " +
          "telvefen.database.DataSourceName or " +
          "telvefen.database.JDBCDriverClass" +
          " to use a database).");
      } else {
        // check if version of database is correct
        Connection c = cDCF.getNewConnection();
        try {
          // Only the first row, the most recent by InstallTime, is read. A missing row or null
          // Version, or a mismatch with sm_strDBVersion, aborts init, and the nested finally
          // blocks still close the result set, statement and connection in that order.
          PreparedStatement stmt = c.prepareStatement("select * from PxVersion order by InstallTime desc");
          try {
            ResultSet rs = stmt.executeQuery();
            try {
              String strVersion = null;
              if (rs.next())
                strVersion = rs.getString("Version");
              if (null == strVersion) {
                throw new javax.servlet.ServletException("PxDispatcher: No database version found");
              }
              if (!sm_strDBVersion.equals(strVersion)) {
                throw new javax.servlet.ServletException(
                  "PxDispatcher: Found database version " + strVersion +
                  " but require version " + sm_strDBVersion);
              }
            } finally {
              rs.close();
            }
          } finally {
            stmt.close();
          }
        } finally {
          c.close();
        }

        // check OK -- register the connection factory for database access:
        PxDBEntity.setIdentityConnectionFactory(cDCF);
      }


      // For telvefen.site.security.page.X the value is X's realm name; for
      // telvefen.site.security.realm.R the value is a comma list of accepted Basic credential
      // strings, used as the keys of R's map.
      Enumeration enumProps = props.propertyNames();
      while (enumProps.hasMoreElements()) {
        String propName = (String) enumProps.nextElement();
        if (propName.startsWith("telvefen.site.security.page.")) {
          String pageName = propName.substring("telvefen.site.security.page.".length());
          // props.get returns the raw value; authorizedAccess later casts it to String as the
          // realm name.
          m_pageRealmMap.put(pageName, props.get(propName));
          m_cLogger.log(PxUtility.LOG_LEVEL_INFO, "PxDispatcher: page " + pageName + " added to realm " + props.get(propName));
        } else if (propName.startsWith("telvefen.site.security.realm.")) {
          String realmName = propName.substring("telvefen.site.security.realm.".length());
          // Each entry must equal the text after "Basic " in the Authorization header character
          // for character; no decoding or trimming happens here.
          String[] authenticationStrings = PxUtility.splitString(props.getProperty(propName), ",");
          HashMap authMap = new HashMap();
          for (int i = 0; i < authenticationStrings.length; i++)
            authMap.put(authenticationStrings[i], null);
          m_realmAuthMap.put(realmName, authMap);
          m_cLogger.log(PxUtility.LOG_LEVEL_INFO, "PxDispatcher: added realm " + realmName);
        }
      }
      // Initialize service objects if needed:
      initServices(cc, props);

      // The clock is created last; service depends on it and on m_clockFrequency for every
      // request.
      m_clock = new PxPerformanceCounter(m_strLibPath);
      m_clockFrequency = m_clock.QueryHighResClockFrequency();
      // all done with initialization!
      m_cLogger.log(PxUtility.LOG_LEVEL_INFO, "PxDispatcher: ready");
    } catch (Throwable cTh) {
      throw new javax.servlet.ServletException("Unable to initialize PxDispatcher Servlet.", cTh);
    }
  }

  /**
   * Does nothing if a service controller is already stored in the context, or unless
   * enableServices parses to exactly 1; a missing or non-numeric value counts as 0. The controller
   * is stored before any service is created. It also gets the image support instance, and fetching
   * that switches m_cMapper to the native mapper. Every property telvefen.site.service.NAME with
   * no further dot names a service whose value is its class name. After all are created, start
   * runs once.
   */
  protected void initServices(ServletContext cc, Properties props)
    throws Throwable {
    // Initialize service objects if needed:
    if (null == cc.getAttribute("com.telvefen.service.SCM")) {
      // determine first if requested:
      int iEnableServices = 0;
      try {
        iEnableServices = Integer.parseInt(props.getProperty("telvefen.site.enableServices"));
      } catch (Exception ex) { }
      if (1 == iEnableServices) {
        PxService.Controller cSCM = new PxServiceControlManager(m_cLogger, m_cMapper);
        cc.setAttribute("com.telvefen.service.SCM", cSCM);
        PxImageSupport cIS = getImageSupportInstance(cc, props);
        ((PxService.ControllerCallback) cSCM).setAttribute("com.telvefen.PxImageSupport", cIS);
        // check each of the services:
        Enumeration enumProps = props.propertyNames();
        while (enumProps.hasMoreElements()) {
          String propName = (String) enumProps.nextElement();
          // check that this is not the name of a directive:
          if (propName.startsWith("telvefen.site.service.")) {
            String strServiceName = propName.substring("telvefen.site.service.".length());
            // check if name is simple or multi-part:
            if (-1 == strServiceName.indexOf(".")) {
              // found service definition:
              m_cLogger.log(PxUtility.LOG_LEVEL_INFO, "PxDispatcher: processing service " +
                strServiceName);
              // get the service class name and properties file
              String strClassName = props.getProperty(propName);
              // create the service from the class file
              String strPrefix = propName + ".";
              Properties cProps = props;
              // check for separate properties for this service:
              String strServicePropsFile = props.getProperty(propName + ".properties");
              if (null != strServicePropsFile) {
                // use service-specific properties:
                if (!(new File(strServicePropsFile)).isAbsolute()) {
                  // By now m_cMapper has been switched to the native mapper, so relative paths
                  // resolve through the image support's path mapper.
                  strServicePropsFile = m_cMapper.mapFile(strServicePropsFile);
                }
                cProps = PxUtility.loadPropertiesFile(strServicePropsFile);
                // A null prefix tells create that the separate file holds unprefixed keys; with
                // shared properties, keys are looked up under telvefen.site.service.X.
                strPrefix = null;
              }
              cSCM.create(strClassName,
                strServiceName, strPrefix, cProps);
            }
          }
        } // end of service initialize
        // start all services:
        cSCM.start();
      }
    }
  }

  /**
   * Delegates to the static loader with this servlet's mapper and logger.
   */
  protected Properties getAppProperties(ServletContext cc)
    throws Throwable {
    return getAppProperties(cc, m_cMapper, m_cLogger);
  }

  /**
   * Resolution order: the cache, then an explicit handlerclass property for the segment, then each
   * listed package in order. For "/app/Gallery.px", the segment is "Gallery.px", the base name is
   * "Gallery", and the candidate is pkg.PxGalleryHandler. Only ClassNotFoundException moves on to
   * the next package; other loading errors propagate. Synchronized because m_pageClassMap is a
   * plain HashMap shared by all request threads.
   */
  protected synchronized Class getHandlerClassForURI(Properties props, String strURI)
    throws Throwable {
    String strURIBase = strURI.substring(strURI.lastIndexOf('/') + 1, strURI.length());
    Object obClass = m_pageClassMap.get(strURIBase);
    if (obClass instanceof Class)
      return (Class) obClass;
    String strClass = props.getProperty("telvefen.site.handlerclass." + strURIBase);
    Class cClass;
    if (null != strClass) {
      cClass = Class.forName(strClass);
      m_pageClassMap.put(strURIBase, cClass);
      return cClass;
    }
    // get the list of available packages:
    String strPackages = props.getProperty("telvefen.site.handlerpackages");
    String strBaseClassName = strURIBase;
    int iPos = strBaseClassName.lastIndexOf('.');
    // The test is 0 < iPos, so a segment starting with its only dot, such as ".x", keeps its full
    // text.
    if (0 < iPos) {
      // take anything up to the last occurrence of "."
      strBaseClassName = strBaseClassName.substring(0, iPos);
    }

    if (null != strPackages) {
      String[] astrPackages = PxUtility.splitString(strPackages, ",");
      String strFullClassName;
      for (int iIndex = 0; iIndex < astrPackages.length; iIndex++) {
        strFullClassName = astrPackages[iIndex] + ".Px" + strBaseClassName + "Handler";
        try {
          cClass = Class.forName(strFullClassName);
          m_pageClassMap.put(strURIBase, cClass);
          return cClass;
        } catch (ClassNotFoundException ex) {
          // OK, keep trying
        }
      }
    }
    // Reached when no property or package yields the class; the message includes the JVM class
    // path.
    throw new Exception(
      "Unable to find handler class for page " + strURIBase +
      " in classpath:\n" + System.getProperty("java.class.path"));
  }

  /**
   * Delegates to the static check with this servlet's library path and logger.
   */
  protected void checkSiteKey(Properties state)
    throws Throwable {
    PxDispatcher.checkSiteKey(state, m_strLibPath, m_cLogger);
  }

  /**
   * Pages not listed in m_pageRealmMap are always allowed. For <<CLASS>>, the handler class's
   * public static authorizedAccess(PxWebContext, Connection) decides, and only a Boolean TRUE
   * result allows access. For any other realm, the Basic credential must be a key in that realm's
   * map. A refusal sets a WWW-Authenticate style challenge on the context and returns false.
   */
  protected boolean authorizedAccess(ServletContext cc, PxWebContext cWC, Connection c, Class cClass, Properties props)
    throws Throwable {
    HttpServletRequest cHSRQ = cWC.getRequest();
    // Logic to see if protected page:
    String oldURI = cHSRQ.getRequestURI();
    String pageName = oldURI.substring(oldURI.lastIndexOf('/') + 1, oldURI.length());
    String realm = (String) m_pageRealmMap.get(pageName);
    if (null != realm) {
      if (realm.equals("<<CLASS>>")) {
        Class[] atypes = {PxWebContext.class, Connection.class};
        try {
          Method cMethod = cClass.getMethod("authorizedAccess", atypes);
          if (null != cMethod) {
            // method was found -- call it with a PxWebContext and a Connection
            Boolean objRet = (Boolean) cMethod.invoke(null, new Object[]{cWC, c});
            if (null != objRet && objRet.booleanValue())
              return true;
            return false;
          }
        } catch (Throwable cTh) {
          String message = "Exception Occurred while authenticating " + cHSRQ.getRequestURI() + ":";
          PxUtility.logError("PxDispatcher: " + message, cTh, c, cc);
        }
        // the check could not be run, so ask for Basic credentials under the page name
        realm = pageName;
      } else {
        // assume Basic
        String strAuth = cHSRQ.getHeader("Authorization");
        if (null != strAuth) {
          // The prefix check is case-sensitive, and substring(6) skips exactly the six characters
          // of "Basic ".
          if (strAuth.startsWith("Basic ")) {
            String encoding = strAuth.substring(6);
            HashMap authMap = (HashMap) m_realmAuthMap.get(realm);
            // A realm named by a page but never defined has no map, so every request to that page
            // is refused.
            if (null != authMap) {
              if (authMap.containsKey(encoding))
                return true;
            }
          }
        }
      }
      cWC.setNotAuthorized("Basic realm=\"" + realm + "\"");
      return false;
    }
    return true;
  }

  /**
   * getConstructor finds only a public constructor with exactly these four parameter types in this
   * order; getHandlerInstance passes its arguments in the same order.
   */
  protected Constructor getHandlerConstructor(Class cClass)
    throws Throwable {
    Class atypes[] = new Class[4];
    atypes[0] = ServletContext.class;
    atypes[1] = PxWebContext.class;
    atypes[2] = Connection.class;
    atypes[3] = PxImageSupport.class;
    return cClass.getConstructor(atypes);
  }

  /**
   * Command "Save" looks up public no-arg onSave, including inherited ones. If that fails, it
   * looks up onCommand declared on the class itself, via getDeclaredMethod, which ignores
   * inherited methods. If both fail, the first exception is thrown.
   */
  protected Method getHandlerMethod(Class cClass, String strCommand)
    throws Throwable {
    Method cMethod = null;
    String methodName = "on" + strCommand;
    try {
      cMethod = cClass.getMethod(methodName, null);
    } catch (Throwable ex) {
      // fall back to the generic command method:
      try {
        cMethod = cClass.getDeclaredMethod("onCommand", null);
      } catch (Throwable ex2) {
        throw ex; // if that fails then pass back the original exception
      }
    }
    return cMethod;
  }

  /**
   * Asks the handler class's optional public static isImageSupportRequired(String). Any failure,
   * such as a missing or non-static method or a null result, falls through to true.
   */
  protected boolean isImageSupportRequired(Class cClass, String strCommand) {
    try {
      Class[] atypes = new Class[1];
      atypes[0] = String.class;
      Method cMethod = cClass.getMethod("isImageSupportRequired", atypes);
      return ((Boolean) cMethod.invoke(null, new Object[]{strCommand})).booleanValue();
    } catch (Throwable ex) {
      // assume that image support is required
    }
    return true;
  }

  /**
   * The first call replaces the servlet mapper with a PxNativeMapper over the image support's path
   * mapper; later calls find the native mapper and leave it alone.
   */
  protected PxImageSupport getImageSupportInstance(ServletContext cc, Properties props)
    throws Throwable {
    PxImageSupport cIS = getImageSupportInstance(cc, props, m_strLibPath, m_strServerPath);
    if (m_cMapper instanceof PxServletMapper) {
      // switch the Mapper over to a PxNativeMapper:
      m_cMapper = new PxNativeMapper(cIS.getPathMapper());
    }
    return cIS;
  }

  protected PxCommandHandler getHandlerInstance(Constructor cCons, ServletContext cc,
    PxWebContext cWC,
    Connection c,
    PxImageSupport cIS)
    throws Throwable {
    // Each request gets a new handler instance; cIS is null when the handler said it does not need
    // image support.
    return (PxCommandHandler) cCons.newInstance(new Object[]{cc, cWC, c, cIS});
  }

  /**
   * Calls the handler method up to three times. A retry happens only when the method threw an
   * SQLException and the connection has auto-commit off and supports transactions. Before each
   * retry the transaction is rolled back, buffered output is dropped and the thread sleeps. Any
   * other failure, or a third SQL failure, rethrows the InvocationTargetException.
   */
  protected void InvokeHandler(PxCommandHandler cHandler, Method cMethod,
    PxWebContext cWC, Connection c, String oldURI)
    throws Exception {
    int attempt = 0;
    while (true) {
      ++attempt;
      try {
        cMethod.invoke(cHandler, null);
        return;
      } catch (InvocationTargetException cITE) {
        Throwable cInnerEx = cITE.getTargetException();
        if ((attempt < 3) &&
          (cInnerEx instanceof SQLException) &&
          !c.getAutoCommit() &&
          c.getMetaData().supportsTransactions()) {
          SQLException cSQLEx = (SQLException)cInnerEx;
          m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG,
            "SQL Exception on " + oldURI + "\n" +
            " SQLState: " + cSQLEx.getSQLState(), cSQLEx);
          c.rollback();
          // Without the reset, output written by the failed attempt would be sent together with
          // the retry's output.
          cWC.reset(); // get rid of pending writes to HttpServletResponse
          String strSQLMsg = String.valueOf(cSQLEx.getMessage());
          // The URI and SQL message are cut to 50 and 60 characters for the console line.
          System.out.println("Caught SQL Exception " + attempt + ": " +
            oldURI.substring(0, Math.min(50, oldURI.length())) +
            "\n  " + strSQLMsg.substring(0, Math.min(60, strSQLMsg.length())));
          // Math.random() in [0, 1) gives (0.5 to 5.0) × 1000, so the pause is 500 to 4999 ms
          // after the int cast.
          int ms = (int) ((Math.random() * 4.5 + 0.5) * 1000.0);
          System.out.println("  Sleeping " + ms);
          Thread.currentThread().sleep(ms);
        } else {
          throw cITE;
        }
      }
    }
  }

  /**
   * Logs the failure through PxUtility.logError and writes a status 500 page. The page is either
   * the configured error template with its placeholders filled, or, if the template cannot be
   * read, the bare error text. HTML escaping and <BR> line breaks apply only when the template's
   * MIME type is text/html.
   */
  protected void LogException(Throwable cTh, ServletContext cc, HttpServletRequest cHSRQ,
    HttpServletResponse cHSRS, Connection c, Properties props)
        throws IOException {
    // unwrap the InvocationTargetException:
    if (cTh instanceof InvocationTargetException) {
      cTh = ((InvocationTargetException) cTh).getTargetException();
    }
    String oldURI = new String(HttpUtils.getRequestURL(cHSRQ));
    String queryString = cHSRQ.getQueryString();
    if (null != queryString) {
      oldURI += "?" + queryString;
    }
    String message = "Exception Occurred while processing " + oldURI + ":";
    // The returned value is passed to new Date later, so it is taken as milliseconds since the
    // epoch; it also fills ***ErrorTime***.
    long liTime = PxUtility.logError("PxDispatcher: " + message, cTh, c, cc);
    {
      ByteArrayOutputStream cDOS = new ByteArrayOutputStream();
      cTh.printStackTrace(new PrintStream(cDOS));
      String strAllLines = cDOS.toString();
      Vector vLinesAll = new Vector();
      // Splits the trace on "\n"; the text after the last newline is still added, even when it is
      // empty.
      int iNextIndex = strAllLines.indexOf("\n");
      while (iNextIndex >= 0) {
        vLinesAll.addElement(strAllLines.substring(0, iNextIndex));
        strAllLines = strAllLines.substring(iNextIndex + 1);
        iNextIndex = strAllLines.indexOf("\n");
      }
      vLinesAll.addElement(strAllLines);

      String strErrorFile = null;
      if (null != props) {
        strErrorFile = props.getProperty("telvefen.site.page.Error");
      }
      if (null == strErrorFile)
        strErrorFile = "Error.htm";
      String strMimeType = cc.getMimeType(strErrorFile);
      String strLineBreak = "\n";
      boolean bHtml = false;
      if (strMimeType.equalsIgnoreCase("text/html")) {
        strLineBreak = "<BR>\n";
        bHtml = true;
      }
      String strErrorInfo = escapeForPage(message, bHtml) + strLineBreak;
      // Uses the runtime class name, so a subclass's own service frame marks where the trace is
      // cut.
      String strClientClass = this.getClass().getName() + ".service";
      for (int i = 0; i < vLinesAll.size(); i++) {
        String strLine = (String) vLinesAll.elementAt(i);
        strErrorInfo += (strLineBreak + escapeForPage(strLine, bHtml));
        // The line naming the service frame is kept, and everything after it is dropped.
        if (strLine.indexOf(strClientClass) >= 0)
          break;  // skip the rest of the trace
      }
      // extra information in case this is a ClassNotFound:
      if (cTh instanceof java.lang.ClassNotFoundException)
        strErrorInfo += (strLineBreak + strLineBreak + "Classpath=" +
          System.getProperty("java.class.path"));
      if (cTh instanceof java.lang.UnsatisfiedLinkError)
        strErrorInfo += (strLineBreak + strLineBreak + "Libpath=" +
          System.getProperty("java.library.path"));

      String strErrorPage = PxUtility.readWholeFile(m_cMapper.mapFile(strErrorFile));
      if (null != strErrorPage) {
        // 18 is the length of "***ErrorMessage***"; only the first occurrence is replaced.
        int pos = strErrorPage.indexOf("***ErrorMessage***");
        if (pos >= 0) {
          strErrorPage = strErrorPage.substring(0, pos) +
            escapeForPage(cTh.getMessage(), bHtml) +
            strErrorPage.substring(pos + 18);
        }
        pos = strErrorPage.indexOf("***ErrorInfo***");
        if (pos >= 0) {
          // 15 is the length of "***ErrorInfo***"; strErrorInfo is already escaped line by line.
          strErrorPage = strErrorPage.substring(0, pos) +
            strErrorInfo +
            strErrorPage.substring(pos + 15);
        }
        pos = strErrorPage.indexOf("***ErrorTime***");
        if (pos >= 0) {
          // 15 is the length of "***ErrorTime***"; the time is inserted as a plain decimal number.
          strErrorPage = strErrorPage.substring(0, pos) +
            liTime +
            strErrorPage.substring(pos + 15);
        }
      } else
        strErrorPage = strErrorInfo;

      Date date = new Date(liTime);
      cHSRS.setContentType(strMimeType);
      cHSRS.setHeader("Pragma", "no-cache");
      cHSRS.setHeader("TelvefenError", date.toString());
      // The page goes out with status 500 and a TelvefenError header holding Date.toString of the
      // logged time.
      cHSRS.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      PrintWriter cPW = cHSRS.getWriter();
      if (null != cPW)
        cPW.print(strErrorPage);
    }
  }

  // escape text for inclusion in an HTML error page
  private static String escapeForPage(String str, boolean bHtml) {
    // Null and non-HTML text pass through unchanged. "&" is replaced first so the entities added
    // later are not escaped again; "a<b&c" becomes "a&lt;b&amp;c".
    if (!bHtml || null == str)
      return str;
    return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Sets up a context and a non-auto-commit connection, resolves and authorizes the handler,
   * invokes it and commits. sendResponse also runs after a refusal, carrying the challenge. On any
   * failure the transaction is rolled back before LogException uses the same connection, and the
   * later commit covers only work done after that rollback. Timing and a metrics line are logged
   * in every case.
   */
  public void service(HttpServletRequest cHSRQ, HttpServletResponse cHSRS)
    throws IOException {
    long liStartVal = m_clock.QueryHighResClock();

    // connect to the database, get the proper handler class, and dispatch to it
    ServletContext cc = getServletContext();
    Connection c = null;
    Properties props = null;
    long curReqNum = PxDispatcher.sm_liReqCount++;
    PxWebContext.ResponseInfo cRI = null;
    try {
      // check for any query string and append it
      String oldURI = new String(HttpUtils.getRequestURL(cHSRQ));
      String queryString = cHSRQ.getQueryString();
      if (null != queryString) {
        oldURI += "?" + queryString;
      }
      m_cLogger.log(PxUtility.LOG_LEVEL_INFO, "PxDispatcher(" + curReqNum + "): " + oldURI);

      // also see where we were called from:
      String cameFromURI = cHSRQ.getHeader("Referer");
      if (null != cameFromURI){
        m_cLogger.log(PxUtility.LOG_LEVEL_INFO, "   came from: " + cameFromURI);
      }

      props = getAppProperties(cc);
      // Validated on every request only when native support is loaded.
      if (m_bNativeAvailable)
        checkSiteKey(props);
      PxWebContext cWC = new PxWebContext(cc, cHSRQ, cHSRS, props, m_cLogger, m_cMapper);
      // check if this is a multipart request and set that up:
      PxUtility.parseMultipartFormData(cWC);
      PxUtility.DBConnectionFactory cDCF = PxUtility.getDBConnectionFactoryFromProperties(props,
        "telvefen.database.", m_cMapper);
      if (null != cDCF)
        c = cDCF.getNewConnection();
      // With auto-commit off, the handler's work forms one transaction committed at the end; if
      // switching fails, the later getAutoCommit checks skip commit and rollback.
      try {
        if (null != c)
          c.setAutoCommit(false);
      } catch (SQLException cSE) {
        // ignored
      }

      // The class is resolved before the access check because a <<CLASS>> realm calls a method on
      // it; an unknown page ends in the error page.
      Class cClass = getHandlerClassForURI(props, cHSRQ.getRequestURI());
      if (authorizedAccess(cc, cWC, c, cClass, props)) {
        String strCommand = PxUtility.getCommand(cWC);
        Method handlerMethod = getHandlerMethod(cClass, strCommand);
        // create image support object if needed:
        PxImageSupport cIS = null;
        if (isImageSupportRequired(cClass, strCommand)) {
          cIS = getImageSupportInstance(cc, props);
        }
        PxCommandHandler cHandlerInstance = getHandlerInstance(getHandlerConstructor(cClass),
          cc, cWC, c, cIS);
        InvokeHandler(cHandlerInstance, handlerMethod, cWC, c, oldURI);
        if ((null != c) && !c.getAutoCommit()) {
          c.commit();
        }
      }
      // Not reached after an exception, so cRI stays null and the metrics record status 200 and
      // size 0.
      cRI = cWC.sendResponse();
    } catch (Throwable cTh) {
      // roll back changes if possible:
      try {
        if ((null != c) && !c.getAutoCommit())
          c.rollback();
      } catch (SQLException cSQE) { }
      // report the exception
      this.LogException(cTh, cc, cHSRQ, cHSRS, c, props);
      // and commit as much as we can:
      try {
        if ((null != c) && !c.getAutoCommit())
          c.commit();
      } catch (SQLException cSQE) { }
    } finally {
      try {
        if (null != c) {
          c.close();
        }
      } catch (SQLException cSQE2) { }
    }
    // log the elapsed time:
    long liUsed = m_clock.QueryHighResClock() - liStartVal;
    // Multiplying before dividing keeps precision: 3,000 ticks at 10,000,000 Hz give 3,000,000,000
    // / 10,000,000 = 300 µs.
    liUsed *= 1000000;
    liUsed /= m_clockFrequency;
    synchronized (PxDispatcher.class) {
      PxDispatcher.sm_liTotalTime += liUsed;
    }
    m_cLogger.log(PxUtility.LOG_LEVEL_INFO, "PxDispatcher(" + curReqNum + "): Elapsed time: " + liUsed + "uS.");
    int iStatus = HttpServletResponse.SC_OK;
    long liSize = 0;
    String queryString = cHSRQ.getQueryString();
    if (queryString == null)
      queryString = "";
    if (null != cRI) {
      synchronized (PxDispatcher.class) {
        PxDispatcher.sm_liResponseSize += cRI.m_liSize;
      }
      iStatus = cRI.m_iStatus;
      liSize = cRI.m_liSize;
    }

    // The metrics line is comma-separated; the query string is URL-encoded, so any commas in it
    // appear as %2C and do not add fields.
    m_cLogger.log(PxUtility.LOG_LEVEL_METRICS, ""
      + curReqNum
      + "," + cHSRQ.getMethod()
      + "," + cHSRQ.getServerName()
      + "," + cHSRQ.getServerPort()
      + "," + cHSRQ.getRequestURI()
      + "," + URLEncoder.encode(queryString)
      + "," + PxUtility.nonNullString(cHSRQ.getHeader("Referer"))
      + "," + PxUtility.nonNullString(cHSRQ.getHeader("User-Agent"))
      + "," + iStatus
      + "," + liSize
      + "," + liUsed
    );
  }

  /**
   * Finalize all live objects
   *
   */
  public void destroy() {
    // clean up our image support object if it is still present:
    ServletContext cc = getServletContext();
    // The attribute is removed before finalize runs, so later lookups do not return the finalized
    // object; errors are ignored.
    PxImageSupport cIS = (PxImageSupport) cc.getAttribute("com.telvefen.PxImageSupport");
    if (null != cIS) {
      cc.removeAttribute("com.telvefen.PxImageSupport");
      try {
        cIS.finalize();
      } catch (Throwable cTh) { }
    }
    // try to stop any service yet:
    PxServiceControlManager cSCM = (PxServiceControlManager) cc.getAttribute("com.telvefen.service.SCM");
    // stop is followed by join, so destroy waits for the services to end; failures are ignored.
    if (null != cSCM) {
      try {
        cSCM.stop();
        cSCM.join();
      } catch (Throwable cTh) {}
    }
  }



  /**
   * Forwards a message to the servlet log only when its level shares a bit with the mask, prefixed
   * with the level's name.
   */
  protected static class PxServletLogger implements PxUtility.Logger {
    ServletContext m_sc;
    int m_iMask;

    public PxServletLogger(ServletContext sc, int iMask) {
      m_sc = sc;
      m_iMask = iMask;
    }

    public void log(int iLevel, String strMsg) {
      if (0 != (m_iMask & iLevel))
        m_sc.log("(" + PxUtility.getNameForLogLevel(iLevel) + "): " + strMsg);
    }

    public void log(int iLevel, String strMsg, Throwable cTh) {
      if (0 != (m_iMask & iLevel))
        m_sc.log("(" + PxUtility.getNameForLogLevel(iLevel) + "): " + strMsg, cTh);
    }
  }

  /**
   * Resolves names with ServletContext.getRealPath, which returns null when the container cannot
   * translate the path.
   */
  protected static class PxServletMapper implements PxUtility.FilenameMapper {
    ServletContext m_servContext;

    public PxServletMapper(ServletContext cc) {
      m_servContext = cc;
    }

    public String mapFile(String strName) {
      return m_servContext.getRealPath(strName);
    }
  }

  /**
   * Resolves names through the image support's PxPathMapper, passing an empty first argument to
   * mapPath.
   */
  protected static class PxNativeMapper implements PxUtility.FilenameMapper {
    PxPathMapper m_cMapper;

    public PxNativeMapper(PxPathMapper cMapper) {
      m_cMapper = cMapper;
    }

    public String mapFile(String strName) {
      return m_cMapper.mapPath("", strName);
    }
  }

  }
