package com.telvefen.core;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The base class of command processors.  This class encapsulates the process
 * of building HTML and other elements delivered to the browser. <br>
 * This base class contains code for building string replaced HTML pages
 * from a template file.  The method "returnDocument" provides the primary
 * mechanism for managing the output stream.<br>
 * ALL command processors should invoke the constructor of this
 * class in their own constructor, as this class builds the
 * additional context for the subsequent renderer objects.
 * 
 */

public abstract class PxCommandHandler
		implements com.telvefen.core.PxImageSupport.IPrintPageDatabase {

	/**
	 * PxCommandHandler constructor provides object initialization and generic
	 * web context management.<br>
	 * 
	 * @param objS
	 *            - ServletContext
	 * @param objContext
	 *            - PxWebContext (top of stack)
	 * @param objConnect
	 *            - JDBC connection
	 * @param objNativeSupport
	 *            - native image support
	 */
	public PxCommandHandler(ServletContext objS, PxWebContext objContext,
			Connection objConnect, PxImageSupport objNativeSupport)
			throws Exception {

		m_con = objContext;
		m_servContext = objS;
		m_cDb = objConnect;
		m_cImageSupport = objNativeSupport;
		m_cMapper =
				(null != objNativeSupport) ? objNativeSupport.getPathMapper()
						: null;

		// This must run before the page lookups below, because m_strServerBaseUrl is prefixed to
		// each page URL. It also needs m_con, which is assigned above.
		getServerPathInfo(m_con.getRequest());

		// m_stringUtil and m_cMapper are set only when native support is supplied. Without them
		// the template metadata block below is skipped, and expandDocument cannot run.
		if (null != objNativeSupport)
			m_stringUtil = new PxStringUtil(m_cMapper.mapPath("lib", ""));

		// lookup page URLs based on page file names
		// this will be both from the config file and
		// from type specific overrides from the Accept header

		String strUploadPage =
				lookupPageFile("UploadServer", "UploadServer.psp");
		m_strUploadServerPath = m_strServerBaseUrl + strUploadPage;

		String strImagePage = lookupPageFile("ImageHelper", "ImageHelper.psp");
		m_strImageServerPath = m_strServerBaseUrl + strImagePage;

		String strFrameServerPage =
				lookupPageFile("FrameServer", "FrameServer.psp");
		m_strFrameServerPath = m_strServerBaseUrl + strFrameServerPage;

		// The short parameter name takes precedence over the long one. The same rule applies to
		// "P" before "Partner", with the site property as a last fallback.
		String strUser = getStrParam("U");
		if (null == strUser) {
			strUser = getStrParam("User");
		}

		m_strReferingPage = objContext.getRequest().getHeader("Referer");

		HttpServletRequest request = m_con.getRequest();
		String strUA = request.getHeader("User-Agent");

		if (null != m_stringUtil) {
			m_stringUtil.SetMeta("ServerPath", m_strServerPath);
			m_stringUtil.SetMeta("Session", getStrParam("ID"));
			m_stringUtil.SetMeta("User", strUser);

			String strPartner = getStrParam("P");
			if (null == strPartner) {
				strPartner = getStrParam("Partner");
			}
			if (null == strPartner) {
				strPartner = objContext.getAppProperty("telvefen.site.partner.code");
			}
			
			m_stringUtil.SetMeta("Partner", strPartner);
			m_stringUtil.SetMeta("ServerURL", m_strServerBaseUrl);
			m_stringUtil.SetMeta("UploadServer", m_strUploadServerPath);
			m_stringUtil.SetMeta("ImageServer", m_strImageServerPath);
			m_stringUtil.SetMeta("FrameServer", m_strFrameServerPath);
			m_stringUtil.SetMeta("Referer", m_strReferingPage);
			m_stringUtil.SetMeta("UserAgent", strUA);

			m_stringUtil.SetMeta("UploadServerPage", strUploadPage);
			m_stringUtil.SetMeta("ImageServerPage", strImagePage);
			m_stringUtil.SetMeta("ImageSitePage",
					lookupPageFile("ImageSite", "ImageSite.psp"));
			m_stringUtil.SetMeta("ImageHelperPage",
					lookupPageFile("ImageHelper", "ImageHelper.psp"));
			m_stringUtil.SetMeta("WebServerPage",
					lookupPageFile("WebServer", "WebServer.psp"));
			m_stringUtil.SetMeta("ImageServerPage",
					lookupPageFile("ImageServer", "ImageServer.psp"));
			m_stringUtil.SetMeta("OrderHandlerPage",
					lookupPageFile("Order", "Order.psp"));
			
			String strDemoServerPath = 
					objContext.getAppProperty("telvefen.site.demoServerBaseUrl");
			// Without a configured demo server, templates get this server's own base URL.
			if (null == strDemoServerPath) {
				strDemoServerPath = m_strServerBaseUrl;
			}
			m_stringUtil.SetMeta("DemoServerPath", strDemoServerPath);

		}
	}

	/**
	 * Locate or create the image record for the image URL named by the
	 * caller. <br>
	 * This method is called from the native code.
	 * 
	 * @param strImageFile
	 *            - URL to image file
	 * @return - image ID to be used to reference the image from the native layer
	 */
	public String FindOrCreateImageByURL(String strImageFile) {
		// Returns null when the image cannot be found or created. Errors are logged rather than
		// thrown back to the native caller.
		String strImageID = null;

		try {
			PxImage cImage = PxImage.getImageByURL(m_cDb, strImageFile);
			if (null == cImage) {
				cImage = PxImage.newImage(m_cDb, strImageFile);
			}

			if (null != cImage) {
				strImageID = cImage.getId();
			}
		} catch (Exception e) {
			m_con.log(PxUtility.LOG_LEVEL_WARNING,
					"Failed to find/create image " + strImageFile
							+ " from native code", e);
		}

		return strImageID;
	}

	/**
	 * Returns session data from the database to the native layer.
	 * 
	 * @param strSessionID
	 *            - session ID to extract
	 * @return - SessionInfo structure
	 */
	public PxImageSupport.SessionInfo GetSessionInfo(String strSessionID) {
		try {
			// look for the session
			PxSession session = PxSession.getSessionBySessionId(m_cDb,
					strSessionID);
			// An unknown session yields null, as does a read failure, which is also logged.
			if (null != session) {
				return session.getSessionInfo();
			}
		} catch (Exception e) {
			m_con.log(PxUtility.LOG_LEVEL_WARNING,
					"Failed to read session " + strSessionID
							+ " from native code", e);
		}

		return null;
	}

	/**
	 * Saving session data from the native layer is not implemented. <br>
	 * 
	 * @param info
	 *            - SessionInfo structure
	 * @return never returns; always throws AbstractMethodError
	 */
	public boolean SaveSessionInfo(PxImageSupport.SessionInfo info) {
		throw new AbstractMethodError(
				"SaveSessionInfo isn't impemented");
	}

	/**
	 * Returns PrintPage data from the database to the native layer.
	 * 
	 * @param strPrintPageID
	 *            - print page ID to extract
	 * @return - print page XML
	 */
	public String GetPrintPageInfo(String strPrintPageID) {
		try {
			// look for the print page
			PxPrintPage printPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb,
					strPrintPageID);
			if (null != printPage)
				return printPage.getLayoutXML();
		} catch (Exception e) {
			m_con.log(PxUtility.LOG_LEVEL_WARNING, "Failed to read PrintPage "
					+ strPrintPageID + " from native code", e);
		}

		return null;
	}

	/**
	 * Determine the server URL and paths from the Host header (or the server
	 * name and port) and the request URI.
	 * 
	 * @param request
	 *            - the current request
	 */
	protected void getServerPathInfo(HttpServletRequest request) {
		String strHost = request.getHeader("HOST");
		if (null == strHost) {
			// A Host header is used as sent, including any port. When falling back to the server
			// name, the port is appended only if it is not 80 or 443.
			strHost = request.getServerName();
			int iPort = request.getServerPort();
			if (80 != iPort && 443 != iPort) {
				strHost = strHost + ":" + iPort;
			}
		}

		String strURI = request.getRequestURI();
		m_strServerPath = "http://" + strHost + strURI;
		m_strServerBaseUrl = m_strServerPath.substring(0,
				m_strServerPath.lastIndexOf("/") + 1);
		m_strServerBasePath = strURI.substring(0, strURI.lastIndexOf("/") + 1);
	}

	/**
	 * Lookup the file to be used for building the response page content.
	 * 
	 * @param strPage
	 *            - the specific page name (eg, "UploadServer") to lookup
	 * @param strDefaultPage
	 *            - the default file
	 * @return - the file to use
	 */
	protected String lookupPageFile(String strPage, String strDefaultPage) {
		String strFoundPage = null;
		String strKey = "telvefen.site.page." + strPage;

		// get the listed accepted types
		String strAcceptLang =
				m_con.getRequest().getHeader("Accept");
		String astrLangs[] = null;

		if (null != strAcceptLang) {
			astrLangs =
					PxUtility.splitString(strAcceptLang, ",");
		}

		// look for a page configured for an accepted type: "telvefen.site.page.<page>.<type>"
		if (null != astrLangs) {
			for (int i = 0; i < astrLangs.length; ++i) {
				String astrLangParts[] =
						PxUtility.splitString(astrLangs[i], ";");
				if (null != astrLangParts[0]) {
					String strThisKey = strKey + "." + astrLangParts[0];
					strFoundPage = m_con.getAppProperty(strThisKey);
					if (null != strFoundPage) {
						return strFoundPage;
					}
				}
			}
		}

		// With no type-specific match, the plain key is used, and after that the caller's default.
		strFoundPage = m_con.getAppProperty(strKey);
		if (null != strFoundPage)
			return strFoundPage;

		// default will be used
		return strDefaultPage;
	}

	/**
	 * read an HTML template file, perform replacements AND <br>
	 * return as the result.
	 * 
	 * @param strFullDocName
	 *            is the html file to process
	 * @throws Exception
	 */
	protected String expandDocument(String strFullDocName) throws Exception {

		String strName = null;
		String strBrowserType = null;
		String strExt = null;

		// The document name must contain a '.'. Otherwise lastIndexOf returns -1 and substring
		// throws.
		int iExt = strFullDocName.lastIndexOf(".");
		strName = strFullDocName.substring(0, iExt);
		strExt = strFullDocName.substring(iExt + 1, strFullDocName.length());

		HttpServletRequest request = m_con.getRequest();

		// get any explicitly named browser type
		strBrowserType = (String) m_con.getParam("Brws");
		// An explicit "Brws" parameter overrides User-Agent detection. An empty value or the
		// literal "undefined" counts as absent.
		if ((null == strBrowserType) || "".equals(strBrowserType)
				|| "undefined".equals(strBrowserType)) {
			// get the browser type from the User-Agent header
			String strUA = request.getHeader("User-Agent");
			strBrowserType = "Srvr"; // default, no browser handling
			if (null != strUA) {
				// parse the user-agent value
				// looking for Windows IE, otherwise any Windows browser
				strUA = strUA.toUpperCase();
				// MSIE on Windows gives "IE" and any other Windows agent gives "NS". MSIE off
				// Windows, and every other agent, stays "Srvr".
				if (strUA.indexOf("MSIE") != -1) {
					if (strUA.indexOf("WIN") != -1)
						strBrowserType = "IE";
				} else if (strUA.indexOf("WIN") != -1)
					strBrowserType = "NS";
			}
		}

		// convert back to empty string for easier string manipulation
		String strExpandType = strBrowserType;
		// "Srvr" expands with an empty type, but the "Brws" metadata set below still carries
		// "Srvr".
		if ("Srvr".equals(strBrowserType)) {
			strExpandType = "";
		}

		String strDocPath = strName + "." + strExt;
		String strRealName = m_cMapper.mapPath("", strDocPath);

		// expand (replace) content of the template
		m_stringUtil.SetMeta("Brws", strBrowserType);
		String strBuffer = m_stringUtil.ExpandFile(strRealName, strExpandType);

		// A null result means the expanded template could not be read, so the failure is raised
		// rather than an empty page being sent.
		if (null == strBuffer) {
			throw new Exception("Unable to read html file: " + strRealName
					+ " for browser type " + strBrowserType);
		}

		return strBuffer;
	}

	/**
	 * This routine performs the file reading, and "macro" replacement at
	 * runtime, and writes the result with the file's MIME type.
	 * expandDocument does the substitutions.
	 */
	protected void returnDocument(String strHtmlName) throws Exception {
		// The MIME type comes from the template's file name and is set before any content is
		// printed.
		String strContentType = m_servContext.getMimeType(strHtmlName);
		m_con.setContentType(strContentType);
		String strExpanded = expandDocument(strHtmlName);
		m_con.printString(strExpanded);
	}
	
	/**
	 * This returns a page that will bounce to the ZZHandler specified in the request (required).  If
	 * a ZZCmd parameter is specified, it will be added to the new URL.  Any parameters
	 * prefixed with ZZ will also be added, with the ZZ stripped.  The options parameter
	 * is used to specify any special behavor.  ZZOptions=Secure translates the URL to
	 * an https equivalent.
	 * 
	 * 
	 * @throws Exception
	 */
	protected void returnBounce() throws Exception {
		// ZZHandler is required. ZZCmd becomes "Cmd", ZZOptions is consumed and not forwarded, and
		// other ZZ-prefixed parameters are forwarded without the prefix. Parameters without the
		// prefix are dropped.
		String strHandler = this.getStrParam("ZZHandler");
		if (null == strHandler)
			throw new Exception("ZZHandler wasn't specified");
		
		String strQueryParams = "";
		String strCmd = this.getStrParam("ZZCmd");
		if (null != strCmd)
			strQueryParams += "?Cmd=" + strCmd;
		
		String strOptions = "";
		
		// Add the remaining parameters
		ServletRequest req = m_con.getRequest();
		Enumeration e = req.getParameterNames();

		if (null != e) {
			while (e.hasMoreElements()) {
				String strName = (String) e.nextElement();
	
				if (!strName.equals("ZZHandler") && !strName.equals("ZZCmd")) {
					if (strName.equals("ZZOptions"))
						strOptions = this.getStrParam(strName);
					else if (strName.startsWith("ZZ")) {
						String strValue = this.getStrParam(strName);
						//Strip off the ZZ marker
						strName = strName.substring(2);
						
						if (0 == strQueryParams.length())
							strQueryParams += "?";
						
						// For example, ZZHandler=Next.psp, ZZCmd=Show and ZZId=7 give a bounce URL
						// of base + "Next.psp?Cmd=Show&Id=7".
						strQueryParams += "&" + strName + "=" + strValue;
					}
				}
			}
		}
		
		String strBase = m_strServerBaseUrl;
		// Only a base starting with "http:" is rewritten. substring(5) removes those five
		// characters and keeps the "//host/..." remainder.
		if (strOptions.equals("Secure") && strBase.startsWith("http:")) {
			//Translate the URL to https
			strBase = strBase.substring(5);
			strBase = "https:" + strBase;
		}
		
		// build the new url, and send back results
		String strBounce = strBase + strHandler + strQueryParams;
		m_con.log(PxUtility.LOG_LEVEL_INFO,
					"PxCommandHandler: bouncing to " + strBounce);
		
		// Return the refresh page
		m_con.printString("<HTML>\n" + "<BODY onLoad=\"window.location.replace('"
				+ escapeForScriptAttribute(strBounce) + "');\">" + "</BODY>\n" + "</HTML>\n");
	}

	// escape a value for a single-quoted script string inside an HTML attribute
	private static String escapeForScriptAttribute(String str) {
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); ++i) {
			char c = str.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
					|| c == '&') {
				// ORing with 0x100 forces three hex digits, so substring(1) always leaves exactly
				// two. For example, '<' (0x3C) gives "13c", which becomes "\x3c". All escaped
				// characters are below 0x100.
				sb.append("\\x").append(Integer.toHexString(0x100 | c).substring(1));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	protected String extractImageName(String strImage) {
		// Without a '/', lastIndexOf gives -1, so the whole string is used. The result is capped
		// at 999 characters.
		int iFilePart = strImage.lastIndexOf("/") + 1;
		int iFilePartLength = strImage.length() - iFilePart;

		// truncate back to max length
		if (iFilePartLength > 999) {
			iFilePartLength = 999;
		}

		strImage = strImage.substring(iFilePart, iFilePart
				+ iFilePartLength);
		
		return strImage;
	}
	
	public String getRealPath() {
		// The real path always ends with "/", so file names can be appended directly.
		return m_servContext.getRealPath("") + "/";
	}

	public String getStrParam(String key) {
		String strVal = (String) m_con.getParam(key);

		return (strVal);

	}

	public int getIntParam(String key) {
		int i = 0;

		try {
			// A missing or non-numeric parameter yields 0, which cannot be told apart from an
			// explicit 0.
			i = Integer.parseInt(getStrParam(key));

		} catch (Exception e) {
		}

		return (i);

	}
	
	protected String getImageFormat(int iFormat) {
		String strFormat = null;
		switch (iFormat) {
		// Codes 1, 2, 3, 5 and 6 map to JPEG and 4 maps to PNG. Any other code returns null.
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
			strFormat = "JPEG";
			break;
		case 4:
			strFormat = "PNG";
			break;
		}

		return strFormat;
	}
	
	protected String getContentType(String strFileType) {
		String strType = strFileType.toLowerCase();
		// The lookup order is the lowercased type as a file name, then "*.<type>", then the fixed
		// image table. Anything unknown is logged and sent as text/plain.
		String strContentType = m_servContext.getMimeType(strType);

		// In case nothing is in the mime.types file, try adding * wildcard
		if (null == strContentType) {
			strContentType = m_servContext.getMimeType("*." + strType);
		}

		// otherwise handle the known image types explicitly
		if (null == strContentType) {
			if (strType.equalsIgnoreCase("BMP")) {
				strContentType = "image/bmp";
			} else if (strType.equalsIgnoreCase("JPEG")
					|| strType.equalsIgnoreCase("GRAYPEG")) {
				strContentType = "image/jpeg";
			} else if (strType.equalsIgnoreCase("PNG")
					|| strType.equalsIgnoreCase("PNG8")
					|| strType.equalsIgnoreCase("PNG8D")
					|| strType.equalsIgnoreCase("PNG6")
					|| strType.equalsIgnoreCase("PNG6D")) {
				strContentType = "image/png";
			} else {
				m_con
						.log(PxUtility.LOG_LEVEL_WARNING,
								"PxCommandHandler: unable to determine MIME type for: "
										+ strType);
				strContentType = "text/plain";
			}
		}

		return strContentType;
	}
	
	protected String getFileExtension(String strExtension) {
		// Unknown types get an empty extension rather than null.
		String strFileExtension = "";
		if (strExtension.equalsIgnoreCase("JPEG")) {
			strFileExtension = ".jpg";
		} else if (strExtension.equalsIgnoreCase("BMP")) {
			strFileExtension = ".bmp";
		} else if (strExtension.equalsIgnoreCase("PDF")) {
			strFileExtension = ".pdf";
		} else if (strExtension.equalsIgnoreCase("GRAYPEG")) {
			strFileExtension = ".jpg";
		} else if (strExtension.equalsIgnoreCase("PNG")
					|| strExtension.equalsIgnoreCase("PNG8")
					|| strExtension.equalsIgnoreCase("PNG8D")
					|| strExtension.equalsIgnoreCase("PNG6")
					|| strExtension.equalsIgnoreCase("PNG6D"))  {

			strFileExtension = ".png";
		}

		return strFileExtension;

	}
	
	protected void logError(String strMessage, Throwable E) {
		PxUtility.logError(strMessage, E, m_cDb, m_servContext);
	}
	
	/**
	 * Returns true when the file is missing or must be sent again. When the file exists, its
	 * modification time is always set on the response, even if the request carries no
	 * If-Modified-Since header.
	 */
	public boolean checkModifiedSince(String strFile) {
		File objFile = new File(strFile);
		boolean bUpdate = true;

		if (objFile.exists()) {
			// set the response modified date
			long lastMod = objFile.lastModified();
			m_con.setModifiedTime(lastMod);

			// compare the request if modified header with the modification time
			HttpServletRequest request = m_con.getRequest();

			String strLastModified = request.getHeader("If-Modified-Since");
			long lGMTLastModified = -1;
			try {
				Date d = ((SimpleDateFormat) sm_RFC822_formatter.clone()).parse(strLastModified);
				lGMTLastModified = d.getTime();
			} catch (Exception e) {
			}

			// note: lGMTLastModified stays -1 if the header is missing or
			// can't be parsed; times are compared in whole seconds
			if (lGMTLastModified != -1
					&& ((lastMod / 1000) <= (lGMTLastModified / 1000))) {
				m_con.setNotModified();
				bUpdate = false;
			}

		}

		return bUpdate;

	}
	
	protected String getSubDirNoWildCard() {
		String strSubDir = getStrParam("SubDir");

		// A missing, empty or "*" SubDir means no sub-directory. Any other value gets a leading
		// slash, so "a/b" becomes "/a/b".
		if (null == strSubDir) {
			return "";
		}

		if (strSubDir.equals("")) {
			return strSubDir;
		}

		// special case: an asterisk means no sub-directory
		if (strSubDir.equalsIgnoreCase("*")) {
			return "";
		}

		return "/" + strSubDir;
	}
	
	public boolean CheckAcceptType(String strCheckType) throws Exception {

		// get the listed acceptable types
		String strAccepted =
				m_con.getRequest().getHeader("Accept");
		String astrAccept[] = null;

		if (null != strAccepted) {
			astrAccept = PxUtility.splitString(strAccepted, ",");
		}

		// without an accept header, nothing is accepted
		if (null == astrAccept) {
			return false;
		}

		// look in all of the accept types looking for the media type specified
		for (int i = 0; i < astrAccept.length; ++i) {
			String astrAcceptType[] = PxUtility.splitString(astrAccept[i], ";");
			if (null != astrAcceptType[0]) {
				if ((astrAcceptType[0].compareTo(strCheckType) == 0)
						|| (astrAcceptType[0].compareTo("*/*") == 0)) {
					return true;
				}
			}
		}

		return false;
	}
	
	public void onDiagnose() throws Exception {

		HttpServletRequest request = m_con.getRequest();
		Enumeration headerNames = request.getHeaderNames();
		m_con.printString("<h2>Diagnosis</h2>\n");

		// Every header, attribute and cookie name and value is HTML-escaped before being written
		// into the page.
		if (headerNames.hasMoreElements()) {
			m_con.printString("<BR>HEADERS:<BR>\n");
			while (headerNames.hasMoreElements()) {
				String strName = (String) headerNames.nextElement();
				m_con.printString("<LI>" + escapeHtml(strName) + ": "
						+ escapeHtml(request.getHeader(strName)) + "</LI>\n");
			}
		}

		Enumeration attrNames = request.getAttributeNames();
		if (attrNames.hasMoreElements()) {
			m_con.printString("<BR>ATTRIBUTES:<BR>\n");
			while (attrNames.hasMoreElements()) {
				String strName = (String) attrNames.nextElement();
				m_con.printString("<LI>" + escapeHtml(strName) + ": "
						+ escapeHtml(request.getAttribute(strName)) + "</LI>\n");
			}
		}

		Cookie[] cookies = request.getCookies();
		if ((null != cookies) && (0 != cookies.length)) {
			m_con.printString("<BR>COOKIES:<BR>\n");

			for (int i = 0; i < cookies.length; ++i) {
				m_con.printString("<LI>" + escapeHtml(cookies[i].getName()) + ": "
						+ escapeHtml(cookies[i].getValue()) + "</LI>\n");
			}
		}
	}

	// encode a value as HTML text
	private static String escapeHtml(Object obj) {
		// A null value is written as the text "null".
		String str = String.valueOf(obj);
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); ++i) {
			char c = str.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public void onServerCheck() throws Exception {

		// show version information from the database
		String strVersion = null;
		// The row with the latest InstallTime supplies the version. If the table is empty, the
		// text "null" is printed.
		PreparedStatement stmt =
				m_cDb
						.prepareStatement("select * from PxVersion order by InstallTime desc");
		try {
			ResultSet rs = stmt.executeQuery();
			try {

				if (rs.next()) {
					strVersion = rs.getString("Version");
				}
			} finally {
				// The result set and statement are closed in finally blocks, so they are released
				// even when the query throws.
				rs.close();
			}
		} finally {
			stmt.close();
		}

		m_con.setContentType("text/plain");
		m_con.printString("Server running, database version is "
				+ strVersion);
	}



	//
	// Formatting helper functions
	//

	// Pad an string-encoded number to be at least a certain width
	private String PadDigitString(String str, int cMinDigits,
			boolean fTrimEnd) {
		// Left padding restores leading zeros, and trimming drops trailing zeros but keeps at
		// least one digit. For example, 120 microseconds gives "000120" and then "00012", and
		// 500000 gives "5".
		while (str.length() < cMinDigits) {
			str = "0" + str;
		}

		if (fTrimEnd) {
			// Trim trailing zeros, but always leave a single digit behind
			while ((str.length() > 1) && (str.charAt(str.length() - 1) == '0')) {
				str = str.substring(0, str.length() - 1);
			}
		}

		return str;
	}

	// Format a duration in microseconds as HH:MM:SS.ffffff
	private String ConvertMicrosToHHMMSS(long lliMicrosElapsed) {
		String str;

		// Total seconds are held in an int, and hours are not limited to two digits. For example,
		// 3,725,000,123 microseconds is 3725 s plus 123 µs, which is 62 min 5 s, and formats as
		// "01:02:05.00012".
		int nTotalSec = (int) (lliMicrosElapsed / (1000 * 1000));
		long lliMicrosRemaining = lliMicrosElapsed % (1000 * 1000);
		int nTotalMin = nTotalSec / 60;
		int nSec = nTotalSec % 60;
		int nHour = nTotalMin / 60;
		int nMin = nTotalMin % 60;

		str = PadDigitString(Integer.toString(nHour), 2, false) + ":"
				+ PadDigitString(Integer.toString(nMin), 2, false) + ":"
				+ PadDigitString(Integer.toString(nSec), 2, false) + "."
				+ PadDigitString(Long.toString(lliMicrosRemaining), 6, true);

		return str;
	}

	public void onServerCheckEx() throws Exception {
		StringBuffer sb = new StringBuffer(1000);

		sb.append("<?xml version=\"1.0\"?>\r\n");
		sb.append("<ServerCheck>\r\n");

		// Uptime
		String strUptime;

		// The elapsed milliseconds are multiplied by 1000 to get microseconds.
		strUptime = ConvertMicrosToHHMMSS(1000 * (System.currentTimeMillis() -
				PxDispatcher.sm_liStartTimeMilis));

		sb.append("  <Uptime>" + strUptime + "</Uptime>\r\n");

		// Request/response info
		sb.append("  <RequestInfo>\r\n");
		sb.append("    <TotalRequests>" + (PxDispatcher.sm_liReqCount - 1) +
				"</TotalRequests>\r\n");

		sb.append("    <TotalTime>" +
				ConvertMicrosToHHMMSS(PxDispatcher.sm_liTotalTime) + "</TotalTime>\r\n");
		sb.append("    <ResponseBytes>" + PxDispatcher.sm_liResponseSize +
				"</ResponseBytes>\r\n");
		sb.append("  </RequestInfo>\r\n");

		// Version info
		sb.append("  <VersionInfo>\r\n");
		String strServletVersion = PxServerVersion.sm_strServerVersion;

		int iBeginVersion = strServletVersion.indexOf("%%Version: ");
		// 11 is the length of "%%Version: ". The version is the text between that marker and the
		// next "%%".
		iBeginVersion += 11;
		int iEndVersion = strServletVersion.indexOf("%%", iBeginVersion);
		sb.append("    <ServletVersion>" +
				strServletVersion.substring(iBeginVersion, iEndVersion) +
			"</ServletVersion>\r\n");

		if (null != m_cImageSupport) {
			sb.append("    <NativeVersion>" +
					m_cImageSupport.getServerVersion() +
					"</NativeVersion>\r\n");
		}

		// The database sections are written only when a connection is present.
		if (null != m_cDb) {
			sb.append("    <DBVersion>" + PxDispatcher.sm_strDBVersion + "</DBVersion>\r\n");
		}

		sb.append("  </VersionInfo>\r\n");

		// Memory/thread info
		sb.append("  <ResourceInfo>\r\n");
		sb.append("    <TotalMemory>" +
				java.lang.Runtime.getRuntime().totalMemory() +
			"</TotalMemory>\r\n");
		sb.append("    <FreeMemory>" +
				java.lang.Runtime.getRuntime().freeMemory() + "</FreeMemory>\r\n");
		sb.append("    <ActiveThreads>" + java.lang.Thread.activeCount() +
				"</ActiveThreads>\r\n");

		if (null != m_cImageSupport) {
			int rglCacheInfo[] = m_cImageSupport.getCacheInfo();
			// The cache info needs at least three entries, read in order as count, size and limit.
			if ((null != rglCacheInfo) && (3 <= rglCacheInfo.length)) {
				sb.append("    <CachedFileCount>" + rglCacheInfo[0] +
						"</CachedFileCount>\r\n");
				sb.append("    <CachedFileSize>" + rglCacheInfo[1] +
						"</CachedFileSize>\r\n");
				sb.append("    <CachedFileLimit>" + rglCacheInfo[2] +
					"</CachedFileLimit>\r\n");
			}
		}

		sb.append("  </ResourceInfo>\r\n");

		// Detailed JDBC info
		if (null != m_cDb) {
			sb.append("  <DBConnectionInfo>\r\n");

			DatabaseMetaData dm = m_cDb.getMetaData();
			if (null != dm) {
				sb.append("    <DBDriverName>" + dm.getDriverName() +
						"</DBDriverName>\r\n");
				sb.append("    <DBDriverVersion>" + dm.getDriverMajorVersion() +
						"." + dm.getDriverMinorVersion() +
					"</DBDriverVersion>\r\n");
				sb.append("    <DBServerProduct>" + dm.getDatabaseProductName() +
						"</DBServerProduct>\r\n");
				sb.append("    <DBServerVersion>" +
						dm.getDatabaseProductVersion() +
					"</DBServerVersion>\r\n");
			}

			// show version information from the database
			String strDbVersion = null;
			PreparedStatement stmt =
					m_cDb.prepareStatement(
							"select * from PxVersion order by InstallTime desc");
			try {
				ResultSet rs = stmt.executeQuery();
				try {

					if (rs.next()) {
						strDbVersion = rs.getString("Version");
					}
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}

			if (null != strDbVersion) {
				sb.append("    <DBSchemaVersion>" + strDbVersion +
						"</DBSchemaVersion>\r\n");
			}

			sb.append("  </DBConnectionInfo>\r\n");
		}

		sb.append("</ServerCheck>\r\n");

		m_con.setContentType("text/xml");
		m_con.printString(new String(sb));
	}


	// RFC822 formatter used for the Last-Modified / If-Modified-Since
	// HTTP headers; SimpleDateFormat is not thread-safe, so each parse
	// uses a clone
	static protected SimpleDateFormat sm_RFC822_formatter;
	static {
		// Create a date formatter using the RFC822 format for use for
		// all date-formatting work.
		DateFormatSymbols formatSymbols = new DateFormatSymbols(Locale.US);
		// US symbols keep day and month names in English whatever the default locale is, and the
		// zone is fixed to GMT as HTTP dates require.
		sm_RFC822_formatter = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss zzz", formatSymbols);
		TimeZone zone = TimeZone.getTimeZone("GMT");
		sm_RFC822_formatter.setTimeZone(zone);
	}

	/**
	 * The ServletContext of the servlet Provides the servlet with information
	 * about the location of resources on disk.
	 */
	protected ServletContext m_servContext;

	/**
	 * Database session
	 */
	protected Connection m_cDb;

	/**
	 * <code>PxWebContext</code> top of stack for the web context
	 */
	protected com.telvefen.core.PxWebContext m_con;

	/**
	 * <code>PxImageSupport</code> object providing additional native code
	 * image support
	 */
	protected com.telvefen.core.PxImageSupport m_cImageSupport;

	/**
	 * base HTTP path to server, minus the file name
	 */
	protected String m_strServerBaseUrl;

	/**
	 * base path to server, minus the file name
	 */
	protected String m_strServerBasePath;

	/**
	 * full path to server
	 */
	protected String m_strServerPath;

	/**
	 * path to image server
	 */
	protected String m_strImageServerPath;

	/**
	 * path to upload (URL) server
	 */
	protected String m_strUploadServerPath;

	/**
	 * path to frame server
	 */
	protected String m_strFrameServerPath;

	/**
	 * the page containing the link to this page
	 */
	protected String m_strReferingPage;

	/**
	 * String utility helper
	 */
	protected PxStringUtil m_stringUtil = null;

	/**
	 * maps resource names to paths on disk
	 */
	protected PxPathMapper m_cMapper;

}
