package com.telvefen.core;

import java.io.File;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Native code initialization servlet.  This is an invisible servlet that is
 * loaded at startup and is responsible for initializing the native code
 * libraries.
 */
public class NativeCodeInitServlet extends HttpServlet {
    public ServletContext m_ctx;

    /**
     * Every failure is logged rather than rethrown, so the servlet still initializes even when no
     * native library loads.
     */
    public void init() throws ServletException {
        try {
            m_ctx = getServletContext();

            // Get the Telvefen site properties file from the context
            String strProperties =
                    m_ctx.getInitParameter("pixamisite.properties");
            if (strProperties == null) {
                throw new ServletException(
                        "pixamisite.properties context parameter not configured!");
            }

            // Grab the properties from the file; a relative name is under the web root, as for
            // PxDispatcher
            if (!(new File(strProperties)).isAbsolute()) {
                strProperties = m_ctx.getRealPath(strProperties);
            }
            Properties p = PxUtility.loadPropertiesFile(strProperties);

            if (p == null) {
                throw new ServletException(
                        "pixamisite.properties context parameter not configured!");
            }

            // Find the directory where we'll find the native shared libs
            String strLibDir = p.getProperty("telvefen.site.mapping.lib");
            if (strLibDir == null) {
                // The container's path has no trailing separator, and the library names are
                // appended to this folder.
                strLibDir = m_ctx.getRealPath("WEB-INF/lib") + File.separator;
            }

            // Load the default libraries (these are the dependencies)
            String strLibKey = "telvefen.site.defaultlibs";
            // Only the first word of os.name is used, so "Windows 2000" looks up the key
            // telvefen.site.defaultlibs.Windows.
            String strOsName = System.getProperty("os.name");
            if(null != strOsName) {
                int iPos = strOsName.indexOf(' ');
                if(iPos >= 0) {
                    strOsName = strOsName.substring(0,iPos);
                }
                strLibKey += "." + strOsName;
            }
            String strLibs = p.getProperty(strLibKey);
            if(null != strLibs) {
                String[] astrLibs = PxUtility.splitString(strLibs,",");
                for(int i = 0; i < astrLibs.length; i++) {
                    String strLib = astrLibs[i];
                    // Relative names are joined to the library directory by plain concatenation,
                    // so a configured directory must end with a separator.
                    if(!(new File(strLib)).isAbsolute()) {
                        strLib = strLibDir + strLib;
                    }
                    // Each dependency is loaded on its own, so one failure does not stop the
                    // libraries after it.
                    try {
                        System.load(strLib);
                        m_ctx.log("NativeCodeInitServlet: loaded " + strLib);
                    }
                    catch(Throwable e) {
                        m_ctx.log("NativeCodeInitServlet: failed to load " + strLib,e);
                    }
                }
            }

            // Now load the library that holds our Java Native Interface code
            String strTelvefenJNILibPath =
                    strLibDir + System.mapLibraryName("TelvefenJNI");
            // The JNI library loads after its dependencies, because the dependencies have to be
            // resident before it can link.
            try {
                System.load(strTelvefenJNILibPath);
                m_ctx.log("NativeCodeInitServlet: loaded " + strTelvefenJNILibPath);
            }
            catch (Throwable e) {
                m_ctx.log("NativeCodeInitServlet: failed to load " + strTelvefenJNILibPath,e);

                System.out.println(e.getMessage());
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            this.m_ctx.log("NativeCodeInitServlet:  Unexpected exception caught: " + e);

            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
}
