package com.telvefen.core;

import com.telvefen.api.JPxDirect;
import com.telvefen.api.JPxPrintPageParser;
import com.telvefen.commerce.PxOrderCalculator;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;
import com.telvefen.demo.PxOrderItemStatus;
import com.telvefen.exception.PxNativeException;
import com.telvefen.fulfiller.JPxFulfiller;
import com.telvefen.fulfiller.JPxFulfiller2;

import java.awt.Color;
import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
* This is the implementation class for JPxDirect
*/
public class PxDirect implements JPxDirect, PxImageSupport.IPrintPageDatabase {

/**
 * This inner class provides a simple way to expose a site's URL mappings
 * to the rest of the site so that the Direct interface can cope with the
 * URLs provided.
 */
private static class PxDirectMapper implements PxUtility.FilenameMapper {
    private PxPathMapper m_cMapper;

    public PxDirectMapper(PxPathMapper cMapper) {
        m_cMapper = cMapper;
    }

    public String mapFile(String strUrl) {
        return m_cMapper.mapPath("", strUrl);
    }
} // class PxDirectMapper


private PxImageSupport  m_cImageSupport;    // this is the site's image support instance
private PxCrypto        m_cCrypto;          // this is the site's encryption instance
private Connection      m_cDB;              // this is the DB connection we should use
private Properties      m_cSiteProps;          // this is the site properties structure

/**
 * This is the constructor, which has protected access to keep outsiders away
 * @param cImageSupport is the image support instance to use
 * @param cDB is the database connection to use
 * @param cCrypto is the encryption profile to use
 * @param cSiteProps is the site properties structure
 */
protected PxDirect(PxImageSupport cImageSupport, Connection cDB, PxCrypto cCrypto, Properties cSiteProps) {
    m_cImageSupport = cImageSupport;
    m_cDB = cDB;
    m_cCrypto = cCrypto;
    m_cSiteProps = cSiteProps;
} // PxDirect()


/**
 * This is the factory method used to build a direct instance inside a servlet context
 * @param cServletContext is the servlet context information for the current application
 * @param cConnection is a database connection to use (if null, then we make one from the site props)
 * @param strLogLevels is the list of log level codes to activate
 * @return the newly created, initialized JPxDirect instance
 * @throws Throwable if any error occurs during setup
 */
public static JPxDirect Create( ServletContext cServletContext, Connection cConnection, String strLogLevels)
throws Throwable {
    PxUtility.FilenameMapper    cMapper;
    PxDispatcher.PxServletLogger cLogger;
    Properties                  cProps;
    PxImageSupport              cIS;
    PxCrypto                    cCrypto;
    PxUtility.DBConnectionFactory cFactory;
    String                      strDocumentRoot, strLayoutFiles;

    cMapper = new PxDispatcher.PxServletMapper( cServletContext);
    cLogger = new PxDispatcher.PxServletLogger( cServletContext, PxUtility.getMaskForLogLevels( strLogLevels));
    cProps = PxDispatcher.getAppProperties( cServletContext, cMapper, cLogger);
    strDocumentRoot = cMapper.mapFile("") + "/";
    strLayoutFiles = cProps.getProperty( "telvefen.site.mapping.lib", strDocumentRoot + "WEB-INF/lib/");
    // Native support must load before the site key and image support, which are set up from the
    // same library path.
    if (false == PxDispatcher.loadNativeSupport( cProps, strLayoutFiles, cLogger))
        throw new PxNativeException( "Native code support is unavailable on this platform");
    cCrypto = PxDispatcher.checkSiteKey( cProps, strLayoutFiles, cLogger);
    cIS = PxDispatcher.getImageSupportInstance( cServletContext, cProps,
        strLayoutFiles, strDocumentRoot);
    cFactory = PxUtility.getDBConnectionFactoryFromProperties( cProps, "telvefen.database.",
        new PxDirectMapper( cIS.getPathMapper()));
    // The shared identity connection factory is set only the first time, so later instances keep
    // the first factory.
    if (null == PxDBEntity.getIdentityConnectionFactory())
        PxDBEntity.setIdentityConnectionFactory( cFactory);
    if (null == cConnection)
        cConnection = cFactory.getNewConnection();
    return new PxDirect( cIS, cConnection, cCrypto, cProps);
} // Create()


/**
 * This is another factory method
 * @param strPropsFile is the URL of the site.properties file
 * @param strDefaultMapping is the default URL mapping to use
 * @param strLayoutFiles is the path to the layout files and native lib
 * @return a newly created, initialized PxDirect instance
 * @throws Throwable if any error occurs during setup
 */
public static JPxDirect Create( String strPropsFile, String strDefaultMapping, String strLayoutFiles)
throws Throwable {
    Properties                  cProps;
    PxImageSupport              cIS;
    Enumeration                 cNames;
    String                      strProp, strPath;
    PxPathMapper                cMapper;
    PxUtility.DBConnectionFactory cFactory;

    cProps = PxUtility.loadPropertiesFile( strPropsFile);
    if (null == strLayoutFiles)
        strLayoutFiles = cProps.getProperty( "telvefen.site.mapping.lib");
    if (null == strDefaultMapping)
        strDefaultMapping = cProps.getProperty( "telvefen.site.defaultmapping");
    if (false == PxDispatcher.loadNativeSupport( cProps, strLayoutFiles, null))
        throw new Exception( "Native code support is not available on this platform");
    PxDispatcher.checkSiteKey( cProps, strLayoutFiles, null);
    PxDispatcher.processInitProperties( cProps);
    cMapper = new PxPathMapper( strLayoutFiles);
    cMapper.setDefaultPath( strDefaultMapping);

    try {
        // the walk ends when the enumeration runs out of names
        for (cNames = cProps.propertyNames(); ; /* */) {
            // nextElement throws NoSuchElementException once the names run out, and the catch
            // below ends the loop.
            strProp = (String)cNames.nextElement();
            // The prefix may appear anywhere in the name; the text after the last dot is used as
            // the mapping name.
            if (strProp.lastIndexOf( "telvefen.site.mapping.") >= 0) {
                strPath = strProp.substring( strProp.lastIndexOf( '.') + 1);
                cMapper.defineMapping( strPath, cProps.getProperty( strProp,
                    strDefaultMapping+strPath+"/"));
            } // if prop starts with mapping.
        } // for each prop name
    }
    catch (NoSuchElementException e) {
    } // all property names processed

    cIS = PxImageSupport.create( strLayoutFiles, cMapper, cProps, cProps.getProperty( "telvefen.site.key"));

    cFactory = PxUtility.getDBConnectionFactoryFromProperties( cProps, "telvefen.database.",
        new PxDirectMapper( cMapper));
    PxDBEntity.setIdentityConnectionFactory( cFactory);
    return new PxDirect( cIS, cFactory.getNewConnection(), (PxCrypto)cProps.get( "telvefen.site.key.binary"), cProps);
} // Create()


// ---------------------------------------------------------------------------
// Implementing IPrintPageDatabase
// ---------------------------------------------------------------------------

/**
 * This method returns the existing instance of entry for the provided image URL,
 * creating one if none exists
 * @param strURL is the image URL to process
 * @return the resulting image ID or null if there was an error
 */
public String FindOrCreateImageByURL( String strURL) {
    PxImage         cImage;
    String          strId;

    strId = null;
    try {
        cImage = PxImage.getImageByURL( m_cDB, strURL);
        if (null == cImage)
            cImage = PxImage.newImage( m_cDB, strURL);
        if (null != cImage) {
            strId = cImage.getId();
        } // if found or created
    } // try to find by name
    catch (Exception e) {
    } // catch problems finding image
    return strId;
} // FindOrCreateImageByURL()


/**
 * This call returns the session information suitable for passing into the
 * image support call(s)
 * @param strSessionId is the session ID to get info for
 * @return the corresponding session information
 */
public PxImageSupport.SessionInfo GetSessionInfo( String strSessionId) {
    try {
        PxSession       cSession;

        cSession = PxSession.getSessionBySessionId( m_cDB, strSessionId);
        if (null != cSession)
            return cSession.getSessionInfo();
    } // try to get session info
    catch (Exception e) {
    } // catch DB or XML problems
    return null;
} // GetSessionInfo()


/**
 * This call updates or adds the supplied session information
 * @param cSessionInfo is the session information to use to update the session
 * @return true for success
 */
public boolean SaveSessionInfo( PxImageSupport.SessionInfo cSessionInfo) {
    throw new AbstractMethodError( "SaveSessionInfo isn't impemented");
} // SaveSessionInfo()


/**
 * This call gets the stored print page parameter info
 * @param strPrintPageId is the PrintPageID value we're interested in
 * @return the corresponding layout XML or null if none found
 */
public String GetPrintPageInfo( String strPrintPageId) {
    try {
        PxPrintPage     cPrintPage;

        cPrintPage = PxPrintPage.getPrintPageByPrintPageID( m_cDB, strPrintPageId);
        if (null != cPrintPage)
            return cPrintPage.getLayoutXML();
    } // try to get info
    catch (Exception e) {
    } // catch DB or xml problems
    return null;
} // GetPrintPageInfo()


// ---------------------------------------------------------------------------
// Implementing JPxDirect
// ---------------------------------------------------------------------------

/**
 * This call creates an image session.
 * @param strPartnerName is the partner in control of the user account
 * @param strPartnerUserID is the user's name (or ID) from the partner
 * @param strImage is the name of the base image for the session
 * @param strJournalXML is the optional starting state for the journal
 * @return the resulting session ID
 * @throws Exception if any error occurs during processing
 */
public String CreateSession( String strPartnerName, String strPartnerUserID,
                             String strImage, String strJournalXML)
    throws Exception {
    PxUser          cUser;
    PxImage         cImage;
    PxSession       cSession;
    String          strImageId;
    byte[]          abyJournal;

    cUser = PxUser.getUserByPartnerAndPartnerUserID( m_cDB, strPartnerName, strPartnerUserID);
    if (null == cUser)
        cUser = PxUser.newUser( m_cDB, strPartnerName, strPartnerUserID);
    // Committing here stores a newly created user before the edit count is changed.
    if (false == m_cDB.getAutoCommit())
        m_cDB.commit();

    cUser.m_iEditCount++;
    // Save the updated user back to the database
    cUser.update();

    strImageId = null;
    abyJournal = null;
    // A "sess:" prefix clones the image and journal of an existing session instead of naming an
    // image URL.
    if (strImage.indexOf( "sess:") == 0) {
        String      strSessionId;
        PxSession   cSourceSession;

        strSessionId = strImage.substring( "sess:".length());
        cSourceSession = PxSession.getSessionBySessionId( m_cDB, strSessionId);
        if (null == cSourceSession)
            throw new Exception( "Invalid session ID - " + strSessionId);
        strImageId = cSourceSession.m_strImageId;
        abyJournal = cSourceSession.m_abyJournal;
    } // if cloning a session
    else {
        if (false == m_cImageSupport.IsValidURL( strImage, strPartnerName, strPartnerUserID))
            throw new Exception( strImage + " is not a valid image URL for this site");
        cImage = PxImage.getImageByURL( m_cDB, strImage);
        if (null == cImage) {
            cImage = PxImage.newImage( m_cDB, strImage);
            if (null == cImage)
                throw new Exception( "Unable to add image to database");
        } // if not yet defined
        strImageId = cImage.getId();
    } // if not cloning session

    // A supplied journal replaces any journal copied from a cloned session.
    if (null != strJournalXML) {
        abyJournal = PxJournal.ParseJournalXML( strJournalXML, m_cImageSupport);
    } // if a journal was specified

    cSession = PxSession.newSession( m_cDB, cUser.getId(), strImageId, abyJournal);
    PxLogEntry.newLogEntry( m_cDB, "NES," + cSession.getId() +
        "," + cSession.m_strImageId +
        "," + cSession.m_iUserId);
    return cSession.getId();
} // CreateSession()


/**
 * This call removes a session record
 * @param strSessionID is the session ID value we're interested in
 * @throws Exception if anything bad happens
 */
public void DeleteSession( String strSessionID) throws Exception {
    PxSession           cSession;

    cSession = PxSession.getSessionBySessionId( m_cDB, strSessionID);
    if (null == cSession)
        throw new IllegalArgumentException( "Invalid session id: " + strSessionID);
    cSession.delete();
} // DeleteSession()


/**
 * This method updates the journal for the specified session
 * @param strSessionID is the session ID to use
 * @param strJournalXML is the journal XML (must not be null)
 * @throws Exception if there's a problem updating the journal
 */
public void UpdateSessionJournal( String strSessionID, String strJournalXML)
throws Exception {
    PxSession           cSession;

    cSession = PxSession.getSessionBySessionId( m_cDB, strSessionID);
    if (null == cSession)
        throw new IllegalArgumentException( "Invalid session id: " + strSessionID);
    cSession.m_abyJournal = PxJournal.ParseJournalXML( strJournalXML, m_cImageSupport);
    cSession.update();
    // The cached rendering for the session is dropped so the next render uses the new journal.
    m_cImageSupport.uncacheImage( "sess:" + cSession.getId());
} // UpdateSessionJournal()


/**
 * This method retrieves the journal for the specified session
 * @param strSessionID is the session ID to use
 * @throws Exception if there's a problem reading the journal
 */
public String GetSessionJournalXML( String strSessionID, boolean bFullInfo)
throws Exception {
    PxSession           cSession;

    if (null == strSessionID)
        throw new NullPointerException( "Session ID cannot be null");
    cSession = PxSession.getSessionBySessionId( m_cDB, strSessionID);
    if (null == cSession)
        throw new IllegalArgumentException( "Invalid session id: " + strSessionID);
    return PxJournal.MakeJournalXML( cSession.m_abyJournal, m_cImageSupport, bFullInfo);
} // GetSessionJournalXML()


/**
 * This method gets the modification time (in ms) of the indicated image
 * @param strImageURL is the URL for the image to look at
 * @return the modified time in ms
 * @throws Exception if anything goes wrong
 */
public long GetModifiedTime( String strImageURL) throws Exception {
    if (null == strImageURL)
        throw new NullPointerException( "Image URL cannot be null");
    return m_cImageSupport.getModifiedTime( strImageURL);
} // GetModifiedTime()


/**
 * This method gets the latest modified/created time of the indicated image
 * or session
 * @param strSessionID is the session to look at
 * @return the modified time in ms
 * @throws Exception if anything goes wrong
 */
public long GetSessionModifiedTime( String strSessionID) throws Exception {
    PxImage         cImage;
    PxSession       cSession;
    long            lImageTime, lSessionTime;

    if (null == strSessionID)
        throw new NullPointerException( "Session ID cannot be null");
    cSession = PxSession.getSessionBySessionId( m_cDB, strSessionID);
    if (null == cSession)
        throw new IllegalArgumentException( "Invalid session id: " + strSessionID);

    cImage = PxImage.getImageByImageID( m_cDB, cSession.m_strImageId);
    if (null == cImage)
        throw new IllegalArgumentException( "Invalid session id - no associated image: " + strSessionID);

    lImageTime = m_cImageSupport.getModifiedTime( cImage.m_strUrl);
    lSessionTime = cSession.m_date.getTime();
    // An image time of -1 is treated as unknown, so the session time is returned.
    if ((lImageTime == -1L) || (lImageTime <= lSessionTime))
        return lSessionTime;
    return lImageTime;
} // GetSessionModifiedTime()


/**
 * This method retrieves the journal for the specified session
 * @param strSessionID is the session ID to use
 * @throws Exception if there's a problem reading the journal
 */
public String GetSessionJournal( String strSessionID) throws Exception {
    return GetSessionJournalXML( strSessionID, true);
} // GetSessionJournal()


/**
 * This call renders the image data for the indicated session/journal data pair
 * @param strSessionID is the session ID value we're interested in
 * @param nWidth is the desired width (or 0 for base size or -1 for auto scale)
 * @param nHeight is the desired height (or 0 for base size or -1 for auto scale)
 * @param strFormat is the desired image format string
 * @param nJPEGQuality is the JPEG compression quality to use if applicable
 * @param cBackgroundColor is the background color to fill with
 * @param bKeepJournal says whether or not to include the incoming journal in the result
 * @param strEditOptions is an optional list of things to do to the image (use PxEditSpec format)
 * @return the info object
 * @throws Exception if anything bad happens
 */
public JPxDirect.RenderedImage RenderSessionByIDEx( String strSessionID, int nWidth, int nHeight,
                                 String strFormat, int nJPEGQuality, Color cBackgroundColor,
                                 boolean bKeepJournal, String strEditOptions)
                                 throws Exception {
    PxSession                   cSession;
    PxImageSupport.ImageInfo    cInfo;
    PxImageSupport.SessionInfo  cSessionInfo;
    String                      strBGColor;
    byte[]                      abyResult;

    if (null == strSessionID)
        throw new NullPointerException( "Session ID cannot be null");
    cSession = PxSession.getSessionBySessionId( m_cDB, strSessionID);
    if (null == cSession)
        throw new IllegalArgumentException( "Invalid session id: " + strSessionID);
    cSessionInfo = cSession.getSessionInfo();
    // Without bKeepJournal the base image is rendered with no edits.
    if (false == bKeepJournal)
        cSessionInfo.m_abyJournal = null;

    strBGColor = PxUtility.getColorString( cBackgroundColor);
    cInfo = new PxImageSupport.ImageInfo();
    abyResult = m_cImageSupport.getEditedImage( cSessionInfo, nWidth, nHeight,
                                                strFormat, nJPEGQuality, strBGColor,
                                                strEditOptions, this, cInfo);
    JPxDirect.RenderedImage result = new JPxDirect.RenderedImage();
    result.abyImageData = abyResult;
    result.iWidth = cInfo.m_imageWidth;
    result.iHeight = cInfo.m_imageHeight;
    return result;
} // RenderSessionByIDEx()

/**
 * This call renders the image data for the indicated session/journal data pair
 * @param strSessionID is the session ID value we're interested in
 * @param nWidth is the desired width (or 0 for base size or -1 for auto scale)
 * @param nHeight is the desired height (or 0 for base size or -1 for auto scale)
 * @param strFormat is the desired image format string
 * @param nJPEGQuality is the JPEG compression quality to use if applicable
 * @param cBackgroundColor is the background color to fill with
 * @param bKeepJournal says whether or not to include the incoming journal in the result
 * @param strEditOptions is an optional list of things to do to the image (use PxEditSpec format)
 * @return the image data, ready for use
 * @throws Exception if anything bad happens
 */
public byte[] RenderSessionByID( String strSessionID, int nWidth, int nHeight,
                                 String strFormat, int nJPEGQuality, Color cBackgroundColor,
                                 boolean bKeepJournal, String strEditOptions)
                                 throws Exception {
    return RenderSessionByIDEx( strSessionID, nWidth, nHeight, strFormat,nJPEGQuality, 
			cBackgroundColor, bKeepJournal, strEditOptions).abyImageData;
} // RenderSessionByID()


/**
 * This call renders the image data for an unsaved or newly updated journal
 * by editing the image at the indicated URL.
 * @param strImageURL is the name of the base image for the session 
 * @param strJournalXML is the optional starting journal state (if non-null - else null)
 * @param nWidth is the desired width (or 0 for base size or -1 for auto scale)
 * @param nHeight is the desired height (or 0 for base size or -1 for auto scale)
 * @param strFormat is the desired image format string
 * @param nJPEGQuality is the JPEG compression quality to use if applicable
 * @param cBackgroundColor is the background color to fill with
 * @param strEditOptions is an optional list of things to do to the image (use PxEditSpec format)
 * @return the RenderedImage object
 * @throws Exception if anything bad happens
 */
public JPxDirect.RenderedImage RenderImageEx( String strImageURL, String strJournalXML,
                              int nWidth, int nHeight, String strFormat, int nJPEGQuality,
                              Color cBackgroundColor, String strEditOptions)
                              throws Exception {
    PxSession                   cSession;
    PxImageSupport.ImageInfo    cInfo;
    PxImageSupport.SessionInfo  cSessionInfo;
    String                      strBGColor;
    byte[]                      abyResult;

    if (strImageURL.indexOf( "sess:") == 0) {
        String      strSessionId;

        strSessionId = strImageURL.substring( "sess:".length());
        cSession = PxSession.getSessionBySessionId( m_cDB, strSessionId);
        if (null == cSession)
            throw new Exception( "Invalid session ID - " + strSessionId
                + "," + strImageURL);
        cSessionInfo = cSession.getSessionInfo();
    } // if using a session ID as the session/image URL
    else {
        cSessionInfo = new PxImageSupport.SessionInfo();
        if (null != strJournalXML)
            cSessionInfo.m_abyJournal = PxJournal.ParseJournalXML( strJournalXML, m_cImageSupport);
        else
            cSessionInfo.m_abyJournal = null;
        cSessionInfo.m_strImageURL = strImageURL;
        cSessionInfo.m_strImageId = null;
        cSessionInfo.m_strSessionId = null;
    } // if not a session ID

    strBGColor = PxUtility.getColorString( cBackgroundColor);
    cInfo = new PxImageSupport.ImageInfo();
    abyResult = m_cImageSupport.getEditedImage( cSessionInfo, nWidth, nHeight,
                                                strFormat, nJPEGQuality, strBGColor,
                                                strEditOptions, this, cInfo);
    JPxDirect.RenderedImage result = new JPxDirect.RenderedImage();
    result.abyImageData = abyResult;
    result.iWidth = cInfo.m_imageWidth;
    result.iHeight = cInfo.m_imageHeight;
    return result;
} // RenderImageEx()

/**
 * This call renders the image data for an unsaved or newly updated journal
 * by editing the image at the indicated URL.
 * @param strImageURL is the name of the base image for the session 
 * @param strJournalXML is the optional starting journal state (if non-null - else null)
 * @param nWidth is the desired width (or 0 for base size or -1 for auto scale)
 * @param nHeight is the desired height (or 0 for base size or -1 for auto scale)
 * @param strFormat is the desired image format string
 * @param nJPEGQuality is the JPEG compression quality to use if applicable
 * @param cBackgroundColor is the background color to fill with
 * @param strEditOptions is an optional list of things to do to the image (use PxEditSpec format)
 * @return the image data, ready for use
 * @throws Exception if anything bad happens
 */
public byte[] RenderImage( String strImageURL, String strJournalXML,
                              int nWidth, int nHeight, String strFormat, int nJPEGQuality,
                              Color cBackgroundColor, String strEditOptions)
                              throws Exception {
    return RenderImageEx( strImageURL, strJournalXML, nWidth, nHeight, strFormat, nJPEGQuality,
                          cBackgroundColor, strEditOptions).abyImageData;
} // RenderImage()


/**
 * This call gets some image metadata information
 * @param strImageURL is the name of the image 
 * @return the XML with the info
 * @throws Exception if something bad happens
 */
public String GetImageInfo( String strImageURL) throws Exception {
    PxSession                   cSession;
    PxImageSupport.ImageInfo    cInfo;
    PxImageSupport.SessionInfo  cSessionInfo;

    if (strImageURL.indexOf( "sess:") == 0) {
        String      strSessionId;

        strSessionId = strImageURL.substring( "sess:".length());
        cSession = PxSession.getSessionBySessionId( m_cDB, strSessionId);
        if (null == cSession)
            throw new Exception( "Invalid session ID - " + strSessionId);
        cSessionInfo = cSession.getSessionInfo();
    } // if using a session ID as the session/image URL
    else {
        cSessionInfo = new PxImageSupport.SessionInfo();
        cSessionInfo.m_strSessionId = null;
        cSessionInfo.m_abyJournal = null;
        cSessionInfo.m_strImageId = null;
        cSessionInfo.m_strImageURL = strImageURL;
    } // if not a session ID

    cInfo = m_cImageSupport.GetSessionImageInfo( cSessionInfo, "", this);
    return "<?xml version=\"1.0\"?>\n"
        + "<PxImageInfo>\n"
        + "\t<PixelWidth>" + cInfo.m_imageWidth + "</PixelWidth>\n"
        + "\t<PixelHeight>" + cInfo.m_imageHeight + "</PixelHeight>\n"
        + "</PxImageInfo>\n";
} // GetImageInfo()


/**
 * This call maps an image of a style family and file pattern to a path
 * on the site.
 * @param strStyleFamily is the image style to limit the search to. Use "" or null
 * to use the default location.
 * @param strFilePattern is the file search pattern ie. "Picture1.jpg" or "*.gif"
 * @param strDefaultLocation is the location to use if the alternatives aren't found
 * This value is also returned if the style family is "" or null
 * @return the resulting file path. This isn't checked for existence however.
 */
public String GetDirImagePath( String strStyleFamily, String strFilePattern,
    String strDefaultLocation) {
    String      strRelativePath;

    if (null == strStyleFamily)
        return strDefaultLocation;
    if (strStyleFamily.compareTo( "") == 0)
        return strDefaultLocation;
    if ((null == strFilePattern) || (strFilePattern.equals( "")) || 
            (strFilePattern.equals( "*")))
        strRelativePath = strStyleFamily;
    else {
        if ((strFilePattern.startsWith( "/")) || (strFilePattern.startsWith( "\\")))
            strRelativePath = strStyleFamily + strFilePattern;
        else
            strRelativePath = strStyleFamily + "/" + strFilePattern;
    } // if pattern supplied
    return m_cImageSupport.getPathMapper().mapPath( strRelativePath, strDefaultLocation);
} // GetDirImagePath()


/**
 * This form lets you specify the scaling size etc.
 * @param strStyleFamily is the image style to limit the search to.
 * @param strFilePattern is the file search pattern ie. "Picture1.jpg" or "*.gif"
 * @param strDefaultLocation is the location to use if the alternatives aren't found
 * @param nWidth is the desired width (or 0 for base size or -1 for auto scale)
 * @param nHeight is the desired height (or 0 for base size or -1 for auto scale)
 * @param strFormat is the desired image format string
 * @param nJPEGQuality is the JPEG compression quality to use if applicable
 * @param cBackgroundColor is the background color to fill with
 * @param bAlphaOnly in this case says to only return the alpha channel
 * @return the dynamically resized image (if bAlphaOnly is true, this will just be the alpha channel)
 */
public byte[] GetDirImage( String strStyleFamily, String strFilePattern,
    String strDefaultLocation, int nWidth, int nHeight, String strFormat,
    int nJPEGQuality, Color cBackgroundColor, boolean bAlphaOnly) throws Exception {
    byte[]      abyContent;
    String      strImagePath;
    String      strBGColor;

    strImagePath = GetDirImagePath( strStyleFamily, strFilePattern, strDefaultLocation);
    abyContent = null;
    strBGColor = PxUtility.getColorString( cBackgroundColor);
    if (false == bAlphaOnly) {
        abyContent = m_cImageSupport.getImageFromPath( strImagePath, nWidth, nHeight,
            strFormat, nJPEGQuality, strBGColor, null);
    } // if that image will be resized image
    else {
        abyContent = m_cImageSupport.getAlphaFromPath( strImagePath, nWidth, nHeight,
            strFormat, nJPEGQuality, null);
    } // if alpha mask desired
    if (null == abyContent) {
        throw new Exception( "Error in GetDirImage('" + strImagePath + "', "
            + nWidth + ", " + nHeight + ", "
            + "'" + strFormat + "', "
            + "'" + strBGColor + "," + bAlphaOnly + "')");
    } // if error
    return abyContent;
} // GetDirImage()


/**
 * This call removes the indicated image from the image cache
 * @param strEncryptedPath is the URL of the image to uncache
 * @throws Exception if any error occurs during processing
 */
public void UncacheImage( String strEncryptedPath) throws Exception {
    m_cImageSupport.uncacheImage( strEncryptedPath);
} // UncacheImage()


/**
 * This call creates a new PrintPage record
 * @param strLayoutId is the layout ID to use (required, used for fulfillment)
 * @param strLayoutXML is the layout XML (if null, read using strLayoutId)
 * @return the new PrintPage ID value
 * @throws Exception if anything bad happens
 */
public String CreatePrintPage( String strLayoutId, String strLayoutXML)
                                    throws Exception {
    PxPrintPage     cPrint;
    PxPrintPageParser cParser;

    if (null == strLayoutXML)
        strLayoutXML = GetPrintLayoutXML( strLayoutId);
    cParser = new PxPrintPageParser( null);
    cParser.Initialize( strLayoutXML);
    // When the XML names a different layout, the layout ID passed in replaces it before the page
    // is stored.
    if (false == strLayoutId.equals( cParser.GetLayoutId())) {
        cParser.m_strLayoutFile = strLayoutId;
        strLayoutXML = cParser.GetXML();
    } 
    cPrint = PxPrintPage.newPrintPage( m_cDB, Integer.parseInt( strLayoutId), strLayoutXML);
    return cPrint.getId();
} // CreatePrintPage()


/**
 * This call deletes the indicated PrintPage record
 * @param strPrintPageID is the ID of the record to delete
 * @throws Exception if anything bad happens
 */
public void DeletePrintPage( String strPrintPageID) throws Exception {
    PxPrintPage     cPrint;
    
    if (null == strPrintPageID)
        throw new NullPointerException( "Print page ID cannot be null");
    cPrint = PxPrintPage.getPrintPageByPrintPageID( m_cDB, strPrintPageID);
    if (null == cPrint)
        throw new IllegalArgumentException( "Invalid print page id: " + strPrintPageID);
    cPrint.delete();
} // DeletePrintPage()


/**
 * This method updates an existing print page record
 * @param strPrintPageID identifies the existing record
 * @param strLayoutXML is the XML for the page layout info
 * @throws Exception if anything bad happens
 */
public void UpdatePrintPage( String strPrintPageID, String strLayoutXML) throws Exception {
    PxPrintPage     cPrint;
    
    if (null == strPrintPageID)
        throw new NullPointerException( "Print page ID cannot be null");
    cPrint = PxPrintPage.getPrintPageByPrintPageID( m_cDB, strPrintPageID);
    if (null == cPrint)
        throw new IllegalArgumentException( "Invalid print page id: " + strPrintPageID);
    cPrint.setLayoutXML( strLayoutXML);
    cPrint.update();
    ClearPrintPageCache( strPrintPageID);
} // UpdatePrintPage()


/**
 * This method gets the layout associated with the Print Page from the DB
 * @param strPrintPageID identifies the page in question
 * @return the corresponding XML
 * @throws Exception if anything bad happens
 */
public String GetPrintPageXML( String strPrintPageID) throws Exception {
    String[]    astrInfo;

    astrInfo = GetPrintPage( strPrintPageID);
    return astrInfo[0];
} // GetPrintPageXML()


/**
 * This method gets the layout associated with the Print Page from the DB
 * @param strPrintPageID identifies the page in question
 * @return an array of string with the corresponding XML in element 0 and
 * the print layout ID in element 1
 * @throws Exception if anything bad happens
 */
public String[] GetPrintPage( String strPrintPageID) throws Exception {
    PxPrintPage     cPrint;
    String[]        astrInfo;
    
    if (null == strPrintPageID)
        throw new NullPointerException( "Print page ID cannot be null");
    cPrint = PxPrintPage.getPrintPageByPrintPageID( m_cDB, strPrintPageID);
    if (null == cPrint)
        throw new IllegalArgumentException( "Invalid print page id: " + strPrintPageID);
    astrInfo = new String[2];
    astrInfo[0] = cPrint.getLayoutXML();
    astrInfo[1] = "" + cPrint.m_iLayoutId;
    return astrInfo;
} // GetPrintPage()


/**
 * This method gets the text of the identified print layout file from the DB
 * @param strLayoutId identifies the page in question
 * @return the corresponding XML
 * @throws Exception if anything bad happens
 */
public String GetPrintLayoutXML( String strLayoutId) throws Exception {
    PxPrintLayout       cLayout;
    
    cLayout = PxPrintLayout.getPrintLayoutByLayoutID( m_cDB, Integer.parseInt( strLayoutId));
    return PxUtility.readWholeFile( m_cImageSupport.getPathMapper().
        mapPath( "layouts", cLayout.m_strPath));
} // GetPrintLayoutXML()


/**
 * This method renders the indicated print page and returns the image content
 * @param strPrintPageID identifies the source Print Page
 * @param nWidth is either (0 for native size), (-1 for auto scale), or a pixel value
 * @param nHeight is either (0 for native size), (-1 for auto scale), or a pixel value
 * @param strFormat is the desired image format string
 * @param nJPEGQuality is the quality to use if the output is a JPEG
 * @param cBackgroundColor is the background color to fill with
 * @param cHighlight1Color is the first highlight color
 * @param cHighlight2Color is the second highlight color
 * @return the resulting image data
 * @throws Exception if anything bad happens
 */
public byte[] RenderPrintPageByID( String strPrintPageID, int nWidth, int nHeight,
                    String strFormat, int nJPEGQuality, Color cBackgroundColor,
                    Color cHighlight1Color, Color cHighlight2Color, String strOverlay,
                    String strEditOptions)
                                    throws Exception {
    return RenderCroppedPrintPageByID( strPrintPageID, nWidth, nHeight, 0, 0,
                                    nWidth, nHeight, strFormat, nJPEGQuality, 
                                    cBackgroundColor, cHighlight1Color, cHighlight2Color,
                                    strOverlay, strEditOptions, -1, "");
} // RenderPrintPageByID()


/**
 * This method renders the indicated print page and returns the image content
 * @param strLayoutXML identifies the source Print Page layout XML info
 * @param nWidth is either (0 for native size), (-1 for auto scale), or a pixel value
 * @param nHeight is either (0 for native size), (-1 for auto scale), or a pixel value
 * @param strFormat is the desired image format string
 * @param nJPEGQuality is the quality to use if the output is a JPEG
 * @param cBackgroundColor is the background color to fill with
 * @param cHighlight1Color is the first highlight color
 * @param cHighlight2Color is the second highlight color
 * @param strOptions is handed to the renderer in the cache file slot
 * @return the resulting image data
 * @throws Exception if anything bad happens
 */
public byte[] RenderPrintPage( String strLayoutXML, int nWidth, int nHeight,
                    String strFormat, int nJPEGQuality, Color cBackgroundColor,
                    Color cHighlight1Color, Color cHighlight2Color, String strOverlay, 
                    String strEditOptions, String strOptions)
                                    throws Exception {
    return RenderCroppedPrintPage( strLayoutXML, nWidth, nHeight, 0, 0, nWidth, nHeight,
                                    strFormat, nJPEGQuality, cBackgroundColor, cHighlight1Color,
                                    cHighlight2Color, strOverlay, strEditOptions, strOptions, -1, "");
} // RenderPrintPage()


/**
 * This method renders the indicated print page and returns the image content
 * @param strPrintPageID identifies the source Print Page layout
 * @param nUnscaledWidth is the native unscaled width of the page being rendered
 * (cropping is ignored if this value is less than one)
 * @param nUnscaledHeight is the native unscaled height of the page being rendered
 * (cropping is ignored if this value is less than one)
 * @param xOffset is the offset of the left edge of the chunk to render
 * @param yOffset is the offset of the top edge of the chunk to render
 * @param targetWidth is the actual width of the desired final output slice
 * @param targetHeight is the actual height of the desired final output slice
 * @param strFormat is the desired image format string
 * @param nJPEGQuality is the quality to use if the output is a JPEG
 * @param cBackgroundColor is the background color to fill with
 * @param cHighlight1Color is the first highlight color
 * @param cHighlight2Color is the second highlight color
 * @param strOverlay is the indicator of any overlay image to apply
 * @param nFlags is passed through to the render call
 * @param strOptions is the set of extra text options passed to the renderer
 * @return the resulting image data
 * @throws Exception if anything bad happens
 */
public byte[] RenderCroppedPrintPageByID( String strPrintPageID, int nUnscaledWidth,
                    int nUnscaledHeight, int xOffset, int yOffset, int targetWidth,
                    int targetHeight, String strFormat, int nJPEGQuality,
                    Color cBackgroundColor, Color cHighlight1Color, Color cHighlight2Color, 
                    String strOverlay, String strEditOptions, int nFlags, String strOptions)
                                    throws Exception {
    PxPrintPage         cPage;
    String              strCacheName, strCacheFile;
    String              strBG, strH1, strH2, strExt;
    byte[]              abyImageData;

    if (null == strPrintPageID)
        throw new NullPointerException( "Print page ID cannot be null");
    // Cropping is checked only when both full sizes are positive; the crop must lie inside the
    // page and have a positive size.
    if ((nUnscaledWidth > 0) && (nUnscaledHeight > 0)) {
        if ((xOffset < 0) || (yOffset < 0) || ((xOffset + targetWidth) > nUnscaledWidth)
                || ((yOffset + targetHeight) > nUnscaledHeight)
                || (targetWidth <= 0) || (targetHeight <= 0))
            throw new IllegalArgumentException( "Invalid print page cropping");
    }
    abyImageData = null;
    cPage = PxPrintPage.getPrintPageByPrintPageID( m_cDB, strPrintPageID);
    if (null == cPage)
        throw new IllegalArgumentException( "Invalid print page id: " + strPrintPageID);

    strBG = PxUtility.getColorString( cBackgroundColor);
    strH1 = PxUtility.getColorString( cHighlight1Color);
    strH2 = PxUtility.getColorString( cHighlight2Color);

    // Pick the cache file extension from the output format
    strExt = ".jpg";
    if (strFormat.compareToIgnoreCase( "GRAYPEG") == 0)
        strExt = ".jpg";
    else if ((strFormat.compareToIgnoreCase( "PNG") == 0)
            || (strFormat.compareToIgnoreCase( "PNG8") == 0)
            || (strFormat.compareToIgnoreCase( "PNG8D") == 0)
            || (strFormat.compareToIgnoreCase( "PNG6") == 0)
            || (strFormat.compareToIgnoreCase( "PNG6D") == 0))
        strExt = ".png";
    else if (strFormat.compareToIgnoreCase( "JPEG") == 0)
        strExt = ".jpg";
    else
        strExt = ".pdf";

    // The cache name holds the page ID, sizes, crop, background and format, so each mix gets its
    // own file; for example page 7 at 100x200 in PNG8 becomes "Page7-100-200-8.png" when no
    // background is given.
    strCacheName = "Page" + strPrintPageID + "-"
            + Integer.toString( nUnscaledWidth) + "-"
            + Integer.toString( nUnscaledHeight);
    if ((nUnscaledWidth > 0) && (nUnscaledHeight > 0))
        strCacheName += ("-" + Integer.toString( xOffset) + "-"
            + Integer.toString( yOffset) + "-"
            + Integer.toString( targetWidth) + "-"
            + Integer.toString( targetHeight));
    if ((null != strBG) && (strBG.length() != 0))
        strCacheName += ("-" + strBG);
    if (strFormat.compareToIgnoreCase( "GRAYPEG") == 0)
        strCacheName += "-g";
    else if (strFormat.compareToIgnoreCase( "PNG8") == 0)
        strCacheName += "-8";
    else if (strFormat.compareToIgnoreCase( "PNG8D") == 0)
        strCacheName += "-8d";
    else if (strFormat.compareToIgnoreCase( "PNG6") == 0)
        strCacheName += "-6";
    else if (strFormat.compareToIgnoreCase( "PNG6D") == 0)
        strCacheName += "-6d";
    strCacheName += strExt;

    strCacheFile = m_cImageSupport.getPathMapper().mapPath( "imgcache", strCacheName);
    m_cImageSupport.getPathMapper().mapPath( "layouts", cPage.getLayoutPath());

    abyImageData = m_cImageSupport.getPrintPage( null, cPage.getLayoutXML(), nUnscaledWidth, nUnscaledHeight,
            xOffset, yOffset, targetWidth, targetHeight,
            strCacheFile, strBG, strH1, strH2,
            strOverlay, strFormat, nJPEGQuality, strEditOptions,
            0, nFlags, strOptions, this);
    // Only large renders (over 640 pixels on a side, or auto-scaled) are logged.
    if ((null != abyImageData) &&
            ((nUnscaledWidth == -1) || (nUnscaledHeight == -1) || 
            (nUnscaledWidth> 640) || (nUnscaledHeight > 640)))
        PxLogEntry.newLogEntry( m_cDB, "RPP," + strPrintPageID +
            "," + nUnscaledWidth + "," + nUnscaledHeight);
    return abyImageData;
} // RenderCroppedPrintPageByID()


/**
 * This method renders the indicated print page and returns the image content
 * @param strLayoutXML identifies the source Print Page layout info
 * @param nUnscaledWidth is the native unscaled width of the page being rendered
 * (cropping is ignored if this value is less than one)
 * @param nUnscaledHeight is the native unscaled height of the page being rendered
 * (cropping is ignored if this value is less than one)
 * @param xOffset is the offset of the left edge of the chunk to render
 * @param yOffset is the offset of the top edge of the chunk to render
 * @param targetWidth is the actual width of the desired final output slice
 * @param targetHeight is the actual height of the desired final output slice
 * @param strFormat is the desired image format string
 * @param nJPEGQuality is the quality to use if the output is a JPEG
 * @param cBackgroundColor is the background color to fill with
 * @param cHighlight1Color is the first highlight color
 * @param cHighlight2Color is the second highlight color
 * @param strOverlay is the indicator of any overlay image to apply
 * @param strOptions is handed to the renderer in the cache file slot
 * @param nFlags is passed through to the render call
 * @param strUserOptions is the set of extra text options passed to the renderer
 * @return the resulting image data
 * @throws Exception if anything bad happens
 */
public byte[] RenderCroppedPrintPage( String strLayoutXML, int nUnscaledWidth,
                    int nUnscaledHeight, int xOffset, int yOffset, int targetWidth,
                    int targetHeight, String strFormat, int nJPEGQuality,
                    Color cBackgroundColor, Color cHighlight1Color, Color cHighlight2Color, 
                    String strOverlay, String strEditOptions, String strOptions, int nFlags,
                    String strUserOptions) throws Exception {
    String              strBG, strH1, strH2;
    byte[]              abyImageData;

    if ((nUnscaledWidth > 0) && (nUnscaledHeight > 0)) {
        if ((xOffset < 0) || (yOffset < 0) || ((xOffset + targetWidth) > nUnscaledWidth)
                || ((yOffset + targetHeight) > nUnscaledHeight)
                || (targetWidth <= 0) || (targetHeight <= 0))
            throw new IllegalArgumentException( "Invalid print page cropping");
    }
    abyImageData = null;
    strBG = PxUtility.getColorString( cBackgroundColor);
    strH1 = PxUtility.getColorString( cHighlight1Color);
    strH2 = PxUtility.getColorString( cHighlight2Color);

    abyImageData = m_cImageSupport.getPrintPage( null, strLayoutXML, nUnscaledWidth, nUnscaledHeight,
            xOffset, yOffset, targetWidth, targetHeight,
            strOptions, strBG, strH1, strH2,
            strOverlay, strFormat, nJPEGQuality, strEditOptions,
            0, nFlags, strUserOptions, this);
    if ((null != abyImageData) &&
            ((nUnscaledWidth == -1) || (nUnscaledHeight == -1) || 
            (nUnscaledWidth> 640) || (nUnscaledHeight > 640)))
        PxLogEntry.newLogEntry( m_cDB, "RPP,0,"
            + nUnscaledWidth + "," + nUnscaledHeight);
    return abyImageData;
} // RenderCroppedPrintPage()


/**
 * This method strips all cached information pertaining to a print page from the system
 * @param strPrintPageID uniquely identifies the page to deal with
 */
public void ClearPrintPageCache( String strPrintPageID) {
    String          strCacheDir, aFileList[], strPageRef;

    if (null == strPrintPageID)
        throw new NullPointerException( "Print page ID cannot be null");
    // Clear cached renderings
    strCacheDir = m_cImageSupport.getPathMapper().mapPath( "imgcache", "");
    aFileList = new File( strCacheDir).list();
    strPageRef = "Page" + strPrintPageID;
    if (null != aFileList) {
        for (int i = 0;i < aFileList.length;i++) {
            // Files are matched by "Page" plus the ID as a prefix, so page 1 also clears cached
            // files of pages 10, 11 and so on.
            if (aFileList[i].startsWith( strPageRef)) {
                String      strFile;
                File        cFile;
    
                strFile = m_cImageSupport.getPathMapper().mapPath( "imgcache", aFileList[i]);
                cFile = new File( strFile);
                try {
                    cFile.delete();
                }
                catch (Exception e) {
                } // tried to delete unused image
            } // if looks like one of these
        } // for each file in the directory
    } // if the directory existed
    
    // Clear cached instance of the print page
    m_cImageSupport.uncacheImage( "page:" + strPrintPageID);
} // ClearPrintPageCache()


/**
 * This method returns the value of the named property from the DB
 * @param strPartnerCode uniquely identifies the partner to look at
 * @param strProperty identifies the value we care about
 * @return the value of that property or null if there is none
 */
public String GetPartnerProperty( String strPartnerCode, String strProperty)
throws Exception {
    PxPartner          cPartner;
    
    cPartner = PxPartner.getPartnerByPartnerCode( m_cDB, strPartnerCode);
    if (null != cPartner)
        return cPartner.getProperty( strProperty);
    return null;
} // GetPartnerProperty()


/**
 * This method returns the value of the named property from the site Properties
 * @param strName identifies the value we care about
 * @return the value of that property or null if there is none
 */
public String GetSiteProperty( String strName) throws Exception {
    return m_cSiteProps.getProperty( strName);
} // GetSiteProperty()


    /**
     * This method returns the PxUser record ID for the indicated partner/partner user ID
     * pair, creating one if it didn't already exist.
     * @param strPartnerCode is the partner code to look for
     * @param strPartnerUserID is the partner user ID to look for
     * @return the corresponding PxUser ID value
     */
public String GetPxUserId( String strPartnerCode, String strPartnerUserID)
    throws Exception {
    PxUser          cUser;

    cUser = PxUser.getUserByPartnerAndPartnerUserID( m_cDB, strPartnerCode, strPartnerUserID);
    if (null == cUser) {
        cUser = PxUser.newUser( m_cDB, strPartnerCode, strPartnerUserID);
        if (false == m_cDB.getAutoCommit())
            m_cDB.commit();
    } // if none found
    return "" + cUser.m_iId;
} // GetPxUserId()


/**
 * This call returns the binary journal of a session.
 * @param strSessionID is the session ID value we're interested in
 * @return the journal info
 * @throws Exception if anything bad happens
 */
public byte[] GetSessionJournalBin( String strSessionID) throws Exception {
    PxSession           cSession;

    if (null == strSessionID)
        throw new NullPointerException( "Session ID cannot be null");
    cSession = PxSession.getSessionBySessionId( m_cDB, strSessionID);
    if (null == cSession)
        throw new IllegalArgumentException( "Invalid session id: " + strSessionID);
    return cSession.m_abyJournal;
} // GetSessionJournalBin()


/**
 * This method updates the journal for the specified session
 * @param strSessionID is the session ID to use
 * @param abyJournal is the journal info (null is allowed)
 * @throws Exception if there's a problem updating the journal
 */
public void UpdateSessionJournalBin( String strSessionID, byte[] abyJournal) throws Exception {
    PxSession           cSession;

    if (null == strSessionID)
        throw new NullPointerException( "Session ID cannot be null");
    cSession = PxSession.getSessionBySessionId( m_cDB, strSessionID);
    if (null == cSession)
        throw new IllegalArgumentException( "Invalid session id: " + strSessionID);
    cSession.m_abyJournal = abyJournal;
    cSession.update();
    m_cImageSupport.uncacheImage( "sess:" + cSession.getId());
} // UpdateSessionJournalBin()


/**
 * This method converts the indicated journal XML text into the binary form of the journal
 * @param strJournalXML is the text of the journal to convert
 * @return a correctly formatted binary blob containing the indicated journal info
 * @throws Exception if anything bad happens, such as malformed XML, bad data
 */
public byte[] ParseJournalXML( String strJournalXML) throws Exception {
    return PxJournal.ParseJournalXML( strJournalXML, m_cImageSupport);
} // ParseJournalXML()


/**
 * This method converts the indicated journal in binary form into the XML text for the journal
 * @param abyJournal is the journal to convert
 * @return correctly formatted XML text containing the indicated journal info
 * @throws Exception if anything bad happens, such as malformed journal
 */
public String MakeJournalXML( byte[] abyJournal) throws Exception {
    return PxJournal.MakeJournalXML( abyJournal, m_cImageSupport, true);
} // MakeJournalXML()


/**
 * This method returns the image resolution analysis of the layout stored
 * for the indicated print page.
 * @param strPrintPageId is the ID of the print page record we will process
 * @param strOptions identifies other options for the analysis
 * @return the XML result for the print page image resources
 * @throws Exception if there is a problem parsing the print page layout XML
 */
public String GetPrintPageImageResByID( String strPrintPageId, String strOptions)
    throws Exception {
    String      strLayout;

    strLayout = GetPrintPageInfo( strPrintPageId);
    return m_cImageSupport.getPrintPageImageRes( strLayout, strOptions, this);
} // GetPrintPageImageResByID()

 
/**
 * This method returns the image resolution analysis of the supplied
 * print page layout.
 * @param strLayoutXML is the XML for the layout in question
 * @param strOptions identifies other options for the analysis
 * @return the XML result for the print page image resources
 * @throws Exception if there is a problem parsing the print page layout XML
 */
public String GetPrintPageImageRes( String strLayoutXML, String strOptions)
                                throws Exception {
    return m_cImageSupport.getPrintPageImageRes( strLayoutXML, strOptions, this);
} // GetPrintPageImageRes()


/**
 * This call extracts the text of the subtree of the document specified, 
 * concatenating the node values into a contiguous
 * string which may be used as desired.
 * @param cNode is the DOM node we should use as the base for building the string
 * @return the resulting string (or null if none)
 * @throws Exception if anything weird is detected
 */
private String getSubtreeValue( Node cNode) throws Exception {
    String          strValue;

    if (null == cNode)
        return null;
    strValue = cNode.getNodeValue();
    if (null == strValue)
        strValue = "";
    if (cNode.hasChildNodes()) {
        int         i;
        NodeList    cList;

        cList = cNode.getChildNodes();
        // Node values of all descendants are joined in document order.
        for (i = 0;i < cList.getLength();i++)
            strValue += getSubtreeValue( cList.item( i));
        return strValue;
    } // if this node has children
    return strValue;
} // getSubtreeValue()


/**
 * This call returns the text contents of the indicated path relative to the
 * supplied node
 * @param cNode is the root for the search
 * @param strPath is the tag name to look for
 * @return the resulting string value (or null if none)
 * @throws Exception if more than one such child exists
 */
private String getChildString( Element cNode, String strPath) throws Exception {
    NodeList    cList;

    cList = cNode.getElementsByTagName( strPath);
    if (0 == cList.getLength())
        return null;
    if (1 == cList.getLength())
        return getSubtreeValue( cList.item( 0));
    // Tag lookup covers all descendants, not only direct children, so a nested match also counts.
    throw new Exception( "Element has more than one " + strPath + " child.");
} // getChildString()


/**
 * This method gets the integer contents of the indicated tag name from
 * under the supplied node
 * @param cNode is the root for the search
 * @param strPath is the tag name to look for
 * @param nDefaultValue is the value to return if the tag isn't found
 * @return the value of the tag found or the default one otherwise
 * @throws Exception if the body of the tag isn't a valid int
 */
private int getChildInt( Element cNode, String strPath, int nDefaultValue)
    throws Exception {
    String      strValue;

    strValue = getChildString( cNode, strPath);
    if (null != strValue)
        return Integer.parseInt( strValue);
    return nDefaultValue;
} // getChildInt()


/**
 * This method creates a new album based on the supplied PxAlbumInfo XML
 * information passed in.
 * @param nUserID is the ID of the user who is making this album
 * @param strXML is the album description XML
 * @param nPrintOptions is the print options value to set for the new album
 * (overridden by a PrintOptions element in the XML)
 * @param logObject is a Logger object to use if available or null for no
 * logging
 * @return the ID of the new album
 * @throws Exception if anything bad happens while making the album
 */
public String CreateAlbumFromXML( int nUserID, String strXML, int nPrintOptions,
    Object logObject) throws Exception {
    StringReader        cReader;
    InputSource         cSource;
    DOMParser           cParser;
    Element             cRoot;
    NodeList            cList, cImages;
    int                 nProductID, nSrcLoc, nPageNum;
    int                 nImage;
    int                 nLayoutOptions;
    Vector              vLayouts;
    Vector              vImages;
    String              strVal, strText, strCaption;
    String              strTitle;
    String[]            astrVaultList;
    boolean             bAutofill, bImageRecycle;
    PxPrintPageParser   cPage;
    PxAlbum             cAlbum;
    int                 iCoverLamination = -1;
    int                 iCoverSlipCase   = -1;
    String              strCoverType     = null;
    String              strCoverColor    = null;
    boolean             bUpdateCover     = false;
    PxUtility.Logger    cLogger;
    long                lStartTime, lEndTime;

    class ImageInfo {
        public String   m_strImageURL, m_strImageCaption;

        public ImageInfo (String strURL, String strCaption) {
            m_strImageURL = strURL;
            m_strImageCaption = strCaption;
            if (null == m_strImageCaption)
                m_strImageCaption = "";
        }
    } // internal class ImageInfo

    // Logging happens only when the caller passes a PxUtility.Logger; any other object means no
    // logging.
    cLogger = (logObject instanceof PxUtility.Logger) ? ((PxUtility.Logger)logObject) : null;
    lStartTime = System.currentTimeMillis();
    cReader = new StringReader( strXML);
    cSource = new InputSource( cReader);
    cParser = new DOMParser();
    // Keep caller supplied XML from pulling in external entities or DTDs
    cParser.setFeature( "http://xml.org/sax/features/external-general-entities", false);
    cParser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
    cParser.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    cParser.parse( cSource);
    cRoot = cParser.getDocument().getDocumentElement();
    if (false == cRoot.getTagName().equals( "PxAlbumInfo"))
        throw new Exception( "Album XML is not a PxAlbumInfo document");
    cList = cRoot.getElementsByTagName( "ProductID");
    if (1 != cList.getLength())
        throw new Exception( "Album XML does not specify exactly 1 product ID");

    nProductID = Integer.parseInt( getSubtreeValue( cList.item(0)));

    nLayoutOptions = 0;
    cList = cRoot.getElementsByTagName( "LayoutOptions");
    if (1 < cList.getLength())
        throw new Exception( "Album XML specifies more than 1 value for layout options");
    if (0 < cList.getLength())
        nLayoutOptions = Integer.parseInt( getSubtreeValue( cList.item( 0)));
    // Bit 1 of LayoutOptions turns on autofill (repeat the layouts until images run out) and bit 2
    // allows images to be reused.
    bAutofill = (0 != (nLayoutOptions & 1));
    bImageRecycle = (0 != (nLayoutOptions & 2));

    vImages = new Vector();

    // Check for a package being referenced
    cList = cRoot.getElementsByTagName( "PackageID");
    strVal = null;
    if (1 < cList.getLength())
        throw new Exception( "Album XML specifies more than 1 package ID");
    if (1 == cList.getLength())
        strVal = getSubtreeValue( cList.item( 0));
    // if a package is being used, load its value. Otherwise the layouts are inline
    cList = cRoot.getElementsByTagName( "Package");
    // Start populating the layout info vector with built PxPrintPageParser objects
    vLayouts = new Vector();
    if (0 != cList.getLength()) {
        NodeList            cPages;
        Element             cPackage;

        // Build product package data from the inline data
        if (null != strVal)
            throw new Exception( "Album XML specifies a package ID and an inline package");
        cPackage = (Element)cList.item( 0);
        cPages = cPackage.getElementsByTagName( "Page");
        if (0 == cPages.getLength())
            throw new Exception( "Inline album package defines no pages");

        for (int nPage = 0;nPage < cPages.getLength();nPage++) {
            Element             cThisPage;
            String              strBackground;

            cThisPage = (Element)cPages.item( nPage);
            strBackground = null;
            cList = cThisPage.getElementsByTagName( "Background");
            if (1 < cList.getLength())
                throw new Exception( "Inline page specifies more than one background image");
            if (0 < cList.getLength())
                strBackground = getSubtreeValue( cList.item( 0));
            // build a basic parser object with an appropriate layout
            cList = cThisPage.getElementsByTagName( "LayoutID");
            if (1 < cList.getLength())
                throw new Exception( "Inline page specifies more than one layout ID");
            cPage = new PxPrintPageParser( logObject);
            if (0 < cList.getLength()) {
                int                 nLayoutID;
                PxPrintLayout       cLayout;
                String              strLayoutXML;

                // case of a named layout referenced from the inline product definition
                nLayoutID = Integer.parseInt( getSubtreeValue( cList.item( 0)));
                cLayout = PxPrintLayout.getPrintLayoutByLayoutID( m_cDB, nLayoutID);
                if (null == cLayout)
                    throw new Exception( "Layout ID " + nLayoutID + " is invalid");
                strLayoutXML = PxUtility.readWholeFile( m_cImageSupport.getPathMapper().
                    mapPath( "layouts", cLayout.m_strPath));
                cPage.Initialize( strLayoutXML);
            } // if dealing with a named layout definition
            else {
                cList = cThisPage.getElementsByTagName( "PrintPageInfo");
                if (1 < cList.getLength())
                    throw new Exception( "Inline page specifies more than one layout description");
                if (0 == cList.getLength())
                    throw new Exception( "Inline page specifies neither a layout ID nor an inline layout");
                cPage.InitializeFromDOM( (Element)cList.item( 0));
            } // if dealing with an explicit layout definition
            if (null != strBackground)
                cPage.ChangeBackground( strBackground);
            vLayouts.addElement( cPage);
        } // for each page in the inline package
    } // if package isn't defined by just specifying the ID
    else { // use the PxAlbumPackage to build the product
        PreparedStatement   cPS;
        ResultSet           cRS;
        String              strList;
        String[]            astrPackages;
        int                 nGroups;
        Vector              vPackage;
        // Work with a package definition
        if (null == strVal)
            throw new Exception( "Album XML specifies neither a package ID nor an inline package");
        cPS = m_cDB.prepareStatement( "select * from PxAlbumPackage where PackageID=?");
        try {
            cPS.setString( 1, strVal); // fill the Id field
            cRS = cPS.executeQuery();
            try {
                if (cRS.next())
                    strList = cRS.getString( "PackageList");
                else
                    throw new Exception( "Package ID " + strVal + " is invalid");
            } // DB resultset
            finally {
                cRS.close();
            } // DB resultset
        } // DB statement
        finally {
            cPS.close();
        } // DB statement
        // list should be a bunch of layout IDs alternating with background
        // values. If this parse results in an odd number, then the final
        // background value is ""
        vPackage = new Vector();
        astrPackages = PxUtility.splitString( strList, ","); 
        for (int i = 0;i < astrPackages.length;i++)
            vPackage.addElement( astrPackages[i]);
        // An odd-length package list gets an empty final background, so every layout ID has a
        // partner entry.
        if ((vPackage.size() % 2) != 0)
            vPackage.addElement( "");
        nGroups = vPackage.size() / 2;
        for (int i = 0;i < nGroups;i++) {
            PxPrintLayout       cLayout;
            int                 nID;
            String              strBG;

            nID = Integer.parseInt( (String)vPackage.elementAt( (i * 2) + 0));
            strBG = (String)vPackage.elementAt( (i * 2) + 1);
            cLayout = PxPrintLayout.getPrintLayoutByLayoutID( m_cDB, nID);
            if (null == cLayout)
                throw new Exception( "Layout ID " + nID + " from package " + strVal + " is invalid");
            cPage = new PxPrintPageParser( m_cImageSupport);
            cPage.Initialize( PxUtility.readWholeFile( m_cImageSupport.getPathMapper().
                mapPath( "layouts", cLayout.m_strPath)));
            cPage.ChangeBackground( strBG);
            vLayouts.addElement( cPage);
        } // for each layout record in the list
    } // if using package

    // The caption goes on the title frame; the description defaults to it
    strTitle = "";
    cList = cRoot.getElementsByTagName( "Caption");
    if (1 < cList.getLength())
        throw new Exception( "Album XML specifies more than 1 caption");
    if (0 < cList.getLength())
        strTitle = getSubtreeValue( cList.item( 0));

    cList = cRoot.getElementsByTagName( "Description");
    strText = "";
    if (1 < cList.getLength())
        throw new Exception( "Album XML specifies more than 1 description");
    if (0 < cList.getLength())
        strText = getSubtreeValue( cList.item( 0));
    else
        strText = strTitle;

    // Get the RenderOptions and PrintOptions values out of the XML (if specified)
    int  nRenderOptions;

    cList = cRoot.getElementsByTagName( "RenderOptions");
    nRenderOptions = 0;
    if (1 < cList.getLength())
        throw new Exception( "Album XML specifies RenderOptions more than once");
    if (0 < cList.getLength())
        nRenderOptions = Integer.parseInt( getSubtreeValue( cList.item( 0)));

    // A PrintOptions value in the XML overrides the one passed in
    cList = cRoot.getElementsByTagName( "PrintOptions");
    if (1 < cList.getLength())
        throw new Exception( "Album XML specifies PrintOptions more than once");
    if (0 < cList.getLength())
        nPrintOptions = Integer.parseInt( getSubtreeValue( cList.item( 0)));

    // Grab any CoverOptions from XML which specifies them
    cList = cRoot.getElementsByTagName( "CoverOptions");
    if (1 < cList.getLength())
        throw new Exception( "Album XML specifies CoverOptions more than once");
    if (0 < cList.getLength()) {
        strCoverColor = getChildString( (Element)cList.item( 0), "CoverColor");
        strCoverType = getChildString( (Element)cList.item( 0), "CoverType");
        iCoverLamination = getChildInt( (Element)cList.item( 0), "Lamination", -1);
        iCoverSlipCase = getChildInt( (Element)cList.item( 0), "SlipCase", -1);
        bUpdateCover = true;
    }

    // take the list of images and add them into the processing structure
    cList = cRoot.getElementsByTagName( "Images");
    if (1 != cList.getLength())
        throw new Exception( "Album XML doesn't specify exactly 1 image collection");

    cImages = ((Element)cList.item( 0)).getElementsByTagName( "Image");
    // When not doing vault, leave this null until actually needed
    astrVaultList = null;

    for (nImage = 0;nImage < cImages.getLength();nImage++) {
        Element             cImage = (Element)cImages.item( nImage);
        String              strImageURL;

        nSrcLoc = 0;

        cList = cImage.getElementsByTagName( "ImageCaption");
        if (1 < cList.getLength())
            throw new Exception( "Image specifies more than one image caption");
        // With no ImageCaption the item is null, so the caption comes back null and ImageInfo
        // stores it as "".
        strCaption = getSubtreeValue( cList.item( 0));

        // base the way we deal with the incoming image on the data provided
        cList = cImage.getElementsByTagName( "ImageVaultIndex");
        switch (cList.getLength()) {

            // incoming image described by no vault index
            case    0 : {
                // must be a list of locators
                cList = cImage.getElementsByTagName( "ImageLocator");
                switch (cList.getLength()) {

                    case    0 : {
                        throw new Exception( "Image specifies neither an image locator nor an image vault index");
                    } // case neither kind of locator

                    case    1 : {
                        Element     cLoc;
                        int         nHiWidth, nHiHeight, nLoWidth, nLoHeight, nThumbWidth, nThumbHeight;
                        String      strHiLoc, strLoLoc, strThumbLoc;
                        boolean     bHiSpec, bHiSizeSpec, bLoSpec, bLoSizeSpec, bThumbSpec, bThumbSizeSpec;

                        cLoc = (Element)cList.item( 0);
                        strHiLoc = getChildString( cLoc, "HiResLocator");
                        nHiWidth = getChildInt( cLoc, "HiResWidth", -1);
                        nHiHeight = getChildInt( cLoc, "HiResHeight", -1);
                        strLoLoc = getChildString( cLoc, "LoResLocator");
                        nLoWidth = getChildInt( cLoc, "LoResWidth", -1);
                        nLoHeight = getChildInt( cLoc, "LoResHeight", -1);
                        strThumbLoc = getChildString( cLoc, "ThumbLocator");
                        nThumbWidth = getChildInt( cLoc, "ThumbWidth", -1);
                        nThumbHeight = getChildInt( cLoc, "ThumbHeight", -1);

                        // Let the boolean values tell us what data is valid
                        bHiSpec = null != strHiLoc;
                        bHiSizeSpec = (-1 != nHiWidth) && (-1 != nHiHeight);
                        bLoSpec = null != strLoLoc;
                        bLoSizeSpec = (-1 != nLoWidth) && (-1 != nLoHeight);
                        bThumbSpec = null != strThumbLoc;
                        bThumbSizeSpec = (-1 != nThumbWidth) && (-1 != nThumbHeight);

                        // There has to be something specifying the hi-res
                        if (false == bHiSpec)
                            throw new Exception( "ImageLocator doesn't specify a hi-res URL");
                        // Low-res or thumbnail locators need a hi-res size, because the image list
                        // entry for the hi-res is built with its size.
                        if ((false == bHiSizeSpec) && (bLoSpec || bThumbSpec)) {
                            throw new Exception( "ImageLocator specifies low-res image URL without hi-res size");
                        }
                        if (bLoSpec != bLoSizeSpec) {
                            throw new Exception( "ImageLocator specifies Low-res URL or size but not both");
                        }
                        if (bThumbSpec != bThumbSizeSpec) {
                            throw new Exception( "ImageLocator specifies thumbnail URL or size but not both");
                        }

                        // If only hi-res specified, use it directly. Build list spec otherwise
                        if (bHiSpec && (false == bLoSpec) && (false == bThumbSpec) && (false == bHiSizeSpec)) {
                            strImageURL = strHiLoc;
                        } // if just a regular single image spec
                        else {
                            // Construct an image list string: thumbnail, then low-res, then hi-res
                            strImageURL = "imglst://";
                            if (bThumbSpec) {
                                strImageURL += (PxWebServerHandler.VaultURLEscape( strThumbLoc) +
                                    "(" + nThumbWidth + "-" + nThumbHeight + ")!");
                            } // if thumbnail was supplied
                            if (bLoSpec) {
                                strImageURL += (PxWebServerHandler.VaultURLEscape( strLoLoc) +
                                    "(" + nLoWidth + "-" + nLoHeight + ")!");
                            } // if low-res was supplied
                            strImageURL += PxWebServerHandler.VaultURLEscape( strHiLoc);
                            if (bHiSizeSpec)
                                strImageURL += ("(" + nHiWidth + "-" + nHiHeight + ")");
                        } // if processing a bunch of image locators
                    } // case just one locator
                    break;
                    default : {
                        throw new Exception( "Image specifies more than one image locator");
                    } // case multiple
                } // switch on the number of locators found, and act accordingly
            } // case using image locators
            break;
            case    1 : {
                // must need to read image vault info
                if (null == astrVaultList) {
                    PxUser          cOnBehalf;

                    cOnBehalf = PxUser.getUserByUserId( m_cDB, nUserID);
                    astrVaultList = PxUtility.splitString( PxWebServerHandler.BuildImageVaultList( cOnBehalf), ",");
                }
                nSrcLoc = Integer.parseInt( getSubtreeValue( cList.item( 0)));
                // The vault index is a position in the comma-separated list built from the user's
                // vault; the list is read once and kept for later images.
                strImageURL = astrVaultList[nSrcLoc];
            } // case using the image vault
            break;
            default : {
                throw new Exception( "Image specifies more than one image vault index");
            } // case multiple
        } // switch on the number of descriptors used for this one image

        vImages.addElement( new ImageInfo( strImageURL, strCaption));
    } // for each Image node in list

    // Do the per-page processing of the layout information and the list of
    // images so that we have a list of page XML which we can directly
    // commit to the database.
    {
        int                 nImageNum, nLayoutNum, nImagesPlaced;
        PxPrintPageParser   cPageParser;
        Vector              vPages;

        nImageNum = nLayoutNum = nImagesPlaced = 0;
        vPages = new Vector();
        while (true) {
            cPageParser = ((PxPrintPageParser)vLayouts.elementAt( nLayoutNum));
            cPageParser.RemoveContent();
            // put the album title in the first text frame on the page
            for (int nFrame = 0;nFrame < cPageParser.m_iNumFrames;nFrame++) {
                if (true == cPageParser.m_vFrameInfo[nFrame] instanceof JPxPrintPageParser.PxTextFrameInfo) {
                    cPageParser.AddTextToFrame( nFrame, strTitle);
                    // Setting nFrame to the frame count stops the loop after the first text frame
                    // gets the title.
                    nFrame = cPageParser.m_iNumFrames;
                } // if frame is text
            } // for each frame on the page
            // add as many images as are required for this page's image frames
            for (int nFrame = 0;nFrame < cPageParser.m_iNumFrames;nFrame++) {
                if (cPageParser.m_vFrameInfo[nFrame] instanceof JPxPrintPageParser.PxImageFrameInfo) {
                    JPxPrintPageParser.PxImageFrameInfo
                                        cFrameInfo;

                    cFrameInfo = (JPxPrintPageParser.PxImageFrameInfo)cPageParser.m_vFrameInfo[nFrame];
                    
                    if (nImageNum < vImages.size()) {
                        cPageParser.AddImageToFrame( nFrame, ((ImageInfo)vImages.elementAt( nImageNum)).m_strImageURL);
                        if (-1 != cFrameInfo.m_iRelatedTextFrame)
                            cPageParser.AddTextToFrame( cFrameInfo.m_iRelatedTextFrame, ((ImageInfo)vImages.elementAt( nImageNum)).m_strImageCaption);
                        else {
                            int             nTextField;

                            // no pointer to a text frame, but there may be one right next to it
                            nTextField = cPageParser.FindAdjacentFrame( nFrame);
                            // A result below 1 is treated as no adjacent frame.
                            if (nTextField >= 1)
                                cPageParser.AddTextToFrame( nTextField, ((ImageInfo)vImages.elementAt( nImageNum)).m_strImageCaption);
                        } 
                        nImageNum++;
                        nImagesPlaced++;
                        // With recycling on, the image index wraps to 0, so pages keep filling
                        // from the start of the list.
                        if (true == bImageRecycle) {
                            if (nImageNum >= vImages.size())
                                nImageNum = 0;
                        } // if image reuse is OK
                    } // if we have an image for this slot
                    // Out of images: blank the text frames belonging to this image frame
                    else if (-1 != cFrameInfo.m_iRelatedTextFrame) {
                        cPageParser.AddTextToFrame( cFrameInfo.m_iRelatedTextFrame, "");
                    } 
                    else {
                        int             nTextField;

                        nTextField = cPageParser.FindAdjacentFrame( nFrame);
                        if (nTextField >= 1)
                            cPageParser.AddTextToFrame( nTextField, "");
                    } // if no more images
                } // if this is an image frame
            } // for each frame on the page in question

            // This page is done, move on to the next in the product definition
            vPages.addElement( cPageParser.GetXML());
            nLayoutNum++;

            // check for a loop back to the first page if we're auto filling; autofill stops once
            // every image has been placed, as a recycled index never runs past the list
            if (true == bAutofill) {
                if (nImagesPlaced >= vImages.size())
                    break;
                if (nLayoutNum >= vLayouts.size()) {
                    nLayoutNum = 0;
                    if (1 < vLayouts.size())
                        nLayoutNum = 1;
                } // if past the last layout, skip the title page on the next round
            } // if auto filling
            else {
                if (nLayoutNum >= vLayouts.size())
                    break;
            } // if not auto filling and we've used all the pages in the product, bailout
        } // DO iterate over the layouts in the package

        lEndTime = System.currentTimeMillis();
        if (null != cLogger) {
            cLogger.log( PxUtility.LOG_LEVEL_DEBUG, "CreateAlbumFromXML: Prep time = "
                + Long.toString( lEndTime - lStartTime) + " ms");
        }

        // Create the album record and its pages
        lStartTime = System.currentTimeMillis();
        cAlbum = PxAlbum.newAlbum( m_cDB, nUserID, nProductID, strText, nRenderOptions,
                                   PxAlbum.STATUS_SAVED, nPrintOptions);
        // strText is reused to hold the new album ID, which becomes the reference ID of every
        // saved page.
        strText = cAlbum.getId();
        if (bUpdateCover) {
            // Override the default settings for the cover (if any)
            if (null != strCoverColor)
                cAlbum.m_strCoverColor = strCoverColor;
            if (null != strCoverType)
                cAlbum.m_strCoverType = strCoverType;
            if (-1 != iCoverLamination)
                cAlbum.m_iLamination = iCoverLamination;
            if (-1 != iCoverSlipCase)
                cAlbum.m_iSlipCase = iCoverSlipCase;
            cAlbum.update();
        }


        // Save the rendered output to the DB for later use
        for (nPageNum = 0;nPageNum < vPages.size();nPageNum++) {
            // Pages are stored with layout ID 0 and numbered from 0 in album order.
            PxPrintPage.newPrintPage( m_cDB, 0, (String)vPages.elementAt( nPageNum),
                strText, nPageNum);
        } // for each page in the album

        lEndTime = System.currentTimeMillis();
        if (null != cLogger) {
            cLogger.log( PxUtility.LOG_LEVEL_DEBUG, "CreateAlbumFromXML: DB upldate = "
                + Long.toString( lEndTime - lStartTime) + " ms");
        }
    } // internal block to limit stack use while processing
    return strText;
} // CreateAlbumFromXML()


/**
 * This internal structure is used to represent the specifics of a special
 * date note
 */
protected static class PxDateNote {
    public int          m_iYear, m_iMonth, m_iDate;
    public String       m_strNote;

    protected PxDateNote( int iYear, int iMonth, int iDate, String strNote) {
        m_iYear = iYear;
        m_iMonth = iMonth;
        m_iDate = iDate;
        m_strNote = strNote;
    } // PxDateNote()
} // class PxDateNote


private static int aMonthDays[] = {
    31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

/**
 * This internal method tokenizes the indicated string into an event and adds
 * it to the list passed in for each matching year. If a bad string is specified,
 * then an Exception will be thrown.
 * @param nMinMonth is the minimum legal month (1-based) to allow dates in
 * @param nMinYear is the minimum legal year to allow dates in
 * @param nMaxMonth is the maximum legal month (1-based) to allow dates in
 * @param nMaxYear is the maximum legal year to allow dates in
 * @param strValue is the event date as month/date or month/date/year
 * @param strText is the note text to add for this event
 * @param vDateNotes is the note list to insert into
 * @throws Exception if a bad string syntax is passed in
 */
private void AddEvent( int nMinMonth, int nMinYear, int nMaxMonth, int nMaxYear,
    String strValue, String strText, Vector vDateNotes) throws Exception {
    String[]            astrParts;
    int                 nMonth, nDate, nYear, nMonthDays;

    // split the event into the pieces we expect to find it in
    astrParts = PxUtility.splitString( strValue, "/");
    if ((astrParts.length < 2) || (astrParts.length > 3))
        throw new Exception( "Invalid date specified - " + strValue);
        
    // validate the month and date, allowing February 29
    nMonth = Integer.parseInt( astrParts[0]);
    nDate = Integer.parseInt( astrParts[1]);
    nMonthDays = aMonthDays[nMonth - 1];
    if (nMonth == 2)
        nMonthDays++;
    if ((0 == nMonth) || (0 == nDate) || (nDate > nMonthDays))
        throw new Exception( "Invalid date specified - " + strValue);

    // check if a year was specified
    nYear = 0;
    if (astrParts.length == 3)
        nYear = Integer.parseInt( astrParts[2]);

    for (int i = nMinYear;i <= nMaxYear;i++) {
        int             nFirstMonth, nLastMonth;

        if (i == nMinYear)
            nFirstMonth = nMinMonth;
        else
            nFirstMonth = 1;
        if (i == nMaxYear)
            nLastMonth = nMaxMonth;
        else
            nLastMonth = 12;
        if ((nMonth >= nFirstMonth) && (nMonth <= nLastMonth)
                && ((0 == nYear) || (nYear == i))) {
            nMonthDays = aMonthDays[nMonth - 1];
            if (nMonth == 2) {
                if ((i % 4) == 0)
                    nMonthDays++;
            } // if in February
            if (nDate <= nMonthDays)
                vDateNotes.addElement( new PxDateNote( i, nMonth, nDate, strText));
        } // if this event is for a month in the range
    } // for each year of consideration
} // AddEvent()


/**
 * This function creates a series of calendar pages based on the data provided
 * in the PxCalendar XML document and builds an album from them.
 * @param nUserID is the user who's credited with this album
 * @param strXML is the PxCalendar XML specification
 * @param logObject is an optional logging object (not used here)
 * @return the ID of the resulting album
 */
public String CreateCalendarFromXML( int nUserID, String strXML, Object logObject) throws Exception {
    PxXMLParser         cParser;
    NodeList            cList;
    String              strValue;
    PxAlbum             cAlbum;
    PxUser              cUser;
    PxPrintPage         cPage;
    String              strTitle;
    String              strStartYear, strEndYear;
    String              strStartMonth, strEndMonth;
    String              strStartLabel, strEndLabel;
    int                 nMaxPages, nPkgID, nLayoutID;
    int                 nProductID;
    boolean             bCalendarX2;
    boolean             bReuseImages;
    Vector              vLayouts;
    Vector              vImages;
    Vector              vCaptions;
    Vector              vDateNotes;
    Calendar            cMonthDate;
    Calendar            cMaxDate;
    Calendar            cPageDate;
    int                 nCurrentPage;
    String[]            astrVaultList;
    Vector              vPages;
    
    String      strCalDates[] = {"January", "February", "March", "April", "May", "June",
                                "July", "August", "September", "October", "November", "December"};
    int         nCalValues[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};


    cUser = PxUser.getUserByUserId( m_cDB, nUserID);
    strTitle = Integer.toString( cUser.getId());

    // Set up the orientation flag based on the page orientation of the product
    bCalendarX2 = false;

    cParser = new PxXMLParser();
    cParser.parse( strXML);

    cList = cParser.getNode( null, 0, "PxCalendar");
    if (null == cList)
        throw new Exception( "PxCalendar Error");
    nProductID = Integer.parseInt( cParser.getNodeValue( cList, 0, "ProductID"));

    PxPrintProduct cPP = PxPrintProduct.getPrintProductByPrintProductID(m_cDB,nProductID);
    if(null == cPP)
        throw new Exception("No calendar products was found to match ID = "+nProductID);

    int iProdW = (int)(cPP.m_fPrintWidth*100);
    int iProdH = (int)(cPP.m_fPrintHeight*100);
    if(iProdW>iProdH)
    {
        bCalendarX2 = true;
    }

    // build the list of layouts for this package and store it into the
    // layout Vector
    {
        PreparedStatement   cPS;
        ResultSet           cRS;
        String              strList;
        String[]            astrPackages;
        int                 nGroups;
        // Work with a package definition
        nPkgID = Integer.parseInt( cParser.getNodeValue( cList, 0, "PkgID"));
        cPS = m_cDB.prepareStatement( "select * from PxAlbumPackage where PackageID=?");
        strList = "";
        try {
            cPS.setInt( 1, nPkgID); // fill the Id field
            cRS = cPS.executeQuery();
            try {
                if (cRS.next())
                    strList = cRS.getString( "PackageList");
            } // DB resultset
            finally {
                cRS.close();
            } // DB resultset
        } // DB statement
        finally {
            cPS.close();
        } // DB statement
        // list should be layout IDs alternating with background values. If this
        // parse results in an odd number, then the final background value is ""
        vLayouts = new Vector();
        astrPackages = PxUtility.splitString( strList, ","); 
        for (int i = 0;i < astrPackages.length;i++)
            vLayouts.addElement( astrPackages[i]);
        if ((vLayouts.size() % 2) != 0)
            vLayouts.addElement( "");
        // Each package entry is a layout ID and a background pair, so the page count is half the
        // list length; for example "10,,11,bg.jpg,12" pads to 6 entries and gives 3 pages.
        nMaxPages = nGroups = vLayouts.size() / 2;
    } // Get the layout info from the package record
    int nPageCount = nMaxPages;
 
    int nCalMonth = 0;
    cMonthDate = Calendar.getInstance();
    cMaxDate = Calendar.getInstance();
    cPageDate = Calendar.getInstance();
    // set() below keeps each instance's milliseconds, so clear them for the dates to compare by day
    cMonthDate.set( Calendar.MILLISECOND, 0);
    cMaxDate.set( Calendar.MILLISECOND, 0);
    cPageDate.set( Calendar.MILLISECOND, 0);
    // check the dates specified, defaulting to this month and one year on
    cMonthDate.set(Calendar.DATE, 1);
    // The default range is this month through the same month one year on, so a page is made for
    // each of 13 months when no dates are given.
    cMaxDate.set (cMonthDate.get(Calendar.YEAR)+1, cMonthDate.get(Calendar.MONTH), 1,0,0,0);

    strStartMonth = cParser.getNodeValue( cList, 0, "StartMonth");
    strStartYear = cParser.getNodeValue( cList, 0, "StartYear");
    if ((strStartMonth.compareTo( "") != 0) && (strStartYear.compareTo( "") != 0)) {
        nCalMonth = Integer.parseInt(strStartMonth)-1;
        cMonthDate.set( Integer.parseInt( strStartYear),nCalValues[nCalMonth],1,0,0,0);
    } // if both start date values were specified
    // nCalMonth is still 0 when no start month is given, so the label then reads "January"
    // followed by the empty year text.
    strStartLabel = strCalDates[nCalMonth] + " " + strStartYear;

    strEndMonth = cParser.getNodeValue( cList, 0, "EndMonth");
    strEndYear = cParser.getNodeValue( cList, 0, "EndYear");
    if ((strEndMonth.compareTo( "") != 0) && (strEndYear.compareTo( "") != 0)) {
        nCalMonth = Integer.parseInt(strEndMonth)-1;
        cMaxDate.set( Integer.parseInt( strEndYear),nCalValues[nCalMonth],1,0,0,0);
    } // if all end date values were specified
    else {
        //default to 1 year
        cMaxDate.set (cMonthDate.get(Calendar.YEAR)+1, cMonthDate.get(Calendar.MONTH), 1,0,0,0);
    }
    // When no end month is given, nCalMonth keeps the start month, so the end label reuses the
    // start month name with the empty end year.
    strEndLabel = strCalDates[nCalMonth] + " " + strEndYear;

    // now validate the two dates to make sure they are reasonable
    if (false == cMaxDate.after( cMonthDate))
        throw new Exception( "Calendar dates error");

    // collect the holiday notes that apply to the date range
    vDateNotes = new Vector();
    {
        NodeList            cHolidays;
    
        cHolidays = cParser.getNode( cList, 0, "Holidays");
        if (null != cHolidays) {
            cHolidays = cParser.getNode( cHolidays, 0, "HolidaySet");
            if ((null != cHolidays) && (0 != cHolidays.getLength())) {
                int                 i;
    
                for (i = 0;i < cHolidays.getLength();i++) {
                    PreparedStatement   cPS;
                    ResultSet           cRS;
                    String              strHolidaySet;
    
                    strHolidaySet = cHolidays.item( i).getFirstChild().getNodeValue();

                    // Read the holidays of the requested category
                    cPS = m_cDB.prepareStatement( "select * from PxCalendarHoliday where Category=?");
                    try {
                        cPS.setString( 1, strHolidaySet);
                        cRS = cPS.executeQuery();
                        try {
                            while (cRS.next()) {
                                AddEvent( cMonthDate.get( Calendar.MONTH) + 1, cMonthDate.get( Calendar.YEAR),
                                                    cMaxDate.get( Calendar.MONTH) + 1, cMaxDate.get( Calendar.YEAR),
                                                    cRS.getString( "EventDate"),
                                                    cRS.getString( "EventText"), vDateNotes);
                            } // calendar holidays table query results 
                        } // calendar holidays table query results 
                        finally {
                            cRS.close();
                        } // calendar holidays table query results 
                    } // calendar holidays table statement
                    finally {
                        cPS.close();
                    } // calendar holidays table statement
                } // for each holiday category requested
            } // if any holiday sets were supplied
        } // if Holidays node was specified
    } // code block

    {
        NodeList            cEvents;
    
        // add the user's own events
        cEvents = cParser.getNode( cList, 0, "Events");
        if (null != cEvents) {
            cEvents = cParser.getNode( cList, 0, "Event");
            if ((null != cEvents) && (0 != cEvents.getLength())) {
                int                 i;
                String              strEventDate, strEventText;
    
                for (i = 0;i < cEvents.getLength();i++) {
                    strEventDate = cParser.getNodeValue( cEvents, i, "Month")
                            + "/" + cParser.getNodeValue( cEvents, i, "Date");
                    strValue = cParser.getNodeValue( cEvents, i, "Year");
                    if (null != strValue)
                        strEventDate += ("/" + strValue);
                    strEventText = cParser.getNodeValue( cEvents, i, "Note");
                    AddEvent( cMonthDate.get(Calendar.MONTH) + 1, cMonthDate.get(Calendar.YEAR),
                        cMaxDate.get(Calendar.MONTH)+ 1, cMaxDate.get(Calendar.YEAR),
                        strEventDate, strEventText, vDateNotes);
                } // for each event in the XML doc
            } // if any events were specified
        } // if Events node was specified
    } // code block

    // The default title is the start and end calendar dates
    strTitle = cParser.getNodeValue( cList, 0, "Title");
    if (strTitle.compareTo( "") == 0)
        strTitle = strStartLabel + " - " + strEndLabel;
    bReuseImages = true;
    strValue = cParser.getNodeValue( cList, 0, "ReuseCoverImages");
    if (strValue.compareToIgnoreCase( "NO") == 0)
        bReuseImages = false;

    // Fill an array with the user's image vault list
    astrVaultList = PxUtility.splitString( PxWebServerHandler.BuildImageVaultList( cUser), ",");

    vImages = new Vector();
    vCaptions = new Vector();
    cList = cParser.getNode( cList, 0, "Images");
    if (null != cList) {
        cList = cParser.getNode( cList, 0, "Image");
        if ((null != cList) && (0 != cList.getLength())) {
            int                 nItem;

            for (nItem = 0;nItem < cList.getLength();nItem++) {
                String              strImageCaption;
                NodeList            cLocations;

                strImageCaption = cParser.getNodeValue( cList, nItem, "Caption");
                // see if a vault location was supplied
                cLocations = cParser.getNode( cList, nItem, "ImageVaultIndex");
                // if an ImageVaultIndex item was found, we are dealing with the image vault
                if (null != cLocations) {
                    strValue = cParser.getNodeValue( cLocations, 0, "Index");
                    vImages.addElement( astrVaultList[Integer.parseInt( strValue)]);
                    vCaptions.addElement( new String( strImageCaption));
                }
                else {
                    // no ImageVaultIndex was found so we must be dealing with explicit locators
                    cLocations = cParser.getNode( cList, nItem, "ImageVault");
                    if (null != cLocations) {
                        String              strHiResLocator, strLoResLocator;
                        int                 nHiHeight, nHiWidth, nLowHeight, nLowWidth;

                        strHiResLocator = cParser.getNodeValue( cLocations, 0, "HiResLocator");
                        strLoResLocator = cParser.getNodeValue( cLocations, 0, "LoResLocator");
                        if (null != strLoResLocator && strLoResLocator.length() > 0) {
                            nHiWidth = nHiHeight = nLowWidth = nLowHeight = 0;
                            try {
                                nHiWidth = Integer.parseInt( cParser.getNodeValue( cLocations, 0, "HiResWidth"));
                                nHiHeight = Integer.parseInt( cParser.getNodeValue( cLocations, 0, "HiResHeight"));
                                nLowWidth = Integer.parseInt( cParser.getNodeValue( cLocations, 0, "LoResWidth"));
                                nLowHeight = Integer.parseInt( cParser.getNodeValue( cLocations, 0, "LoResHeight"));
                            } catch (NumberFormatException ne) {
                                
                            }
                            String strImglst = "imglst://" +
                                    PxEscStrUtils.escape( strLoResLocator) 
                                    + "(" + nLowWidth + "-" + nLowHeight + ")"
                                    + "!" 
                                    + PxEscStrUtils.escape( strHiResLocator)
                                    + "(" + nHiWidth + "-" + nHiHeight + ")"; 
                            vImages.addElement( new String( strImglst));
                            vCaptions.addElement( new String( strImageCaption));
                        } else {
                            String strHiRes;
                            if (strHiResLocator.indexOf("imglst://") == 0 
                                    || strHiResLocator.indexOf("local://") == 0) {
                                strHiRes = strHiResLocator;
                            } else {
                                strHiRes = "imglst://" +
                                    PxEscStrUtils.escape( strHiResLocator);
                            }
                            vImages.addElement( new String( strHiRes));
                            vCaptions.addElement( new String( strImageCaption));
                        }
                    }
                }
            } // for each Image node in list
        } // if any Image nodes were found
    } // if an Images list was specified in the doc

    int             nImageNum;

    nImageNum = 0;
    nCurrentPage = 0;
    vPages = new Vector();
    cPageDate.set( cMonthDate.get( Calendar.YEAR), cMonthDate.get( Calendar.MONTH),
        cMonthDate.get( Calendar.DATE), 0, 0, 0);
    // Render the title page from the first layout of the package
    int             nFrame;
    String          strLayoutXML;
    PxPrintPageParser
                    cLocalParser;
    
    nLayoutID = Integer.parseInt( (String)vLayouts.elementAt( 0));
    strLayoutXML = PxPrintLayout.getPrintLayoutXMLByLayoutID( m_cDB, nLayoutID,
        m_cImageSupport.getPathMapper());
    if (null == strLayoutXML)
        throw new Exception( "Unable to read contents of layout file " + nLayoutID);
    cLocalParser = new PxPrintPageParser( m_cImageSupport);
    cLocalParser.Initialize( strLayoutXML);

    // The title goes in the first text frame
    for (nFrame = 0;nFrame < cLocalParser.m_iNumFrames;nFrame++) {
        if (cLocalParser.m_vFrameInfo[nFrame].m_iFrameType == 2) {
            cLocalParser.AddTextToFrame( nFrame, strTitle);
            nFrame = cLocalParser.m_iNumFrames;
        }
    }
    // add images to the image frames, advancing only if cover images aren't reused
    for (nFrame = 0;nFrame < cLocalParser.m_iNumFrames;nFrame++) {
        if ((cLocalParser.m_vFrameInfo[nFrame].m_iFrameType == 1) && (vImages.size() > 0)) {
            cLocalParser.AddImageToFrame( nFrame, (String)vImages.elementAt( nImageNum));
            if (!bReuseImages) {
                nImageNum++;
                if (nImageNum == vImages.size())
                    nImageNum = 0;
            }
        } // if this is an image frame and we have an image to use.
    } // for each frame on the page in question
    
    cPage = PxPrintPage.newPrintPage( m_cDB, nLayoutID, cLocalParser.GetXML());
    vPages.addElement( cPage.getId());
    nPageCount--;
    nCurrentPage++;
    // first page done, now one page (or two for a CalendarX2) per month
    while (!cPageDate.after( cMaxDate)) {
        int                 nText, nImageSpot;
        int                 nImageFields[];
        String              strListLine;

        // Layout pairs sit at even indexes, so page n reads its layout ID at n*2 and its
        // background at n*2+1.
        nLayoutID = Integer.parseInt( (String)vLayouts.elementAt( nCurrentPage * 2));
        strLayoutXML = PxPrintLayout.getPrintLayoutXMLByLayoutID( m_cDB, nLayoutID,
            m_cImageSupport.getPathMapper());
        if (null == strLayoutXML)
            throw new Exception( "Unable to read contents of layout file " + nLayoutID);
        cLocalParser = new PxPrintPageParser( m_cImageSupport);
        cLocalParser.Initialize( strLayoutXML);
        if (((String)vLayouts.elementAt( (nCurrentPage * 2) + 1)).compareTo( "") != 0)
            cLocalParser.ChangeBackground( (String)vLayouts.elementAt( (nCurrentPage * 2) + 1));

        nImageFields = new int[16];
        nImageSpot = nText = 0;
        // For a landscape product each month takes two pages: a picture page with its captions,
        // then the month grid on the next layout.
        if (bCalendarX2) {
            // The picture half is its own page: its text frames take the image captions
            for (nFrame = 0;nFrame < cLocalParser.m_iNumFrames;nFrame++) {
                // Only the first 16 text frames are kept as caption slots, matching the size of
                // nImageFields.
                if ((cLocalParser.m_vFrameInfo[nFrame].m_iFrameType == 2) && (nImageSpot <= 15))
                    nImageFields[nImageSpot++] = nFrame;
            }
            for (nFrame = 0;nFrame < cLocalParser.m_iNumFrames;nFrame++) {
                if ((cLocalParser.m_vFrameInfo[nFrame].m_iFrameType == 1) && (vImages.size() > 0)) {
                    cLocalParser.AddImageToFrame( nFrame, (String)vImages.elementAt( nImageNum));
                    strListLine = (String)vCaptions.elementAt( nImageNum);
                    if ((nText < nImageSpot) && (null != strListLine))
                        cLocalParser.AddTextToFrame( nImageFields[nText++], strListLine);
                    nImageNum++;
                    if (nImageNum == vImages.size())
                        nImageNum = 0;
                } // if this is an image frame and we have an image to use.
            } // for each frame on the page in question

            vPages.addElement( PxPrintPage.newPrintPage( m_cDB, nLayoutID, cLocalParser.GetXML()).getId());
            nPageCount--;
            nCurrentPage++;
            // the month grid uses the next layout
            nLayoutID = Integer.parseInt( (String)vLayouts.elementAt( nCurrentPage * 2));
            strLayoutXML = PxPrintLayout.getPrintLayoutXMLByLayoutID( m_cDB, nLayoutID,
                m_cImageSupport.getPathMapper());
            if (null == strLayoutXML)
                throw new Exception( "Unable to read contents of layout file " + nLayoutID);
            cLocalParser.Initialize( strLayoutXML);
            if (((String)vLayouts.elementAt( (nCurrentPage * 2) + 1)).compareTo( "") != 0)
                cLocalParser.ChangeBackground( (String)vLayouts.elementAt( (nCurrentPage * 2) + 1));
            nImageSpot = 0;
            nText = 0;
        }
        int                 nDateFields[], nNoteFields[], nMonthFields[];
        int                 nEvents, nDates, nMonths;
        
        nDateFields = new int[37];
        nNoteFields = new int[37];
        nMonthFields = new int[2];
        nEvents = nDates = nMonths = 0;
        // Text frames in order: 2 month/year, 37 day numbers, 37 notes, then image captions
        for (nFrame = 0;nFrame < cLocalParser.m_iNumFrames;nFrame++) {
            if (cLocalParser.m_vFrameInfo[nFrame].m_iFrameType == 2) {
                if (nMonths <= 1)
                    nMonthFields[nMonths++] = nFrame;
                else {
                    if (nDates <= 36)
                        nDateFields[nDates++] = nFrame;
                    else {
                        if (nEvents <= 36)
                            nNoteFields[nEvents++] = nFrame;
                        else {
                            if ((nImageSpot <= 15) && (bCalendarX2 == false))
                                nImageFields[nImageSpot++] = nFrame;
                        }
                    }
                }
            }
        }

        // A month grid needs 37 slots: up to 6 weeks of 7 days, where a month starting late in the
        // week can reach the 37th slot.
        if ((nMonths != 2) || (nDates != 37) || (nEvents != 37)) {
            throw new Exception( "Invalid calendar definition " + nLayoutID + ", months="
                    + nMonths + ", dates=" + nDates + ", notes=" + nEvents
                    + " for month " + cPageDate.get( Calendar.MONTH) + ", bCalendarX2=" + bCalendarX2);
        }
        if (!bCalendarX2) {
            // Bind pictures to the image frames and their captions to the caption frames
            for (nFrame = 0;nFrame < cLocalParser.m_iNumFrames;nFrame++) {
                if ((cLocalParser.m_vFrameInfo[nFrame].m_iFrameType == 1) && (vImages.size() > 0)) {
                    cLocalParser.AddImageToFrame( nFrame, (String)vImages.elementAt( nImageNum));
                    strListLine = (String)vCaptions.elementAt( nImageNum);
                    if ((nText < nImageSpot) && (null != strListLine))
                        cLocalParser.AddTextToFrame( nImageFields[nText++], strListLine);
                    nImageNum++;
                    if (nImageNum == vImages.size())
                        nImageNum = 0;
                } // if this is an image frame and we have an image to use.
            } // for each frame on the page in question
    	} // if this isn't an CalendarX2 layout 
                
        // nMonthFields[0] is the month and [1] is the year
        if (cLocalParser.m_vFrameInfo[nMonthFields[1]].m_iFrameType == 2)
        {
            JPxPrintPageParser.PxFrameInfo cMonthFrame;
            String              strMonth, strYear;

            strMonth = strCalDates[cPageDate.get(Calendar.MONTH)];
            strYear = Integer.toString( cPageDate.get( Calendar.YEAR));
            cMonthFrame = cLocalParser.m_vFrameInfo[nMonthFields[1]];
            if (cMonthFrame.m_iBottom - cMonthFrame.m_iTop < 10) {
                cLocalParser.AddTextToFrame( nMonthFields[0], strMonth + " " + strYear);
                cLocalParser.AddTextToFrame( nMonthFields[1], "");
            } // if not enough space
            else {
                cLocalParser.AddTextToFrame( nMonthFields[0], strMonth);
                cLocalParser.AddTextToFrame( nMonthFields[1], strYear);
            }
        }

        Calendar        cEvent;
        // post the notes for this month into their day slots
        cEvent = Calendar.getInstance();
        cEvent.setFirstDayOfWeek( Calendar.SUNDAY);
        // The index only advances when a note is skipped, because removing a used note shifts the
        // next one into position i.
        for (int i = 0;i < vDateNotes.size();/* += (not here) */) {
            PxDateNote      cNote;
            int             nSlot;

            cNote = (PxDateNote)vDateNotes.elementAt( i); 
            if ((cNote.m_iMonth != (cPageDate.get( Calendar.MONTH) + 1))
                    || (cNote.m_iYear != cPageDate.get( Calendar.YEAR)))
                i++;
            else {
                cEvent.set( cNote.m_iYear, cNote.m_iMonth - 1, cNote.m_iDate, 0, 0, 0);
                // Slot index is week-of-month times 7 plus day-of-week, with Sunday as column 0;
                // for example the 1st of a month on a Wednesday lands in slot 3.
                nSlot = ((cEvent.get( Calendar.WEEK_OF_MONTH) - 1) * 7)
                    + (cEvent.get( Calendar.DAY_OF_WEEK) - 1);
                strListLine = ((JPxPrintPageParser.PxTextFrameInfo)cLocalParser.m_vFrameInfo[nNoteFields[nSlot]]).m_strText;
                // A second note for the same day is appended after a "$nl$nl" separator instead of
                // replacing the first.
                if (strListLine.length() != 0)
                    strListLine += "$nl$nl";
                strListLine += cNote.m_strNote;
                cLocalParser.AddTextToFrame( nNoteFields[nSlot], strListLine);
                vDateNotes.remove( i);
            } // if this event is for this month
        } // for each remaining note

        // walk through this month and add the day numbers to the proper location
        cEvent.set( cPageDate.get( Calendar.YEAR), cPageDate.get( Calendar.MONTH), 1, 0, 0, 0);
        // Day numbers are written until the date rolls into the following month, so every day of
        // the month gets its slot.
        while (cPageDate.get(Calendar.MONTH) == cEvent.get(Calendar.MONTH)) {
            String          strDateLine;
            int             nSlot;

            nSlot = ((cEvent.get( Calendar.WEEK_OF_MONTH) - 1) * 7)
                + (cEvent.get( Calendar.DAY_OF_WEEK) - 1);
            strDateLine = Integer.toString( cEvent.get( Calendar.DAY_OF_MONTH));
            cLocalParser.AddTextToFrame( nDateFields[nSlot], strDateLine);

            cEvent.add( Calendar.DAY_OF_MONTH, 1);
        } // for each day in the month at hand

        // Add previous and next month thumbnails into empty day slots when available
        int                 nPrevMonth, nPrevYear;
        int                 nNextYear, nNextMonth;
        String              strPrevPage;
        String              strNextPage;
        
        // January wraps to December of the previous year and December wraps to January of the
        // next, for the thumbnail file names.
        nPrevMonth = cPageDate.get( Calendar.MONTH) - 1;
        nPrevYear = cPageDate.get( Calendar.YEAR);
        if (nPrevMonth == -1) {
            nPrevMonth = 11;
            nPrevYear--;
        }
        nNextMonth = cPageDate.get( Calendar.MONTH) + 1;
        nNextYear = cPageDate.get( Calendar.YEAR);
        if (nNextMonth == 12) {
            nNextMonth = 0;
            nNextYear++;
        }
        String          strMonthName[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        
        // build the file names for both the previous and next month thumbnails
        strPrevPage = new StringBuffer().append( "ThumbCAL").append( Integer.toString( nLayoutID))
                .append( strMonthName[nPrevMonth]).append( Integer.toString( nPrevYear)).append( ".jpg").toString();
        strNextPage = new StringBuffer().append( "ThumbCAL").append( Integer.toString( nLayoutID))
                .append( strMonthName[nNextMonth]).append( Integer.toString( nNextYear)).append( ".jpg").toString();

        String      strRealPrevPath = m_cImageSupport.getPathMapper().mapPath( "calendar", strPrevPage);
        String      strRealNextPath = m_cImageSupport.getPathMapper().mapPath( "calendar", strNextPage);
        File        cPrevThumb = new File( strRealPrevPath);
        File        cNextThumb = new File( strRealNextPath);
        // The layout-specific thumbnail names are tried first; if either is missing, both fall
        // back to the names without a layout ID.
        if ((false == cPrevThumb.exists()) || (false == cNextThumb.exists())) {
        
            // retry with the naming that has no layout ID
            strPrevPage = "ThumbCAL" + strMonthName[nPrevMonth]
                         + Integer.toString( nPrevYear) + ".jpg";
            strNextPage = "ThumbCAL" + strMonthName[nNextMonth]
                          + Integer.toString( nNextYear) + ".jpg";
            strRealPrevPath = m_cImageSupport.getPathMapper().mapPath( "calendar", strPrevPage);
            strRealNextPath = m_cImageSupport.getPathMapper().mapPath( "calendar", strNextPage);
            cPrevThumb = new File( strRealPrevPath);
            cNextThumb = new File( strRealNextPath);
        }

        if ((false == cPrevThumb.exists()) || (false == cNextThumb.exists())) {
            // leave the thumbnails out - they aren't available
        } // if at least one thumbnail doesn't exist
        else {
            int                 nW, nH, nX, nY, nDX, nDY;
            PxImageSupport.SessionInfo
                                cSessionInfo;
            PxImageSupport.ImageInfo
                                cImageInfo;

            // Get the thumbnail's native size and fit it into a day slot
            cSessionInfo = new PxImageSupport.SessionInfo();
            cSessionInfo.m_strSessionId = null;
            cSessionInfo.m_abyJournal = null;
            cSessionInfo.m_strImageId = null;
            cSessionInfo.m_strImageURL = strRealPrevPath;
            cImageInfo = m_cImageSupport.GetSessionImageInfo( cSessionInfo, "", this);
            nW = cImageInfo.m_imageWidth;
            nH = cImageInfo.m_imageHeight;
            nDX = cLocalParser.m_vFrameInfo[nNoteFields[0]].m_iRight - cLocalParser.m_vFrameInfo[nNoteFields[0]].m_iLeft;
            // The slot height runs from the top of the first day frame to the bottom of the first
            // note frame, so a thumbnail may cover both.
            nDY = cLocalParser.m_vFrameInfo[nNoteFields[0]].m_iBottom - cLocalParser.m_vFrameInfo[nDateFields[0]].m_iTop;

            if ((nW > nDX) || (nH > nDY)) {
                double          dX, dY;
    
                // scale the image down to fit and update the dims
                dX = (double)nDX / (double)nW;
                dY = (double)nDY / (double)nH;
                // take the smaller of the two scalings
                if (dY < dX)
                    dX = dY;
                nW = (int)(nW * dX);
                nH = (int)(nH * dX);
            } // if the image is larger than the slot
            // Width is forced up to the slot width, so the centring offset nX ends up 0.
            if (nW < nDX)
                nW = nDX;
            nX = (nDX - nW) / 2;
            nY = 0;
            if (nDY < nH)
                nY = nDY - nH;

            boolean         bInserted = false;
            // try the first week's slots 1 and 0
            for (int i = 1;!bInserted && (i >= 1);i--) {
                JPxPrintPageParser.PxTextFrameInfo  cDateFrame, cTextFrame;
                JPxPrintPageParser.PxFrameInfo      cFrame;
    
                cDateFrame = (JPxPrintPageParser.PxTextFrameInfo)cLocalParser.m_vFrameInfo[nDateFields[i]];

                if (cDateFrame.m_strText.length() == 0) {
                    String      strPrintItem;
                    
                    // Put the next month thumbnail into this slot as a static frame
                    cFrame = (JPxPrintPageParser.PxTextFrameInfo)cLocalParser.m_vFrameInfo[nNoteFields[i]];
                    cFrame.m_iStatic = 1;
                    strPrintItem =
                        "<PrintItem Left=\"" + Integer.toString( cFrame.m_iLeft + nX) + "\""
                      + " Top=\"" + Integer.toString( cDateFrame.m_iTop + nY) + "\""
                      + " Right=\"" + Integer.toString( cFrame.m_iLeft + nX + nW) + "\""
                      + " Bottom=\"" + Integer.toString( cDateFrame.m_iTop + nY + nH) + "\""
                      + " Type=\"Image\" Style=\"Rectangle\" Feather=\"0\" EdgesRef=\"\""
                      + " Session=\"0\" ImageRef=\"calendar/" + strNextPage + "\""
                      + " Static=\"1\" ShowFrame=\"2\" IgnoreMargins=\"0\" >"
                      + "    <Image Rotate=\"0\" Fill=\"0\" Scale=\"100\" dx=\"0\" dy=\"0\" />"
                      + "</PrintItem>";
                    cLocalParser.AddPrintItem( cLocalParser.m_iNumFrames, strPrintItem);
                    // Put the previous month thumbnail into the slot before it
                    cTextFrame = (JPxPrintPageParser.PxTextFrameInfo)cLocalParser.m_vFrameInfo[nDateFields[i - 1]];
                    cFrame = (JPxPrintPageParser.PxTextFrameInfo)cLocalParser.m_vFrameInfo[nNoteFields[i - 1]];
                    cFrame.m_iStatic = 1;
                    strPrintItem =
                        "<PrintItem Left=\"" + Integer.toString( cFrame.m_iLeft + nX) + "\""
                      + " Top=\"" + Integer.toString( cTextFrame.m_iTop + nY) + "\""
                      + " Right=\"" + Integer.toString( cFrame.m_iLeft + nX + nW) + "\""
                      + " Bottom=\"" + Integer.toString( cTextFrame.m_iTop + nY + nH) + "\""
                      + " Type=\"Image\" Style=\"Rectangle\" Feather=\"0\" EdgesRef=\"\""
                      + " Session=\"0\" ImageRef=\"calendar/" + strPrevPage + "\""
                      + " Static=\"1\" ShowFrame=\"2\" IgnoreMargins=\"0\" >"
                      + "    <Image Rotate=\"0\" Fill=\"0\" Scale=\"100\" dx=\"0\" dy=\"0\" />"
                      + "</PrintItem>";
                    cLocalParser.AddPrintItem( cLocalParser.m_iNumFrames, strPrintItem);
                    bInserted = true;
                } // if empty date slot
            } // for the first week's slots
            if (!bInserted) {
                // try the last week's slots 33 and 34
                for (int i = 33;!bInserted && (i <= 33);i++) {
                    JPxPrintPageParser.PxTextFrameInfo  cDateFrame, cTextFrame;
                    JPxPrintPageParser.PxFrameInfo      cFrame;
        
                    cDateFrame = (JPxPrintPageParser.PxTextFrameInfo)cLocalParser.m_vFrameInfo[nDateFields[i]];
                    if (cDateFrame.m_strText.length() == 0) {
                        String      strPrintItem;
                        
                        // Put the previous month thumbnail into this slot as a static frame
                        cFrame = (JPxPrintPageParser.PxTextFrameInfo)cLocalParser.m_vFrameInfo[nNoteFields[i]];
                        cFrame.m_iStatic = 1;
                        strPrintItem =
                            "<PrintItem Left=\"" + Integer.toString( cFrame.m_iLeft + nX) + "\""
                          + " Top=\"" + Integer.toString( cDateFrame.m_iTop + nY) + "\""
                          + " Right=\"" + Integer.toString( cFrame.m_iLeft + nX + nW) + "\""
                          + " Bottom=\"" + Integer.toString( cDateFrame.m_iTop + nY + nH) + "\""
                          + " Type=\"Image\" Style=\"Rectangle\" Feather=\"0\" EdgesRef=\"\""
                          + " Session=\"0\" ImageRef=\"calendar/" + strPrevPage + "\""
                          + " Static=\"1\" ShowFrame=\"2\" IgnoreMargins=\"0\" >"
                          + "    <Image Rotate=\"0\" Fill=\"0\" Scale=\"100\" dx=\"0\" dy=\"0\" />"
                          + "</PrintItem>";
                        cLocalParser.AddPrintItem( cLocalParser.m_iNumFrames, strPrintItem);
                        // Put the next month thumbnail into the slot after it
                        cTextFrame = (JPxPrintPageParser.PxTextFrameInfo)cLocalParser.m_vFrameInfo[nDateFields[i + 1]];
                        cFrame = (JPxPrintPageParser.PxTextFrameInfo)cLocalParser.m_vFrameInfo[nNoteFields[i + 1]];
                        cFrame.m_iStatic = 1;
                        strPrintItem =
                            "<PrintItem Left=\"" + Integer.toString( cFrame.m_iLeft + nX) + "\""
                          + " Top=\"" + Integer.toString( cTextFrame.m_iTop + nY) + "\""
                          + " Right=\"" + Integer.toString( cFrame.m_iLeft + nX + nW) + "\""
                          + " Bottom=\"" + Integer.toString( cTextFrame.m_iTop + nY + nH) + "\""
                          + " Type=\"Image\" Style=\"Rectangle\" Feather=\"0\" EdgesRef=\"\""
                          + " Session=\"0\" ImageRef=\"calendar/" + strNextPage + "\""
                          + " Static=\"1\" ShowFrame=\"2\" IgnoreMargins=\"0\" >"
                          + "    <Image Rotate=\"0\" Fill=\"0\" Scale=\"100\" dx=\"0\" dy=\"0\" />"
                          + "</PrintItem>";
                        cLocalParser.AddPrintItem( cLocalParser.m_iNumFrames, strPrintItem);
                        bInserted = true;
                    } // if empty date slot
                } // for the last week's slots
            } // if insert failed at the beginning of the month, then try at the end
        } // if both thumbnails are available
 
        // When the last days (slots 36 and 35) are unused, stretch the note
        // frame a week above them down over them and drop the unused frames
        boolean             bMerge4, bMerge3;
        JPxPrintPageParser.PxFrameInfo  cFrame;

        bMerge3 = bMerge4 = false;
        // Day frames that stayed empty at the end of the grid are merged into the note frame one
        // week above (slot index minus 7).
        if (((JPxPrintPageParser.PxTextFrameInfo)cLocalParser.m_vFrameInfo[nDateFields[36]]).m_strText.length() == 0) {
            cFrame = cLocalParser.m_vFrameInfo[nNoteFields[29]];
            cFrame.m_iBottom = cLocalParser.m_vFrameInfo[nNoteFields[36]].m_iBottom;
            cLocalParser.MoveFrame( nNoteFields[29], cFrame.m_iLeft, cFrame.m_iTop, cFrame.m_iRight, cFrame.m_iBottom);
            bMerge4 = true;
        } // if the last slot is unused
        if (((JPxPrintPageParser.PxTextFrameInfo)cLocalParser.m_vFrameInfo[nDateFields[35]]).m_strText.length() == 0) {
            cFrame = cLocalParser.m_vFrameInfo[nNoteFields[28]];
            cFrame.m_iBottom = cLocalParser.m_vFrameInfo[nNoteFields[35]].m_iBottom;
            cLocalParser.MoveFrame( nNoteFields[28], cFrame.m_iLeft, cFrame.m_iTop, cFrame.m_iRight, cFrame.m_iBottom);
            bMerge3 = true;
        } // if the next to last slot is unused
        // Note frames are deleted before day frames, and higher slots before lower ones.
        if (bMerge4)
            cLocalParser.DeleteFrame( nNoteFields[36]);
        if (bMerge3)
            cLocalParser.DeleteFrame( nNoteFields[35]);
        if (bMerge4)
            cLocalParser.DeleteFrame( nDateFields[36]);
        if (bMerge3)
            cLocalParser.DeleteFrame( nDateFields[35]);

        // Save the rendered output for fulfillment to use later
        cPage = PxPrintPage.newPrintPage( m_cDB, nLayoutID, cLocalParser.GetXML());
        vPages.addElement( cPage.getId());
        nPageCount--;
        nCurrentPage++;
        // After the last package layout, pages restart at layout 1, so the title layout is never
        // reused for a month.
        if (nPageCount == 0) {
            // wrap around to the first month layout, skipping the title page
            nPageCount = nMaxPages - 1;
            nCurrentPage = 1;
        }
        cPageDate.add( Calendar.MONTH, 1);
    } // for each month in the range

    // Pages are created first and tied to the album afterwards, with 1-based page numbers in
    // m_iRefNum.
    cAlbum = PxAlbum.newAlbum( m_cDB, cUser.getId(), nProductID, strTitle, 0);
    if (null == cAlbum)
        throw new Exception( "Unable to create album record.");
    strValue = cAlbum.getId();
    
    // Attach the pages to the album
    for (int i = 0;i < vPages.size();i++) {
        String      strPageID;

        strPageID = (String)vPages.elementAt( i);
        cPage = PxPrintPage.getPrintPageByPrintPageID( m_cDB, strPageID);
        cPage.m_strRefID = strValue;
        cPage.m_iRefNum = i + 1;
        cPage.update();
    } // for each page in the album
    cAlbum.m_iStatus = PxAlbum.STATUS_SAVED;
    cAlbum.m_dateAccessed = new Timestamp( System.currentTimeMillis());
    cAlbum.update();
    return cAlbum.getId();
} // CreateCalendarFromXML()


/**
 * This function creates a greeting card album based on the PxCard XML data
 * provided with the call. A card cover and a greeting page are generated from
 * the layouts of the selected package and attached to a new album.
 * @param nUserID is the user who's credited with this card
 * @param strXML is the XML for this card
 * @param logObject is an optional logging object (not used here)
 * @return the ID of the resulting album
 * @throws Exception if anything bad or weird happens
 */
public String CreateCardFromXML( int nUserID, String strXML, Object logObject) throws Exception {
    PxXMLParser         cParser;
    NodeList            cList;
    String              strValue;
    PxAlbum             cAlbum;
    PxUser              cUser;
    String              strTitle;
    int                 nPackageID;
    int                 nCardCoverLayout, nGreetingLayout;
    String              strCoverPackage;
    String              strImage;
    String              strGreeting;
    int                 nProductID;

    cUser = PxUser.getUserByUserId( m_cDB, nUserID);
    strTitle = Integer.toString( cUser.getId());

    cParser = new PxXMLParser();
    cParser.parse( strXML);

    cList = cParser.getNode( null, 0, "PxCard");
    if (null == cList)
        throw new Exception( "PxCard Error");
    strValue = cParser.getNodeValue( cList, 0, "ProductID");
    strImage = cParser.getNodeValue( cList, 0, "Image");
    NodeList nodeList = cParser.getNode(cList, 0, "Background");
    String strBackground = null;
    if (null != nodeList) {
    	strBackground = cParser.getNodeValue(cList, 0, "Background");
    }
    strGreeting = cParser.getNodeValue( cList, 0, "Greeting");
    strCoverPackage = cParser.getNodeValue( cList, 0, "PkgID");
    strTitle = cParser.getNodeValue( cList, 0, "Title");

    // Get the product ID value
    nProductID = Integer.parseInt( strValue);

    nPackageID = Integer.parseInt( strCoverPackage);

    // The package lists the cover layout, a value, and the greeting layout
    PreparedStatement   cPS;
    ResultSet           cRS;
    String              strList;
    String[]            astrPackages;
    cPS = m_cDB.prepareStatement( "select * from PxAlbumPackage where PackageID=?");
    strList = "";
    try {
        cPS.setInt( 1, nPackageID); // fill the Id field
        cRS = cPS.executeQuery();
        try {
            if (cRS.next())
                strList = cRS.getString( "PackageList");
        } // DB resultset
        finally {
            cRS.close();
        } // DB resultset
    } // DB statement
    finally {
        cPS.close();
    } // DB statement
    if (0 == strList.length())
        throw new Exception( "No valid PxAlbumPackage found for ID=" + strCoverPackage);
    astrPackages = PxUtility.splitString( strList, ","); 
    nCardCoverLayout = Integer.parseInt( astrPackages[0]);
    strValue = astrPackages[1];
    nGreetingLayout = Integer.parseInt( astrPackages[2]);

    PxPrintPageParser   cPageParser;
    String              strCoverXML, strCardXML;
    String              strLayoutXML;

    strLayoutXML = PxPrintLayout.getPrintLayoutXMLByLayoutID( m_cDB, nCardCoverLayout,
        m_cImageSupport.getPathMapper());
    if (null == strLayoutXML)
        throw new Exception( "Unable to read contents of layout file for ID=" + Integer.toString( nCardCoverLayout));
    cPageParser = new PxPrintPageParser( m_cImageSupport);
    cPageParser.Initialize( strLayoutXML);
    for (int i = 0;i < cPageParser.m_iNumFrames;i++) {
        JPxPrintPageParser.PxFrameInfo  cFrame;

        cFrame = cPageParser.m_vFrameInfo[i];
        // Only the first image frame that isn't static gets the card image.
        if ((cFrame.m_iFrameType == 1) && (cFrame.m_iStatic == 0)) {
            cPageParser.AddImageToFrame( i, strImage);
            i = cPageParser.m_iNumFrames;
        } // if this is an image frame and it isn't static
    } // for each frame in the layout
    if (null != strBackground) {
    	cPageParser.ChangeBackground(strBackground);
    }
    strCoverXML = cPageParser.GetXML();

    strLayoutXML = PxPrintLayout.getPrintLayoutXMLByLayoutID( m_cDB, nGreetingLayout,
        m_cImageSupport.getPathMapper());
    if (null == strLayoutXML)
        throw new Exception( "Unable to read contents of layout file for ID=" + Integer.toString( nGreetingLayout));
    cPageParser.Initialize( strLayoutXML);
    // The greeting always goes into frame 0 of the greeting layout.
    cPageParser.AddTextToFrame( 0, strGreeting);
    strCardXML = cPageParser.GetXML();
    // build the two pages and assign them to a new album
    PxPrintPage             cCoverPage;
    PxPrintPage             cCardPage;

    cCoverPage = PxPrintPage.newPrintPage( m_cDB, nCardCoverLayout, strCoverXML);
    cCardPage = PxPrintPage.newPrintPage( m_cDB, nGreetingLayout, strCardXML);

    if (null == PxPrintProduct.getPrintProductByPrintProductID( m_cDB, nProductID))
        throw new Exception( "No card product was found to match ID = " + nProductID);
    cAlbum = PxAlbum.newAlbum( m_cDB, cUser.getId(), nProductID, strTitle, 0);
    if (cAlbum == null)
        throw new Exception( "Unable to create album record.");
    strValue = cAlbum.getId();
    cCoverPage.m_strRefID = strValue;
    cCoverPage.m_iRefNum = 1;
    cCoverPage.update();
    cCardPage.m_strRefID = strValue;
    cCardPage.m_iRefNum = 2;
    cCardPage.update();
    
    cAlbum.m_dateAccessed = new Timestamp( System.currentTimeMillis());
    cAlbum.m_iPrintOptions = PxAlbum.PRINT_TWO_SIDED;
    cAlbum.m_iStatus = PxAlbum.STATUS_SAVED;
    cAlbum.update();
    return cAlbum.getId();
} // CreateCardFromXML()


protected String getElementContents( Element cParent, String strName) throws Exception {
    NodeList        nlData;
    Node            cNode;

    nlData = cParent.getElementsByTagName( strName);
    // Returns "" when the tag is missing or repeated, or has no child node.
    if (nlData.getLength() != 1)
        return "";
    cNode = nlData.item( 0).getChildNodes().item( 0);
    if (null == cNode)
        return "";
    return cNode.getNodeValue();
} // getElementContents()


/**
 * This method creates the appropriate fulfillment type for the indicated album
 * based on the fulfiller value supplied in the product spec record.
 * @param cProduct is the product spec record to use for determining which
 * fulfiller to instantiate.
 * @return the fulfillment instance or null if it isn't a JPxFulfiller2
 * @throws Exception if a problem occurs during construction
 */
protected JPxFulfiller2 getFulfiller( PxPrintProduct cProduct)
    throws Exception {
    String          strFulfillerName, strFulfillerClass, strProdId;
    JPxFulfiller2   inFulfiller;
    JPxFulfiller    cFulfiller;

    strFulfillerName = cProduct.m_strPrintFulfiller;
    strProdId = "telvefen.site.fulfiller." + strFulfillerName;
    strFulfillerClass = m_cSiteProps.getProperty( strProdId);
    if (null == strFulfillerClass)
        throw new Exception( "Don't know how to create fulfiller " + strFulfillerName);
    cFulfiller = (JPxFulfiller)Class.forName( strFulfillerClass).newInstance();
    cFulfiller.init( m_cDB, new PxDirectMapper( m_cImageSupport.getPathMapper()), null,
                     strProdId, m_cSiteProps);
    inFulfiller = null;
    // A fulfiller that only implements JPxFulfiller is created and initialised but null is
    // returned.
    if (cFulfiller instanceof JPxFulfiller2)
        inFulfiller = (JPxFulfiller2)cFulfiller;
    return inFulfiller;
} // getFulfiller()


/**
 * This method does the work of GetAlbumStatus() and DoAlbumFulfillment()
 * @param strAlbumID is the ID of the album to return status about
 * @param strImageServerURL is the base URL of the server
 * @param bRefreshFulfillerInfo says whether or not this method should ask the fulfiller
 * for the latest status info before returning.
 * @param strPricingXML is an optional PxPricingInfo document
 * @param logObject is a Logger object to use if available
 */
protected PxAlbumStatus getAlbumStatus( String strAlbumID, String strImageServerURL,
    boolean bRefreshFulfillerInfo, String strPricingXML, Object logObject) throws Exception {
    PxAlbum           cAlbum;
    Vector          vPages;
    PxPrintProduct    cProduct;
    JPxFulfiller2    inFulfiller;
    PxUser            cUser;
    Properties      cAlbumProps;
    String          strValue;
    PxAlbumStatus     cStatus;
    Enumeration     eProps;
    String          strPageID;
    PxUtility.Logger cLogger;
     // Defaults
    String          strShipState = "CA";
    String          strShipZip = "94566";
    String          strShipCountry = "USA";
    int              nShipQuantity = 1;

    cAlbum = PxAlbum.getAlbumByAlbumID( m_cDB, strAlbumID);
    if (null == cAlbum)
        throw new Exception( "Unable to access album record: " + strAlbumID);
    cLogger = (logObject instanceof PxUtility.Logger) ? ((PxUtility.Logger)logObject) : null;

    // Get the quantity and shipping parameters if they were supplied in the strPricingXML.
    if (null != strPricingXML) {
        StringReader        cReader;
        InputSource         cSource;
        DOMParser           cParser;
        Element             cPricing;
        
        cReader = new StringReader( strPricingXML);
        cSource = new InputSource( cReader);
        cParser = new DOMParser();
        // Keep the pricing XML from pulling in external entities or DTDs
        cParser.setFeature( "http://xml.org/sax/features/external-general-entities", false);
        cParser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
        cParser.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        cParser.parse( cSource);
        cPricing = cParser.getDocument().getDocumentElement();
        if (false == cPricing.getTagName().equals( "PxPricingInfo"))
            throw new Exception( "Album status XML document element is not <PxPricingInfo>");
        strValue = getElementContents( cPricing, "Quantity");
        if (strValue.length() != 0)
            nShipQuantity = Integer.parseInt( strValue);
        strValue = getElementContents( cPricing, "State");
        if (strValue.length() != 0)
            strShipState = strValue;
        strValue = getElementContents( cPricing, "Zip");
        if (strValue.length() != 0)
            strShipZip = strValue;
        strValue = getElementContents( cPricing, "Country");
        if (strValue.length() != 0)
            strShipCountry = strValue;
    } // if incoming XML was supplied
    vPages = PxPrintPage.getPrintPagesByRefID( m_cDB, cAlbum.getId());
    PxPrintPage cFirstPage = (PxPrintPage)vPages.elementAt(0);
    strPageID = cFirstPage.m_strId;

    cStatus = new PxAlbumStatus();
    cStatus.m_vShippingInfo = new Vector();
    cProduct = cAlbum.getProduct();

    cUser = PxUser.getUserByUserId( m_cDB, Integer.parseInt( cAlbum.m_strUserID));
    if (null == cUser)
        throw new Exception( "Unable to access user record");

    cStatus.m_strAlbumID = cAlbum.getId();
    cStatus.m_strPartner = cUser.m_strPartnerCode;
    cStatus.m_strTitle = cAlbum.m_strDescription;
    cStatus.m_strProductSKU = cProduct.m_strProductCode;
    cStatus.m_iProductID = cProduct.m_iId;

    // One page is taken off the count for the title page.
    cStatus.m_iPageCount = vPages.size()-1; /* Remove title page */
    cStatus.m_strCoverType = cAlbum.m_strCoverType;
    cStatus.m_strCoverColor = cAlbum.m_strCoverColor;
    cStatus.m_iRenderOptions = cAlbum.m_iRenderOptions;
    cStatus.m_iPrintOptions = cAlbum.m_iPrintOptions;
    cStatus.m_strProductType = cProduct.m_strProductCategory;
    cStatus.m_strRenderUrl = strImageServerURL + "ImageServer.psp?Cmd=RenderPrintPage&ID=" + strPageID;
    cStatus.m_bResolutionOkay = cAlbum.m_iMinImageResolution >= 0;
    if (cStatus.m_iProductID == 130) {
        cStatus.m_iPageCount++;
    }
    
    cStatus.m_strLamination = (cAlbum.m_iLamination == 1) ? "Yes" : "No";
    if (cStatus.m_strProductType.equals( "CARD"))
        cStatus.m_iPackage = cAlbum.m_iSlipCase;
    else
        cStatus.m_strSlipCase = (cAlbum.m_iSlipCase == 1) ? "Yes" : "No";

    // Get the fulfiller instance for this product type
    inFulfiller = getFulfiller( cProduct);

    // Add the pages the fulfiller adds to the product
    if (null != inFulfiller)
        cStatus.m_iPageCount += inFulfiller.getExtraProductPageCount( cProduct,
            cUser.m_strPartnerCode);

    // Now construct a properties object describing the album to use
    // to calculate the cost of the album. 
    cAlbumProps = new Properties();
    cAlbumProps.setProperty( "ItemName", cStatus.m_strProductType);
    cAlbumProps.setProperty( "ProductID", Integer.toString( cAlbum.m_iProductID));
    cAlbumProps.setProperty( "CoverType", cStatus.m_strCoverType);
    cAlbumProps.setProperty( "CoverColor", cStatus.m_strCoverColor);
    cAlbumProps.setProperty( "Lamination", cStatus.m_strLamination);
    cAlbumProps.setProperty( "SlipCase", cStatus.m_strSlipCase);
    cAlbumProps.setProperty( "Quantity", "1");
    cAlbumProps.setProperty( "PrintOptions", Integer.toString( cAlbum.m_iPrintOptions));
    cAlbumProps.setProperty( "NumPages", Integer.toString( cStatus.m_iPageCount));
    cAlbumProps.setProperty( "ProductCode",cProduct.m_strProductCode);
    
    if (cStatus.m_strProductType.equals( "CARD")) {
        cAlbumProps.setProperty( "Package", Integer.toString( cAlbum.m_iSlipCase));
    } // if it's a card
    //divide NumPages by 2 if it is a CalendarX2 
    
    if(cStatus.m_strProductType.equals("CALNDR")){
        // Landscape calendars use two pages per month, so the page count is halved for pricing and
        // status.
        if(cProduct.m_fPrintWidth > cProduct.m_fPrintHeight)
        {
            cAlbumProps.setProperty( "NumPages", Integer.toString( cStatus.m_iPageCount/2));
            cStatus.m_iPageCount = cStatus.m_iPageCount/2;
        }
    }

    PxAlbumStatus.StatusUpdate  cUpdate;
    PxOrder           cOrder;
    Vector          vItems;
    int             nItem;
    PxOrderItem       cItem;
    PxAlbumStatus.AlbumOrder    cAlbumOrder;
    int             nQuantity;
    Vector          vItemStatus;
    PxOrderItemStatus cItemStatus;

    eProps = cAlbumProps.propertyNames();
    while (eProps.hasMoreElements()) {
        String          strProp;

        strProp = (String)eProps.nextElement();
        if (cLogger != null)
            cLogger.log( PxUtility.LOG_LEVEL_DEBUG, "albumProps: "
                + strProp + "=" + cAlbumProps.getProperty( strProp) + ":");
    }
    // the calculator class is named by a site property
    String strSiteCalcType =
        m_cSiteProps.getProperty( "telvefen.commerce.CalculatorClass");
    if (null == strSiteCalcType)
    	strSiteCalcType = "com.telvefen.commerce.PxDefaultCalculator";
    
    PxOrderCalculator cCalculator;
    cCalculator = PxOrderCalculator.createCalculator(m_cDB, strSiteCalcType , cUser.m_strPartnerCode, "", cUser.m_strPartnerUserID);
    cCalculator.SetAppProperties(m_cSiteProps);

    // Figure out what the first cost and the following costs for each copy are
    int                 nFirst100, nCopy100;
    int                 nFirstWholesale100, nCopyWholesale100;
    String              strShipWeight;
    
    cAlbumProps.setProperty( "PriceType", "Retail");
    nFirst100 = cCalculator.calculateItemPrice( cAlbumProps);
    cAlbumProps.setProperty( "Quantity", "2");
    // The cost of one extra copy is the price for 2 less the price for 1; for example 2500 and
    // 4000 give a copy cost of 1500.
    nCopy100 = cCalculator.calculateItemPrice( cAlbumProps) - nFirst100;

    // Now do the same for the wholesale prices for this album
    cAlbumProps.setProperty( "PriceType", "Wholesale");
    cAlbumProps.setProperty( "Quantity", "1");
    nFirstWholesale100 = cCalculator.calculateItemPrice( cAlbumProps);
    cAlbumProps.setProperty( "Quantity", "2");
    nCopyWholesale100 = cCalculator.calculateItemPrice( cAlbumProps) - nFirstWholesale100;

    // Ask for the shipping costs too; this pass fills in the shipping properties read below
    cAlbumProps.setProperty( "CalculateShipping", "YES");
    cAlbumProps.setProperty( "Quantity", Integer.toString( nShipQuantity));
    cAlbumProps.setProperty( "ShipState", strShipState);
    cAlbumProps.setProperty( "ShipPostalCode", strShipZip);
    cAlbumProps.setProperty( "ShipCountry", strShipCountry);
    cCalculator.calculateItemPrice( cAlbumProps);

    // List the shipping methods and their costs
    for (int nMethod = 0;nMethod < 32;nMethod++) {
        String      strMethod, strCost;

        strMethod = cAlbumProps.getProperty( "ShipMethod" + nMethod);
        if (null == strMethod)
            break;
        // Set up the method and the cost for that method
        strCost = cAlbumProps.getProperty( "ShippingCost." + strMethod);
        PxAlbumStatus.ShippingInfo cShippingInfo = new PxAlbumStatus.ShippingInfo();
        cShippingInfo.m_strMethod = strMethod;
        cShippingInfo.m_iShippingCost100 = Integer.parseInt( strCost);
        cStatus.m_vShippingInfo.addElement( cShippingInfo);
    } // for each shipping method
    strShipWeight = cAlbumProps.getProperty( "ShippingWeight");
    if (null != strShipWeight)
        cStatus.m_iShipWeightOunces = Integer.parseInt( strShipWeight);

    cStatus.m_iTotalCost100 = nFirst100;
    cStatus.m_iFirstItemCost100 = nFirst100;
    cStatus.m_iCopyCost100 = nCopy100;
    cStatus.m_iTotalWholesaleCost100 = nFirst100;
    cStatus.m_iFirstItemWholesaleCost100 = nFirstWholesale100;
    cStatus.m_iCopyWholesaleCost100 = nCopyWholesale100;

    // Add the orders that involve the album
    cStatus.m_vAlbumOrders = new Vector();

    nQuantity = nShipQuantity;
    // Order history is gathered only for albums with status 3, the value DoAlbumFulfillment sets
    // when an album is ordered.
    if (cAlbum.m_iStatus == PxAlbum.STATUS_IN_CART) {
        vItems = PxOrderItem.getItemsByAlbumID( m_cDB, cAlbum.getId());
        for (nItem = 0;nItem < vItems.size();nItem++) {
            cItem = (PxOrderItem)vItems.elementAt( nItem);
            cOrder = PxOrder.getOrderByOrderID( m_cDB, cItem.m_strOrderId);
            if (cOrder != null) {
                if ((cItem.m_iStatus == 10)
                        && bRefreshFulfillerInfo && (null != inFulfiller)) {
                    inFulfiller.updateOrderStatus( cOrder.getId());
                    cItem = PxOrderItem.getItemByID( m_cDB, cItem.getId());
                } // if need to check fulfiller before reporting status

                cAlbumOrder = new PxAlbumStatus.AlbumOrder();
                cAlbumOrder.m_strOrderID = cOrder.getId();
                cAlbumOrder.m_strOrderItemID = cItem.getId();
                cAlbumOrder.m_strFulfillerOrderID = cItem.m_strFulfillerOrderId;
                if (null == cAlbumOrder.m_strFulfillerOrderID)
                    cAlbumOrder.m_strFulfillerOrderID = "";
                cAlbumOrder.m_strFulfillerNotes = " ";
                // Fill in the tracking number and shipper if they exist
                if (null == cItem.m_strTrackingNumber)
                    cAlbumOrder.m_strTrackingNumber = "";
                else
                    cAlbumOrder.m_strTrackingNumber = cItem.m_strTrackingNumber;
                if (null == cItem.m_strShipper)
                    cAlbumOrder.m_strShipper = "";
                else
                    cAlbumOrder.m_strShipper = cItem.m_strShipper;
                cAlbumOrder.m_strPartnerOrderID = cOrder.m_strPartnerOrderId;
                if (null == cAlbumOrder.m_strPartnerOrderID)
                    cAlbumOrder.m_strPartnerOrderID = "";
                cAlbumOrder.m_strPartnerOrderItemID = cItem.m_strPartnerOrderItemId;
                if (null == cAlbumOrder.m_strPartnerOrderItemID)
                    cAlbumOrder.m_strPartnerOrderItemID = "";
                cAlbumOrder.m_vStatusUpdates = new Vector();
                nQuantity = cItem.m_iQuantity;

                // first report is when order was opened
                cUpdate = new PxAlbumStatus.StatusUpdate();
                cUpdate.m_strStatus = "Submitted";
                cUpdate.m_cUpdateTime = cOrder.m_dateOpen;
                cAlbumOrder.m_vStatusUpdates.addElement( cUpdate);

                // look up log entries reporting what happened after that
                vItemStatus = PxOrderItemStatus.getOrderItemStatus( m_cDB, cItem.getId());
                for (int nStatus = 0;nStatus < vItemStatus.size();nStatus++) {
                    cItemStatus = (PxOrderItemStatus)vItemStatus.elementAt( nStatus);
                    
                    cUpdate = new PxAlbumStatus.StatusUpdate();
                    cUpdate.m_strStatus = "";
                    if (cItemStatus.m_iStatus == -10) {
                        cUpdate.m_strStatus = "FulfillmentFailed";
                    } // if this describes a fulfillment error
                    else if (cItemStatus.m_iStatus == 5) {
                        cUpdate.m_strStatus = "Rendered";
                    } // if 
                    else if (cItemStatus.m_iStatus == 10) {
                        cUpdate.m_strStatus = "Transmitted";
                    } // if
                    else if (cItemStatus.m_iStatus == 20) {
                        cUpdate.m_strStatus = "Received";
                    } // if 
                    else if (cItemStatus.m_iStatus == 30) {
                        cUpdate.m_strStatus = "Released To Press";
                    } // if 
                    else if (cItemStatus.m_iStatus == 40) {
                        cUpdate.m_strStatus = "Printing Complete";
                    } // if 
                    else if (cItemStatus.m_iStatus == 50) {
                        cUpdate.m_strStatus = "In Bindery";
                    } // if 
                    else if (cItemStatus.m_iStatus == 60) {
                        // only report shipping for uncancelled orders with a tracking number
                        if ((cOrder.m_iStatus != 9999) &&
                            (cItem.m_strTrackingNumber != null)) {
                            cUpdate.m_strStatus = "Shipped";
                            cItem.update();
                        } // if tracking number is valid
                    } // if 
                    else if (cItemStatus.m_iStatus == 4) {
                        cUpdate.m_strStatus = "Reprint " + cItemStatus.m_strComment;
                    } // if 
                    cUpdate.m_cUpdateTime = cItemStatus.m_tsUpdateTime;
                    if (false == cUpdate.m_strStatus.equals( ""))
                        cAlbumOrder.m_vStatusUpdates.addElement( cUpdate);
                } // for each status update to this order item

                // A cancelled order, status 9999, adds both a Canceled and a FulfillmentFailed
                // update, timed at the order's completion date.
                if (cOrder.m_iStatus == 9999) {
                    cUpdate = new PxAlbumStatus.StatusUpdate();
                    cUpdate.m_strStatus = "Canceled";
                    cUpdate.m_cUpdateTime = cOrder.m_dateComplete;
                    cAlbumOrder.m_vStatusUpdates.addElement( cUpdate);

                    cUpdate = new PxAlbumStatus.StatusUpdate();
                    cUpdate.m_strStatus = "FulfillmentFailed";
                    cUpdate.m_cUpdateTime = cOrder.m_dateComplete;
                    cAlbumOrder.m_vStatusUpdates.addElement( cUpdate);
                } // if cancelled
                cStatus.m_vAlbumOrders.addElement( cAlbumOrder);
            } // if we found the order 
        } // for each order item with this album
    } // if the album has been ordered

    // The total is first item plus copies; for example first 2500, copy 1500 and quantity 3 give
    // 5500. The quantity comes from the last order item when the album has orders.
    cStatus.m_iTotalCost100 = cStatus.m_iFirstItemCost100 + (nQuantity - 1) * cStatus.m_iCopyCost100;
    cStatus.m_iTotalWholesaleCost100 = cStatus.m_iFirstItemWholesaleCost100
                + (nQuantity - 1) * cStatus.m_iCopyWholesaleCost100;
    return cStatus;
} // getAlbumStatus()


/**
 * This method returns the status of an album as XML
 * @param strAlbumID is the ID of the album to return status about
 * @param strImageServerURL is the base URL of the server
 * @param bRefreshFulfillerInfo says whether or not this method should ask the fulfiller
 * for the latest status info before returning.
 * @param nQuantity is the quantity requested for use in calculating the shipping
 * @param strShipState is a state code of where the purchaser wants the item shipped
 * @param strShipZip is a zip code of where the purchaser wants the item shipped
 * @param strShipCountry is a country code of where the purchaser wants the item shipped
 */
public String GetAlbumStatus( String strAlbumID, String strImageServerURL,
    boolean bRefreshFulfillerInfo, int nQuantity, String strShipState,
    String strShipZip, String strShipCountry, Object logObject)
    throws Exception {
    PxAlbumStatus     cStatus;
    String          strReply;
    String          strPricingXML;

    if (null == PxAlbum.getAlbumByAlbumID( m_cDB, strAlbumID))
        throw new Exception( "Invalid (or missing) album ID");
    // Resolution is rechecked before status so m_bResolutionOkay reflects the current pages.
    doResolutionCheck( strAlbumID);

    // Build the pricing info document
    strPricingXML = "<?xml version=\"1.0\"?>\n" +
                    "<!DOCTYPE PxCalendar>\n" +
                    "<PxPricingInfo>\n" +
                    "<Quantity>" + Integer.toString( nQuantity) + "</Quantity>\n";
    strPricingXML += ("<State>" + escapeXmlText( strShipState) + "</State>\n");
    strPricingXML += ("<Zip>" + escapeXmlText( strShipZip) + "</Zip>\n");
    strPricingXML += ("<Country>" + escapeXmlText( strShipCountry) + "</Country>\n");
    strPricingXML += "</PxPricingInfo>";
    cStatus = getAlbumStatus( strAlbumID, strImageServerURL,
            bRefreshFulfillerInfo, strPricingXML, logObject);
    strReply = cStatus.toXML();
    return strReply;
} // GetAlbumStatus()


/**
 * This method converts a value into XML character data for element content
 * @param strValue is the text to convert (null is passed through)
 * @return the text with markup characters replaced by entity references
 */
private static String escapeXmlText( String strValue) {
    StringBuffer    cBuf;

    // Only &, < and > are replaced, which is enough for element text but not for attribute values.
    if (null == strValue)
        return null;
    cBuf = new StringBuffer( strValue.length() + 16);
    for (int i = 0;i < strValue.length();i++) {
        char        c = strValue.charAt( i);

        if (c == '&')
            cBuf.append( "&amp;");
        else if (c == '<')
            cBuf.append( "&lt;");
        else if (c == '>')
            cBuf.append( "&gt;");
        else
            cBuf.append( c);
    } // for each char in the value
    return cBuf.toString();
} // escapeXmlText()


/**
 * This method rechecks the album to make sure it has sufficient resolution.
 * It is done whenever an album is requested for status.
 * @param strAlbumID specifies the album to check
 */
protected void doResolutionCheck( String strAlbumID)
throws Exception {
    PxAlbum           cAlbum;
    int             i, j;
    Vector          vPages;

    cAlbum = PxAlbum.getAlbumByAlbumID( m_cDB, strAlbumID);

    // Start by looking at the minimum printing resolution required by this product type
    String          strName, strMinRes;

    strName = "telvefen.fulfillment." + cAlbum.getProduct().m_strProductCategory + ".minResolution";
    strMinRes = m_cSiteProps.getProperty( strName);

    if (null != strMinRes) {
        int                 nMinRes, iDPI;

        nMinRes = Integer.parseInt( strMinRes);

        // Find the lowest image resolution over all the pages
        vPages = PxPrintPage.getPrintPagesByRefID( m_cDB, strAlbumID);
        iDPI = 9999;
        for (i = 0;i < vPages.size();i++) {
            String              strStats, strLayout, strPageRes;
            int                 nPageRes;
            PxPrintPage           cPage;

            cPage = (PxPrintPage)vPages.elementAt( i);
            strLayout = cPage.getLayoutXML();
            cPage.getId();

            try {
                strStats = m_cImageSupport.getPrintPageImageRes( strLayout, null, null);
            } // try to parse
            catch (Exception e) {
                throw new Exception( e.getMessage() + "\r\n" + strLayout);
            } // caught a bad doc

            StringReader        cReader;
            InputSource         cSource;
            DOMParser           cParser;
            Element             cPrintPageResInfo;

            cReader = new StringReader( strStats);
            cSource = new InputSource( cReader);
            cParser = new DOMParser();
            cParser.parse( cSource);
            cPrintPageResInfo = cParser.getDocument().getDocumentElement();
            if (false == cPrintPageResInfo.getTagName().equals( "PrintPageResInfo"))
            {
                throw new Exception( "XML is not an PrintPageResInfo:" + strStats);
            }
            
            strPageRes = null;
            NamedNodeMap    cMap;
            
            cMap = cPrintPageResInfo.getAttributes();
            for (j = 0; j < cMap.getLength(); j++) {
            	Attr				cAttr;
            
            	cAttr = ((Attr)cMap.item( j)); 
                if (cAttr.getNodeName().compareTo( "MinImageRes") == 0) {
                    strPageRes = cAttr.getNodeValue();
                    break;
                }
            } // for each attribute
            if ((null == strPageRes) || (strPageRes.length() == 0))
            {
                throw new Exception( "XML is not an PrintPageResInfo:" + strStats);
            }
            
            // A page reporting "unknown" resolution counts as 500 DPI.
            nPageRes = 500;
            if (strPageRes.compareToIgnoreCase( "unknown") != 0) {
                nPageRes = Integer.parseInt( strPageRes);
            } // if it wasn't unknown
            if (nPageRes < iDPI)
                iDPI = nPageRes;
        } // for each page in the album

        // The stored value is the lowest page DPI minus the required minimum, so a negative value
        // means at least one image is below the minimum.
        cAlbum.m_iMinImageResolution = iDPI - nMinRes;
    } // if a minimum resolution is configured for this product type
    else {
        // With no minimum configured the value is reset to 0, and the update is skipped when it is
        // already 0.
        if (cAlbum.m_iMinImageResolution == 0)
            return;
        cAlbum.m_iMinImageResolution = 0;
    } // if no minimum resolution required for this product
    cAlbum.update();
} // doResolutionCheck()


private class OrderItemInfo {
    public String       m_strOrderID;
    public String       m_strOrderItemID;
}


public String GetOrderStatus( String strOrderID, String strPartnerOrderID,
                                String strPartnerOrderItem,
                                boolean bRefreshFulfillerInfo)
                                throws Exception
{
    Vector                  vItemIDs;
    OrderItemInfo           cInfo;
    String                  strPartnerName;

    vItemIDs = new Vector();
    strPartnerName = "";
    // Get a vector of order item IDs for all the order items that we want
    // details about. 
    if (null == strOrderID) {
        if (null != strPartnerOrderID) {
            PxOrder                 cOrder;
            Vector                  vOrders, vItems;
            PxOrderItem               cItem;

            // Single quotes are doubled because the partner order ID is placed inside a quoted SQL
            // literal; LIKE wildcards in it still apply.
            vOrders = PxOrder.getOrdersByQuery( m_cDB,
                "PartnerOrderID like '" + strPartnerOrderID.replace( "'", "''") + "'");
            if ((null == vOrders) || (vOrders.size() == 0))
                throw new Exception( "No orders found that match a partner order ID of "
                    + strPartnerOrderID);
            for (int i = 0;i < vOrders.size();i++) {
                cOrder = (PxOrder)vOrders.elementAt( i);
                strPartnerName = cOrder.m_strPartner;

                vItems = PxOrderItem.getItemsByOrderID( m_cDB, cOrder.getId());
                for (int j = 0;j < vItems.size();j++) {
                    cItem = (PxOrderItem)vItems.elementAt( j);
                    if ((null != strPartnerOrderItem) && (false == strPartnerOrderItem.equals( cItem.m_strPartnerOrderItemId)))
                        continue;
                    cInfo = new OrderItemInfo();
                    cInfo.m_strOrderID = cOrder.getId();
                    cInfo.m_strOrderItemID = cItem.getId();
                    vItemIDs.addElement( cInfo);
                } // for each item in our order
            } // for each order we found 
        } // if a partner order id was supplied
        else {
            PxOrderItem           cItem;
            PxOrder              cOrder;
            Vector               vItems;

            if (null == strPartnerOrderItem)
                throw new Exception( "TelvefenID, PartnerOrderID or PartnerItemID must be specified!");
            vItems = PxOrderItem.getItemsByPartnerOrderItemID( m_cDB, strPartnerOrderItem);
            for (int i = 0;i < vItems.size();i++) {
                cItem = (PxOrderItem)vItems.elementAt( i);
                cOrder = PxOrder.getOrderByOrderID( m_cDB, cItem.m_strOrderId);
                strPartnerName = cOrder.m_strPartner;
                cInfo = new OrderItemInfo();
                cInfo.m_strOrderID = cOrder.getId();
                cInfo.m_strOrderItemID = cItem.getId();
                vItemIDs.addElement( cInfo);
            } // for each corresponding order item
        } // if no partner order id was supplied
    } // if no telvefen order id was supplied
    else {
        PxOrder             cOrder;
        PxOrderItem           cItem;
        Vector              vItems;

        cOrder = PxOrder.getOrderByOrderID( m_cDB, strOrderID);
        if (null == cOrder)
            throw new Exception( "Invalid Telvefen Order ID specified - " + strOrderID);
        strPartnerName = cOrder.m_strPartner;

        vItems = PxOrderItem.getItemsByOrderID( m_cDB, strOrderID);

        for (int i = 0;i < vItems.size();i++) {
            cItem = (PxOrderItem)vItems.elementAt( i);
            cInfo = new OrderItemInfo();
            cInfo.m_strOrderID = cOrder.getId();
            cInfo.m_strOrderItemID = cItem.getId();
            vItemIDs.addElement( cInfo);
        } // for each item in our order
    } // if a telvefen order id was supplied
    String              strResult;
    
    //1. Add the header
    strResult = "<?xml version=\"1.0\"?>\n" +
                "<!DOCTYPE PxOrderStatus>\n" +
                "<PxOrderStatus sender=\"TELVEFEN\" receiver=\"" + strPartnerName + "\">\n";

    for (int i = 0;i < vItemIDs.size();i++) {
        PxOrder           cOrder;
        PxOrderItem           cItem;
        PxPrintProduct        cProduct;
        JPxFulfiller2        inFulfiller;
        DateFormat          cFormat;
        Vector              vOrderItemStatus;
        PxOrderItemStatus     cOrderItemStatus;

        //2. Add the telvefen order items
        cInfo = (OrderItemInfo)vItemIDs.elementAt( i);
        cOrder = PxOrder.getOrderByOrderID( m_cDB, cInfo.m_strOrderID);
        cItem = PxOrderItem.getItemByID( m_cDB, cInfo.m_strOrderItemID);
        cProduct = cItem.getProduct();
        //3.  Check last status
        if (bRefreshFulfillerInfo && (cItem.m_iStatus == 10)) {
            inFulfiller = getFulfiller( cItem.getProduct());
            if (null != inFulfiller) {
                inFulfiller.updateOrderStatus( cOrder.getId());
                cItem = PxOrderItem.getItemByID( m_cDB, cInfo.m_strOrderItemID);
            } // if there is a fulfiller to ask
        } // if need to check fulfiller before reporting status
	
        String                  strOrderPartnerID, strItemPartnerID;
        String                  strShipper, strTrackingNumber;
        strOrderPartnerID = strItemPartnerID
		        = strShipper = strTrackingNumber = "";
        if (cOrder.m_strPartnerOrderId != null) {
			strOrderPartnerID = cOrder.m_strPartnerOrderId;
		}
        if (cItem.m_strPartnerOrderItemId != null) {
			strItemPartnerID = cItem.m_strPartnerOrderItemId;
		}

		if (cItem.m_strShipper != null) {
			strShipper = cItem.m_strShipper;
		}

		if (cItem.m_strTrackingNumber != null) {
			strTrackingNumber = cItem.m_strTrackingNumber;
		}
		
        strResult += ("<TelvefenOrder>\n" +
        					" <TelvefenOrderID>" + cOrder.getId() + "</TelvefenOrderID>\n" +
        					" <FulfillerOrderID>" + ((null == cItem.m_strFulfillerOrderId) ? null : PxUtility.XMLEscape( cItem.m_strFulfillerOrderId)) + "</FulfillerOrderID>\n" +
        					" <FulfillerNotes>" + ((null == cOrder.m_strComments) ? null : PxUtility.XMLEscape( cOrder.m_strComments)) + "</FulfillerNotes>\n" +
        					" <PartnerOrderID>" + PxUtility.XMLEscape( strOrderPartnerID) + "</PartnerOrderID >\n" +
                            " <PartnerOrderItemID>" + PxUtility.XMLEscape( strItemPartnerID) + "</PartnerOrderItemID>\n" +
                            " <Shipper>" + PxUtility.XMLEscape( strShipper) + "</Shipper>\n" +
        		            " <TrackingNumber>" + PxUtility.XMLEscape( strTrackingNumber) + "</TrackingNumber>\n");
   
        // List all the info we have about the order and how it went. 
        cFormat = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG);
        strResult += (" <StatusUpdate>\n" +
        				"  <Status>Submitted</Status>\n" +
        				"  <UpdateTime>" + cFormat.format( cOrder.m_dateOpen) + "</UpdateTime>\n" +
        				" </StatusUpdate>\n");
        vOrderItemStatus = PxOrderItemStatus.getOrderItemStatus( m_cDB, cItem.getId());
 		//4. Add the status
        for (int j = 0;j < vOrderItemStatus.size();j++) {
            cOrderItemStatus = (PxOrderItemStatus)vOrderItemStatus.elementAt( j);
            String          strStatus;

            strStatus = "";
            if (cOrderItemStatus.m_iStatus == -10) {
                strStatus = "FulfillmentFailed";
            } // if 
            else if (cOrderItemStatus.m_iStatus == 5) {
                strStatus = "Rendered";
            } // if
            else if (cOrderItemStatus.m_iStatus == 10) {
                strStatus = "Transmitted";
            } // if
            else if (cOrderItemStatus.m_iStatus == 20) {
                strStatus = "Received";
            } // if 
            else if (cOrderItemStatus.m_iStatus == 30) {
                strStatus = "Released To Press";
            } // if 
            else if (cOrderItemStatus.m_iStatus == 40) {
                strStatus = "Printing Complete";
            } // if 
            else if (cOrderItemStatus.m_iStatus == 50) {
                strStatus = "In Bindery";
            } // if 
            else if (cOrderItemStatus.m_iStatus == 60) {
                // only report shipping for uncancelled orders with a tracking number
                if ((cOrder.m_iStatus != 9999) &&
                    (cItem.m_strTrackingNumber != null)) {
                    strStatus = "Shipped";
                } // if tracking number is valid
            } // if 
            else if (cOrderItemStatus.m_iStatus == 4) {
                strStatus = "Reprint " + cOrderItemStatus.m_strComment;
            } // if 
            if (false == strStatus.equals( "")) {
                strResult += (" <StatusUpdate>\n" +
                                "  <Status>" + strStatus + "</Status>\n" +
                                "  <UpdateTime>" +
                                cFormat.format( cOrderItemStatus.m_tsUpdateTime)
                                + "</UpdateTime>\n" +
                                " </StatusUpdate>\n");
            } // if a status entry for this status
        } // for each status item in the item
        if (cOrder.m_iStatus == 9999) {
            strResult += 
                (" <StatusUpdate>\n" +
                "  <Status>Canceled</Status>\n" +
                "  <UpdateTime>" + cFormat.format( cOrder.m_dateComplete) + "</UpdateTime>\n"+
                " </StatusUpdate>\n" +
                " <StatusUpdate>\n" +
                "  <Status>FulfillmentFailed</Status>\n" +
                "  <UpdateTime>" + cFormat.format( cOrder.m_dateComplete) + "</UpdateTime>\n" +
                " </StatusUpdate>\n");
        } // if cancelled
        //5. product Info                
        strResult += (" <ProductInfo>\n" + 
	        			"  <ProductID>" + Integer.toString(cItem.m_iProductId) + "</ProductID>\n" +
	        			"  <Description>" + cProduct.m_strDescription + "</Description>\n");
        // For album products, add other interesting info
        if (null != cItem.m_strAlbumId) {
            PxAlbum           cAlbum;

            cAlbum = PxAlbum.getAlbumByAlbumID( m_cDB, cItem.m_strAlbumId);
            PxAlbumStatus     cAlbumStat;
                
            cAlbumStat = getAlbumStatus( cAlbum.getId(), null, false, null, null);
            if (cAlbumStat.m_strProductType.equals( "ALBUM")) {
                String                  strPrintOption;
                    
                strPrintOption = "Single";
                if ((cAlbum.m_iPrintOptions & PxAlbum.PRINT_TWO_SIDED) != 0)
                    strPrintOption = "Double";
                strResult += ("  <ProductType>Book</ProductType>\n" +
                                "  <BookOptions>\n" +
                                "   <NumPages>" + cAlbumStat.m_iPageCount + "</NumPages>\n" +
                                "   <CoverType>" + cAlbumStat.m_strCoverType + "</CoverType>\n" +
                                "   <CoverColor>" + cAlbumStat.m_strCoverColor + "</CoverColor>\n" +
                                "   <Lamination>" + cAlbumStat.m_strLamination + "</Lamination>\n" +
                                "   <SlipCase>" + cAlbumStat.m_strSlipCase + "</SlipCase>\n" +
                                "   <Printing>" + strPrintOption + "</Printing>\n" +
                                "  </BookOptions>\n");
            } // if an album
            else if (cAlbumStat.m_strProductType.equals( "CALNDR")) {
                strResult += ("  <ProductType>Calendar</ProductType>\n" +
                                "  <CalendarOptions>\n" +
                                "   <NumMonths>" + cAlbumStat.m_iPageCount + "</NumMonths>\n" +
                                "  </CalendarOptions>\n");
            } // if a calendar
            else if (cAlbumStat.m_strProductType.equals( "CARD")) {                    
                strResult += ("  <ProductType>Card</ProductType>\n" +
                                "  <CardOptions>\n" +
                                "   <Package>" + cAlbumStat.m_iPackage + "</Package>\n" +
                                "  </CardOptions>\n");
            } // if a card
        } // if an album is attached
        strResult += (" </ProductInfo>\n");
		strResult += ("</TelvefenOrder>\n");
    }
    
    
    strResult += "</PxOrderStatus>\n";     
    return strResult;
} // GetOrderStatus()


public String GetAlbumInfoXML( String strAlbumId) throws Exception {
    PxAlbum           cAlbum;
    PxPrintPage       cPage;
    
                
    cAlbum = PxAlbum.getAlbumByAlbumID( m_cDB, strAlbumId);
    
    StringBuffer bufferXML = new StringBuffer(1000);
    bufferXML.append( "<AlbumDescription>\n");
    bufferXML.append( "  <AlbumID>" + strAlbumId + "</AlbumID>\n");
    bufferXML.append( "  <ProductID>" + cAlbum.m_iProductID + "</ProductID>\n");
    bufferXML.append( "  <Pages>\n");

    Vector vPages = PxPrintPage.getPrintPagesByRefID( m_cDB, strAlbumId);

    for (int i = 0;i < vPages.size();i++) {
        cPage = (PxPrintPage)vPages.elementAt( i);
        bufferXML.append( "    <Page>\n");
        bufferXML.append( "      <PrintPageID>" + cPage.m_strId + "</PrintPageID>\n");
        bufferXML.append( "    </Page>\n");
    }

    bufferXML.append( "  </Pages>\n");
    bufferXML.append( "</AlbumDescription>\n");
    return new String(bufferXML);
    
} // GetAlbumInfoXML()


/**
 * This method returns the identifier of a copy of the indicated 
 * album in the database.
 * @param strAlbumID specifies the album of interest for copying
 * @param nStatus is the status of the new album on creation (-1 for the default)
 * @return the ID of the new Album
 * @throws Exception if anything bad happens
 */
public String CopyAlbum( String strAlbumID, int nStatus) throws Exception {
    PxAlbum           cSource, cAlbum;
    PxPrintPage       cPage, cCopy;
    Vector          vPrintPages;
    String          strNewID;
        
    cSource = PxAlbum.getAlbumByAlbumID( m_cDB, strAlbumID);
    if (null == cSource)
        throw new Exception( "Unable to access album record");
            
    cAlbum = PxAlbum.newAlbum( m_cDB, Integer.parseInt( cSource.m_strUserID),
                    cSource.m_iProductID, cSource.m_strDescription,
                    cSource.m_iRenderOptions);
    strNewID = cAlbum.getId();
    cAlbum.m_iLamination = cSource.m_iLamination;
    cAlbum.m_iSlipCase = cSource.m_iSlipCase;
    cAlbum.m_iStatus = PxAlbum.STATUS_SAVED;
    if (nStatus != -1)
        cAlbum.m_iStatus = nStatus;
    cAlbum.m_strCoverColor = cSource.m_strCoverColor;
    cAlbum.m_strCoverType = cSource.m_strCoverType;
    cAlbum.m_dateAccessed = new Timestamp( System.currentTimeMillis());
    cAlbum.m_strOrderItemID = null;
    cAlbum.m_iMinImageResolution = cSource.m_iMinImageResolution;
    cAlbum.m_iPrintOptions = cSource.m_iPrintOptions;
    cAlbum.update();
            
    vPrintPages = PxPrintPage.getPrintPagesByRefID( m_cDB, strAlbumID);
    for (int i = 0, iSize = vPrintPages.size();i < iSize;i++) {
        cPage = (PxPrintPage)vPrintPages.elementAt( i);
        cCopy = PxPrintPage.newPrintPage( m_cDB, cPage.m_iLayoutId, cPage.getLayoutXML(), strNewID, cPage.m_iRefNum);
        if (null == cCopy)
            throw new Exception( "Unable to make copy of PxPrintPage");
    }  // for each rendered page
    return cAlbum.getId();
} // CopyAlbum()


/**
 * This method removes the album and all resources allocated for it
 * @param strAlbumID is the ID of the album to remove
 */
public void DeleteAlbum( String strAlbumID) throws Exception {
    PxAlbum           cAlbum;
    PxPrintPage       cPage;
    
    cAlbum = PxAlbum.getAlbumByAlbumID( m_cDB, strAlbumID);
    if (null == cAlbum)
        throw new Exception( "Cannot locate album for ID=" + strAlbumID);
    Vector vPages = PxPrintPage.getPrintPagesByRefID( m_cDB, cAlbum.getId());
    for (int i = 0;i < vPages.size();i++) {
        cPage = (PxPrintPage)vPages.elementAt( i);
        cPage.delete();
    }
    cAlbum.delete();
} // DeleteAlbum()


/**
 * This method creates an order for the albums listed in the
 * PxFulfillAlbumOrder document.
 * @param strAlbumOrderXML is the PxFulfillAlbumOrder XML document
 * @return one line per album giving the order ID it was placed in
 * @throws Exception if there is a problem generating the order
 */
public String DoAlbumFulfillment( String strAlbumOrderXML) throws Exception {
    PxXMLParser       cParser;
    NodeList        cRootList, cList, cShipList;
    String          strAlbumID, strOrderID;
    PxOrder           cOrder;
    PxOrderItem             cItem;
    PxUser            cUser;
    String          strFirstName, strMiddleName, strLastName;
    String          strCompany, strAddress1, strAddress2, strCity;
    String          strState, strZip, strCountry;
    String          strEmail, strPhone;
    PxAlbum           cAlbum;
    String          strQuantity;
    
    cParser = new PxXMLParser();
    try {
    	cParser.parse( strAlbumOrderXML);
    }
    catch (Exception e) {
        throw new Exception( "DoAlbumFulfillment=-2\nInvalid XML in query\n" + strAlbumOrderXML);
    } // if an invalid doc
    cRootList = cParser.getNode( null, 0, "PxFulfillAlbumOrder");
    if ((null == cRootList) || (cRootList.getLength() < 1))
        throw new Exception ("DoAlbumFulfillment=-2\nInvalid XML in query\n" + strAlbumOrderXML);
    cList = cParser.getNode( cRootList, 0, "AlbumOrder");
    if ((null == cList) || (cList.getLength() == 0))
        throw new Exception( "DoAlbumFulfillment=-3\nNo albums specified\n" + strAlbumOrderXML);
    String          strPartnerCode, strPartnerUserID;

    strPartnerCode = strPartnerUserID = "";
    // The first pass checks every album before the order is created; the partner comes from the
    // first album whose user can be found.
    for (int n = 0;n < cList.getLength();n++) {
        // Verify that each album exists; the first album's user supplies the partner
        strAlbumID = cParser.getNodeValue( cList, n, "AlbumID");
        cAlbum = PxAlbum.getAlbumByAlbumID( m_cDB, strAlbumID);
        if (null == cAlbum)
            throw new Exception( "DoAlbumFulfillment=-4\nInvalid album ID specified (" + strAlbumID + ")\n" + strAlbumOrderXML);
        if (strPartnerCode.compareTo( "") == 0) {
            cUser = PxUser.getUserByUserId( m_cDB, Integer.parseInt( cAlbum.m_strUserID));
            if (null != cUser) {
                strPartnerCode = cUser.m_strPartnerCode;
                strPartnerUserID = cUser.m_strPartnerUserID;
            }
        } // if no partner found yet
    } // for each album in the list

    // add the shipping address data
    cShipList = cParser.getNode( cRootList, 0, "ShipAddress");
    if ((null == cShipList) || (cShipList.getLength() < 1))
        throw new Exception( "DoAlbumFulfillment=-4\nInvalid shipping information\n" + strAlbumOrderXML);
    strFirstName = cParser.getNodeValue( cShipList, 0, "FirstName");
    strMiddleName = cParser.getNodeValue( cShipList, 0, "MiddleName");
    strLastName = cParser.getNodeValue( cShipList, 0, "LastName");
    strCompany = cParser.getNodeValue( cShipList, 0, "Company");
    strAddress1 = cParser.getNodeValue( cShipList, 0, "Address1");
    strAddress2 = cParser.getNodeValue( cShipList, 0, "Address2");
    strCity = cParser.getNodeValue( cShipList, 0, "City");
    strState = cParser.getNodeValue( cShipList, 0, "State");
    strZip = cParser.getNodeValue( cShipList, 0, "ZipCode");
    strCountry = cParser.getNodeValue( cShipList, 0, "Country");
    strPhone = cParser.getNodeValue( cShipList, 0, "Phone");
    strEmail = cParser.getNodeValue( cShipList, 0, "Email");
    if (false == validateShippingInfo( strCompany, strAddress1, strAddress2,
            strCity, strState, strCountry, strZip, strEmail, strPhone))
        throw new Exception( "DoAlbumFulfillment=-6\nInvalid shipping information specified.\n" + strAlbumOrderXML);

    cOrder = PxOrder.newOrderWithEverythingToGo( m_cDB, strPartnerUserID,
            20, strPhone, strFirstName, strMiddleName,
            strLastName, strCompany, strAddress1, strAddress2, strCity,
            strState, strZip, strCountry);
    cOrder.m_strEmailAddress = strEmail;
    cOrder.m_strPartner = strPartnerCode;
    cOrder.update();
    String strRetVal = "";
    strOrderID = cOrder.getId();
    for (int n = 0;n < cList.getLength();n++) {
        strQuantity = cParser.getNodeValue( cList, n, "Quantity");
        int nQuantity = 1;
        if (null != strQuantity && strQuantity.compareTo( "") != 0  ) {
            nQuantity = Integer.parseInt( strQuantity);
        }
       
        strAlbumID = cParser.getNodeValue( cList, n, "AlbumID");
        cAlbum = PxAlbum.getAlbumByAlbumID( m_cDB, strAlbumID);
        if (null == cAlbum)
            throw new Exception( "DoAlbumFulfillment=-4\nInvalid Album ID specified - " + strAlbumID);
        // see if an order note was supplied
        String      strNotes;
        
        strNotes = cParser.getNodeValue( cList, n, "Notes");
        if ((null != strNotes) && (strNotes.compareTo( "") != 0)) {
            // A REPRINT note is numbered by counting earlier orders of this album whose comments
            // start with "REPRINT"; for example two earlier ones give "REPRINT-3".
            if (strNotes.compareTo( "REPRINT") == 0) {
                int         nReprints = 0;
    
                // Count the earlier reprint orders of this album
                Vector vPrevItems = PxOrderItem.getItemsByAlbumID(m_cDB, cAlbum.getId());
                for (int m = 0;m < vPrevItems.size();m++) {
                   PxOrderItem  cPrevItem = (PxOrderItem)vPrevItems.elementAt( m);
                   PxOrder      cPrevOrder = PxOrder.getOrderByOrderID( m_cDB,
                              cPrevItem.m_strOrderId);
                    if (null != cPrevOrder.m_strComments) {
                        if (cPrevOrder.m_strComments.indexOf( "REPRINT") == 0)
                             nReprints++;
                    } // if previous order has comments
                } // for each order in the item list
                strNotes = (strNotes + "-" + Integer.toString( nReprints + 1));
            } // number the reprint
            cOrder.m_strComments = strNotes;
        } // if a comment was supplied

        // Create the pricing Info XML using the supplied location and quantity
        String          strPricingInfo;
        
        strPricingInfo = "<?xml version=\"1.0\"?>\n" +
                        "<!DOCTYPE PxCalendar>\n" +
                        "<PxPricingInfo>\n";
        if (null != strQuantity) {
            strPricingInfo += ("<Quantity>" + escapeXmlText( strQuantity) + "</Quantity>\n");
        } // if
        if (null != strState && strState.length() != 0){
            strPricingInfo += ("<State>" + escapeXmlText( strState) + "</State>\n");
        } // if
        if (null != strZip && strZip.length() != 0) {
            strPricingInfo += ("<Zip>" + escapeXmlText( strZip) + "</Zip>\n");
        } // if
        if (null != strCountry && strCountry.length() != 0) {
            strPricingInfo += ("<Country>" + escapeXmlText( strCountry) + "</Country>\n");
        } // if
        strPricingInfo += "</PxPricingInfo>";
        PxAlbumStatus albumStatus = getAlbumStatus( cAlbum.getId(), "", 
                false, strPricingInfo, null);
        int nPrice = albumStatus.m_iFirstItemCost100;
        nPrice += (nQuantity - 1) * albumStatus.m_iCopyCost100;
        String      strShipMethod;

        strShipMethod = cParser.getNodeValue( cList, n, "ShippingMethod");
        if (null == strShipMethod || strShipMethod.compareTo( "") == 0 )
            strShipMethod = "STD";

        // Add partner order information to the internal PxOrder record
        String      strPartnerOrderID, strPartnerItemID, strOverridePartner;

        strPartnerOrderID = cParser.getNodeValue( cList, n, "PartnerOrderID");
        strPartnerItemID = cParser.getNodeValue( cList, n, "PartnerOrderItemID");
        strOverridePartner = cParser.getNodeValue( cList, n, "PartnerCode");

        // Override the partner setting if the order XML specifies an alternative
        if (null != strOverridePartner && strOverridePartner.compareTo( "") != 0) {
            System.out.println( "Overriding partner for order from " + cOrder.m_strPartner + " to " + strOverridePartner);
            cOrder.m_strPartner = strOverridePartner;
        } // if overriding the normal partner

        // Use the requested shipping method if available, otherwise the first one
        PxAlbumStatus.ShippingInfo cShippingInfo;
        int                 nShippingCost100;

        cShippingInfo = null;
        for (int nInfo = 0;nInfo < albumStatus.m_vShippingInfo.size();nInfo++) {
            PxAlbumStatus.ShippingInfo cCandidate;

            cCandidate = (PxAlbumStatus.ShippingInfo)albumStatus.m_vShippingInfo.elementAt( nInfo);
            if (cCandidate.m_strMethod.compareToIgnoreCase( strShipMethod) == 0) {
                cShippingInfo = cCandidate;
                break;
            }
        } // for each entry in the list 
        // An unknown shipping method falls back to the first listed method, and to zero cost when
        // none are listed.
        if ((null == cShippingInfo) && (albumStatus.m_vShippingInfo.size() > 0))
            cShippingInfo = (PxAlbumStatus.ShippingInfo)albumStatus.m_vShippingInfo.elementAt( 0);
        nShippingCost100 = 0;
        if (null != cShippingInfo)
            nShippingCost100 = cShippingInfo.m_iShippingCost100;
        cOrder.m_iShippingCost100 = nShippingCost100;

        cOrder.m_iShippingWeight = albumStatus.m_iShipWeightOunces;
        cOrder.m_strShippingMethod = strShipMethod;
        cOrder.m_strPartnerOrderId = strPartnerOrderID;
        cOrder.update();
        // Create a new corresponding PxOrderItem record 
		cItem = PxOrderItem.newAlbumItem( m_cDB, strOrderID, strAlbumID, nQuantity, cAlbum.getProduct().getId());
        if (null == cItem)
        {
            // cancel the partially created order
            cOrder.m_iStatus = 9999;
            cOrder.update();
            throw new Exception("DoAlbumFulfillment=-5\nInternal error - DB failure.\n");
        } // failed to create the PxOrderItem
        
        cItem.m_iPrice100 = nPrice;
        cItem.m_iQuantity = nQuantity;
        cItem.m_strPartnerOrderItemId = strPartnerItemID;
        cItem.update();

        // Link the album to the PxOrderItem and mark it ordered
        cAlbum.m_strOrderItemID = cItem.getId();
        // Status 3 marks the album as ordered, which getAlbumStatus uses to list its orders.
        cAlbum.m_iStatus = PxAlbum.STATUS_IN_CART;
        cAlbum.update();

        strRetVal += "OrderId for " + cAlbum.getId() + "=" + cOrder.getId() + "\n";
    } // for each album

    return strRetVal;
} // DoAlbumFulfillment()


/**
 * This method rejects address lines starting with a PO box or military
 * (APO/FPO) address, ignoring leading blanks.
 * @param strAddress is the address line to check
 * @return true if the line is acceptable
 */
private static boolean validateAddress( String strAddress) {
    String      strTemp;
    int         i;

    strTemp = strAddress;
    strTemp = strTemp.toLowerCase();
    
    // skip spaces
    for (i = 0;i < strTemp.length();i++) {
        if (strTemp.charAt( i) != ' ')
            break;
    } // for each char in the line
    strTemp = strTemp.substring( i);
    // Checks are by prefix only, after lower-casing and skipping leading spaces, so text
    // containing these words later in the line passes.
    if ((strTemp.indexOf( "po box") == 0)
            || (strTemp.indexOf( "p.o. box") == 0)
            || (strTemp.indexOf( "apo") == 0)
            || (strTemp.indexOf( "a.p.o.") == 0)
            || (strTemp.indexOf( "fpo") == 0)
            || (strTemp.indexOf( "f.p.o") == 0))
        return false;
    return true;
} // validateAddress()


/**
 * This method validates the supplied shipping data.
 * @param strCompany is the individual / company ordering material
 * @param strAddress1 is the first shipping line
 * @param strAddress2 is the second shipping line
 * @param strCity is the shipping city
 * @param strState is the shipping state
 * @param strCountry is the shipping country
 * @param strZip is the shipping zip code
 * @param strEmail is the associated email address
 * @param strPhone is the associated phone number
 * @return true if everything is acceptable, false otherwise.
 */
public static boolean validateShippingInfo( String strCompany, String strAddress1,
        String strAddress2, String strCity, String strState, String strCountry,
        String strZip, String strEmail, String strPhone) {
    String                  strTemp;
    char                    c;

    // verify that neither address starts with a PO box or military address
    if (false == validateAddress( strAddress1) || false == validateAddress( strAddress2))
        return false;
    strTemp = strCity;
    strTemp = strTemp.toLowerCase();
    // A city of exactly "apo" or "fpo", in any case, is rejected as a military address.
    if (strTemp.equals( "apo") || strTemp.equals( "fpo"))
        return false;
    if (0 == strZip.length())
        return false;
    // a phone number is required
    if (null == strPhone || strPhone.equals( ""))
        return false;
    for (int i = 0;i < strPhone.length();i++) {
        c = strPhone.charAt( i);
        // A phone number may hold only digits, spaces, dashes, parentheses and plus signs.
        if ((c != '-') && (c != '(') && (c != ')') && (c != ' ') && (c != '+') && (false == Character.isDigit( c)))
            return false;
    } // for each char in the phone number
    return true;
} // validateShippingInfo()


/**
 * This method encrypts the string value provided using the site's
 * encryption profile.
 * @param strInput is the plain text string to encrypt
 * @return the corresponding ciphertext
 */
public String Encrypt( String strInput) throws Exception {
    return m_cCrypto.Encrypt( strInput);
} // Encrypt()


/**
 * This method decrypts the string value provided using the site's
 * encryption profile.
 * @param strInput is the ciphertext string to decrypt
 * @return the corresponding plain text
 */
public String Decrypt( String strInput) throws Exception {
    return m_cCrypto.Decrypt( strInput);
} // Decrypt()


/**
 * This method encrypts the string value provided into a form usable
 * in a URL.
 * @param strInput is the plain text string to encrypt
 * @return the corresponding ciphertext
 */
public String EncryptUrl( String strInput) throws Exception {
    return m_cCrypto.EncryptUrl( strInput);
} // EncryptUrl()


/**
 * This method decrypts text which was generated by the EncryptUrl() method.
 * @param strInput is the ciphertext string to decrypt
 * @return the corresponding plain text
 */
public String DecryptUrl( String strInput) throws Exception {
    return m_cCrypto.DecryptUrl( strInput);
} // DecryptUrl()

/**
 * This call returns an XML string that contains the image size before
 * editing with the specified editing options.
 * @param strImageURL is the name of the image
 * @param strJournalXML is the optional starting journal state (if non-null - else null)
 * @param nWidth is the desired width (or 0 for base size or -1 for auto scale)
 * @param nHeight is the desired height (or 0 for base size or -1 for auto scale)
 * @param strEditOptions is an optional list of things to do to the image (use PxEditSpec format)
 * @return the XML with the desired pre-edit info
* @throws Exception if something goes wrong
 */
public String GetPreEditImageInfo(String strImageURL, String strJournalXML,
		int nWidth, int nHeight, String strEditOptions) throws Exception {
	PxSession cSession;
	PxImageSupport.ImageInfo cInfo;
	PxImageSupport.SessionInfo cSessionInfo;

	if (strImageURL.indexOf("sess:") == 0) {
		String strSessionId;

		strSessionId = strImageURL.substring("sess:".length());
		cSession = PxSession.getSessionBySessionId(m_cDB, strSessionId);
		if (null == cSession)
			throw new Exception("Invalid session ID - " + strSessionId + ","
					+ strImageURL);
		cSessionInfo = cSession.getSessionInfo();
	} // if using a session ID as the session/image URL
	else {
		cSessionInfo = new PxImageSupport.SessionInfo();
		if (null != strJournalXML)
			cSessionInfo.m_abyJournal = PxJournal.ParseJournalXML(strJournalXML,
					m_cImageSupport);
		else
			cSessionInfo.m_abyJournal = null;
		cSessionInfo.m_strImageURL = strImageURL;
		cSessionInfo.m_strImageId = null;
		cSessionInfo.m_strSessionId = null;
	} // if not a session ID

	cInfo = m_cImageSupport.GetPreEditImageInfo(cSessionInfo, nWidth, nHeight,
	    strEditOptions, this);
	return "<?xml version=\"1.0\"?>\n" + "<PxImageInfo>\n"
			+ "\t<PixelWidth>" + cInfo.m_imageWidth + "</PixelWidth>\n"
			+ "\t<PixelHeight>" + cInfo.m_imageHeight + "</PixelHeight>\n"
			+ "</PxImageInfo>\n";
} // GetPreEditImageInfo()


/**
 * This call returns the rendered image dimensions.
 * @param strImageURL is the name of the image
 * @param strJournalXML is the optional starting journal state (if non-null - else null)
 * @param strOptions is an optional list of extra options for the image support
* @throws Exception if something goes wrong
 */
public String GetRenderedImageInfo(String strImageURL, String strJournalXML, String strOptions)
throws Exception {
	PxSession cSession;
	PxImageSupport.ImageInfo cInfo;
	PxImageSupport.SessionInfo cSessionInfo;

	if (strImageURL.indexOf("sess:") == 0) {
		String strSessionId;

		strSessionId = strImageURL.substring("sess:".length());
		cSession = PxSession.getSessionBySessionId(m_cDB, strSessionId);
		if (null == cSession)
			throw new Exception("Invalid session ID - " + strSessionId + ","
					+ strImageURL);
		cSessionInfo = cSession.getSessionInfo();
	} // if using a session ID as the session/image URL
	else {
		cSessionInfo = new PxImageSupport.SessionInfo();
		if (null != strJournalXML)
			cSessionInfo.m_abyJournal = PxJournal.ParseJournalXML(strJournalXML,
					m_cImageSupport);
		else
			cSessionInfo.m_abyJournal = null;
		cSessionInfo.m_strImageURL = strImageURL;
		cSessionInfo.m_strImageId = null;
		cSessionInfo.m_strSessionId = null;
	} // if not a session ID

	cInfo = m_cImageSupport.GetRenderedImageInfo( cSessionInfo, strOptions, this);
	return "<?xml version=\"1.0\"?>\n" +
            "<PxImageInfo>\n" +
			"\t<PixelWidth>" + cInfo.m_imageWidth + "</PixelWidth>\n" +
			"\t<PixelHeight>" + cInfo.m_imageHeight + "</PixelHeight>\n" +
			"</PxImageInfo>\n";
} // GetRenderedImageInfo()


/**
 * This call returns the undo info list associated with the requested image
 * @param strImageURL is the name of the image
 * @param strJournalXML is the optional starting journal state (if non-null - else null)
 * @param strOptions is an optional list of extra options for the image support
 * @return the undo info if all goes well
 * @throws Exception if something goes wrong
 */
public String GetUndoInfoList( String strImageURL, String strJournalXML, String strOptions)
    throws Exception {
	PxSession cSession;
	PxImageSupport.SessionInfo cSessionInfo;
    String              strResult;
    
	if (strImageURL.indexOf( "sess:") == 0) {
		String strSessionId;

		strSessionId = strImageURL.substring( "sess:".length());
		cSession = PxSession.getSessionBySessionId(m_cDB, strSessionId);
		if (null == cSession)
			throw new Exception( "Invalid session ID - " + strSessionId + "," + strImageURL);
		cSessionInfo = cSession.getSessionInfo();
	} // if using a session ID as the session/image URL
	else {
		cSessionInfo = new PxImageSupport.SessionInfo();
		if (null != strJournalXML)
			cSessionInfo.m_abyJournal = PxJournal.ParseJournalXML( strJournalXML, m_cImageSupport);
		else
			cSessionInfo.m_abyJournal = null;
		cSessionInfo.m_strImageURL = strImageURL;
		cSessionInfo.m_strImageId = null;
		cSessionInfo.m_strSessionId = null;
	} // if not a session ID
    strResult = m_cImageSupport.GetUndoInfoList( cSessionInfo, strOptions, this);
	return strResult;
} // GetUndoInfoList()


public void release() throws Exception {
    m_cDB.close();
} // release()

} // class PxDirect
