/*
 * Handles image-server commands sent over HTTP: creating and copying editing sessions, rendering
 * plain or edited images, managing session journals, building and editing print pages and layouts,
 * and rendering text images. Each public on* method reads request parameters, calls the PxDirect
 * held in m_cDirect or the image support object, and writes the reply through m_con with a
 * matching content type. Image commands share three steps. First, If-Modified-Since handling may
 * end the request with a not-modified reply. Second, a size, secret-word and referrer gate
 * (ValidateRequest) may already have written a substitute image. Third, expandJournal turns
 * compact edit strings into journal XML. Content strings that start with "sess:" stand for the
 * image and journal of a stored session.
 */
package com.telvefen.core;

import com.telvefen.exception.PxEditException;

import gnu.regexp.RE;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.NodeList;

/**
 * Most commands that return an identifier or a size reply in one of two forms: a small XML
 * document when CheckAcceptType accepts text/xml, or otherwise a plain-text line such as
 * "SessionID=<id>" or "width,height".
 */
public class PxImageServerHandler extends PxCommandHandler
{
    /**
     * Created once in the constructor from the same image support and connection given to the
     * superclass. Nearly every command uses it for session creation, rendering, journal access and
     * cache clearing.
     */
    protected PxDirect m_cDirect;

    public PxImageServerHandler(ServletContext pxServletContext, PxWebContext pxWebContext, 
                                Connection pxConnection, PxImageSupport pxSupport)
        throws Exception
    {
        super(pxServletContext, pxWebContext, pxConnection, pxSupport);
        // The site key is read as an object from the application properties and cast to PxCrypto.
        // A value of another type throws ClassCastException here, so the constructor fails and no
        // handler is built.
        m_cDirect = new PxDirect(pxSupport, pxConnection, 
            (PxCrypto)pxWebContext.getAppPropertyObject("telvefen.site.key.binary"), pxWebContext.getAppProperties());
    }

    /**
     * Sets the reply's modified time and reports whether the client's cached copy is still
     * current. The time is the stored time of pathRef, or the current time when pathRef is null or
     * its time is unknown (-1). Returns true once a not-modified reply has been set, so the caller
     * must return without writing a body.
     */
    private boolean checkModifiedImage(String pathRef)
    {
        long lModifiedTime = -1;
        if (pathRef != null)
            lModifiedTime = m_cImageSupport.getModifiedTime(pathRef);
        if (lModifiedTime != -1) 
            m_con.setModifiedTime(lModifiedTime);
        else
            m_con.setModifiedTime(System.currentTimeMillis());
        String header = m_con.getRequest().getHeader("If-Modified-Since");
        long            lIfModifiedSince = -1;
        try {
            // The shared formatter is cloned before parsing because SimpleDateFormat keeps parse
            // state and is not thread-safe. A missing header makes parse throw, and the catch
            // leaves lIfModifiedSince at -1.
            Date    cIfModifiedSinceDate = ((SimpleDateFormat) sm_RFC822_formatter.clone()).parse(header);
            lIfModifiedSince = cIfModifiedSinceDate.getTime();
        }
        catch (Exception ex) {}
        if (lIfModifiedSince != -1) {
            // With no known modified time, any parseable If-Modified-Since header yields
            // not-modified. The text-image commands pass null, so for them any request that
            // carries a valid date gets no body.
            if (lModifiedTime == -1) {
                m_con.setNotModified();
                return true;
            }
            else if (lModifiedTime / 1000 <= lIfModifiedSince / 1000)  {
                m_con.setNotModified();
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a session from partner code P, partner user U and content information I, passing
     * null as the fourth argument. The new ID goes back as a PxCreateSession XML document, or as
     * "SessionID=<id>" in plain text.
     */
    public void onCreateSession()
        throws Exception
    {
        String  strPartnerCode = getStrParam("P");
        String  strPartnerUserID = getStrParam("U");
        String  strContentInfo = getStrParam("I");
        String  strSessionID = m_cDirect.CreateSession(strPartnerCode, strPartnerUserID, strContentInfo, null);

        if (CheckAcceptType("text/xml"))
        {
            m_con.setContentType("text/xml");
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\"?>\n");
            sb.append("<!DOCTYPE PxCreateSession>\n");
            sb.append("<PxCreateSession>\n");
            sb.append(" <SessionID>");
            sb.append(strSessionID);
            sb.append("</SessionID>\n");
            sb.append("</PxCreateSession>");
            m_con.printString(sb.toString());
        }
        else
        {
            m_con.setContentType("text/plain");
            StringBuffer sb = new StringBuffer();
            sb.append("SessionID=");
            sb.append(strSessionID);
            m_con.printString(sb.toString());
        }
    }

    /**
     * Builds a second session owned by the same partner user as an existing one. An unknown old ID
     * throws before anything is created. The reply matches onCreateSession but uses the root
     * element PxCopySession.
     */
    public void onCopySession()
        throws Exception
    {
        // Copy a Telvefen session - creates a new one based on an existing session.
        String      strOldSessionID;
        PxSession   pOldSession;
        PxUser      pUser;
        String      strNewSessionID;
        String      strNewInfo;

        strOldSessionID = getStrParam("ID");

        pOldSession = PxSession.getSessionBySessionId(m_cDb, strOldSessionID);
        if (pOldSession == null)
        {
            throw new Exception("Invalid session ID - " + strOldSessionID);
        }

        // The owner is found through the old session's user ID, and the owner's partner code and
        // partner user ID are reused, so both sessions belong to one user record.
        pUser = PxUser.getUserByUserId(m_cDb, pOldSession.m_iUserId);
        strNewInfo = "sess:" + strOldSessionID;         // use the journal of an existing session
        strNewSessionID = m_cDirect.CreateSession(pUser.m_strPartnerCode, pUser.m_strPartnerUserID, strNewInfo, null);

        if (CheckAcceptType("text/xml"))
        {
            m_con.setContentType("text/xml");
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\"?>\n");
            sb.append("<!DOCTYPE PxCopySession>\n");
            sb.append("<PxCopySession>\n");
            sb.append(" <SessionID>");
            sb.append(strNewSessionID);
            sb.append("</SessionID>\n");
            sb.append("</PxCopySession>");
            m_con.printString(sb.toString());
        }
        else
        {
            m_con.setContentType("text/plain");
            StringBuffer sb = new StringBuffer();
            sb.append("SessionID=");
            sb.append(strNewSessionID);
            m_con.printString(sb.toString());
        }
    }

    /**
     * Picks the context string that is passed to rendering. It is the HTTP Referer header when the
     * site property loaderPassReferrer equals YES in any letter case, and otherwise the CI
     * parameter. Either may be null when the header or parameter is absent.
     */
    protected String getContextInformation()
        throws Exception
    {
        String strContextInformation = null;

        // The application property loaderPassReferrer indicates that the HTTP
        // Referer header should be used instead of the context information
        // parameter. The setting is stored on a per site basis.
        String passReferrer = m_con.getAppProperty("telvefen.site.loaderPassReferrer");
        if ((passReferrer != null) && (passReferrer.compareToIgnoreCase("YES") == 0)) {
            // Retrieve the headers and echo to debug in the log.
            HttpServletRequest request = m_con.getRequest();
            // In referrer mode every request header is written to the debug log before Referer is
            // read, so the log shows exactly what the client sent.
            Enumeration headers = request.getHeaderNames();
            if (headers.hasMoreElements()) {
                m_con.log(PxUtility.LOG_LEVEL_DEBUG, "HEADERS:");
                while (headers.hasMoreElements()) {
                    String tempHeader = (String)headers.nextElement();
                    m_con.log(PxUtility.LOG_LEVEL_DEBUG, "  " + tempHeader + ": " + request.getHeader(tempHeader));
                }
            }
            strContextInformation = request.getHeader("Referer");
        }
        else {
            strContextInformation = getStrParam("CI");
        }
        return strContextInformation;
    }

    /**
     * Serves a session's edited image through GetImage with caching requested. An ID that is not
     * already a path reference gets the "sess:" prefix, so "123" becomes "sess:123", and GetImage
     * then takes its modified time from the session. Fmt defaults to JPEG.
     */
    public void onGetEditedImage()
        throws Exception
    {
        String  strSessionId = getStrParam("ID");
        int     iWidth = getIntParam("width");
        int     iHeight = getIntParam("height");
        String  strFormat = getStrParam("Fmt");
        int     iQuality = getIntParam("Q");
        String  strPadColor = getStrParam("Pad");
        String  strContextInformation = getContextInformation();

        if (!PxUtility.isPathRef(strSessionId)) {
            strSessionId = "sess:" + strSessionId;
        }

        if (null == strFormat)
            strFormat = "JPEG";
        GetImage(strSessionId, iWidth, iHeight, strFormat, iQuality, strPadColor, strContextInformation, true);
    }

    /**
     * Turns a fraction string into a whole number by scaling by 100 and adding 0.5 before
     * truncating. For example, "0.125" gives 12.5 + 0.5 = 13.0, which becomes 13, and "0.25" gives
     * 25. Text that is not a number throws NumberFormatException, which passes up through
     * expandJournal.
     */
    protected static int getPercent(String strPercentVal)
    {
        return (int)(Float.parseFloat(strPercentVal) * 100.0 + 0.5);
    }

    /**
     * Converts a compact edit string into journal XML, appended after the items of existingJournal
     * when one is given. Each letter is one operation. The letters e, w, c, t, h and b take
     * arguments that run up to the next ';', and any other character is skipped silently. For
     * example, "rc0.1,0.2,0.5,0.5;g" gives rotateCW, then a crop with XPosition 10, YPosition 20,
     * XSize 50 and YSize 50, then convertGray, all inside one Journal element.
     */
    protected String expandJournal(String compactJournal, String existingJournal)
        throws Exception
    {
        String strJournal = null;

        int     i, iLength;

        // The existing journal is cut just before its closing tag so that new items follow its own
        // items; the closing tag is added back after the loop. A journal without "</Journal>" is
        // rejected.
        if (existingJournal != null) {
            int iEndTag = existingJournal.indexOf("</Journal>");
            if (iEndTag == -1) {
                throw new Exception("Invalid initial journal specified - " + existingJournal);
            }
            strJournal = existingJournal.substring(0, iEndTag);
        } else {
            strJournal = "<Journal>";
        }

        // A null edit string adds nothing. The result is then the existing journal unchanged, or
        // "<Journal></Journal>" when there is none.
        if (compactJournal == null)  compactJournal = "";

        for (i = 0, iLength = compactJournal.length (); i < iLength; i++)
        {
            char c = compactJournal.charAt (i);
            switch (c)
            {
            // The coloured-edges option takes one or six comma-separated arguments. With one,
            // "eframe1;" gives EdgesName frame1, BlendMode normal, Opacity 100 and edge colour
            // 255,255,255. With six, the order is name, blend mode, opacity, red, green, blue. Any
            // other count throws.
            case 'e':
                // colored edges effect
                int iEdgesStart = i + 1;
                int iEdgesEnd = compactJournal.indexOf(";", iEdgesStart);
                // indexOf returns -1 when no ';' follows, and -1 is below the start index, so an
                // unterminated argument list throws. A ';' directly after the letter passes the
                // check and gives an empty argument string.
                if (iEdgesEnd < iEdgesStart)
                    throw new Exception("Invalid cooledges specification in compact journal");
                else {
                    String  edgesAttribute = compactJournal.substring(iEdgesStart, iEdgesEnd);
                    i = iEdgesEnd; // point to last character of option string, for's i++ will take us to next op
                    String[]    pieces = PxUtility.splitString(edgesAttribute, ",");
                    if (pieces.length == 1) {
                        strJournal += "<JournalItem Type='cooledges'><EdgesName>" + pieces[0] + "</EdgesName>" +
                                    "<BlendMode>normal</BlendMode>" + "<Opacity>100</Opacity>" +
                                    "<EdgesRed>255</EdgesRed>" + "<EdgesGreen>255</EdgesGreen>" + "<EdgesBlue>255</EdgesBlue>" +
                                    "</JournalItem>";
                    } else if (pieces.length == 6) {
                        strJournal += "<JournalItem Type='cooledges'>" +
                                    "<EdgesName>" + pieces[0] + "</EdgesName>" +
                                    "<BlendMode>" + pieces[1] + "</BlendMode>" +
                                    "<Opacity>" + pieces[2] + "</Opacity>" +
                                    "<EdgesRed>" + pieces[3] + "</EdgesRed>" +
                                    "<EdgesGreen>" + pieces[4] + "</EdgesGreen>" +
                                    "<EdgesBlue>" + pieces[5] + "</EdgesBlue>" +
                                    "</JournalItem>";
                    } else {
                        throw new Exception("Invalid number of parameters in cooledges specification");
                    }
                }
                break;
            case 'r':
                // rotate clockwise
                strJournal += "<JournalItem Type='rotateCW'/>";
                break;
            case 'a':
                // auto correct
                strJournal += "<JournalItem Type='autoFix'/>";
                break;
            case 'g':
                // convert to grayscale
                strJournal += "<JournalItem Type='convertGray'/>";
                break;
            // The watermark option takes exactly two arguments, file then position, copied as
            // given. For example, "wmark,center;" gives WatermarkFile mark and Position center.
            case 'w':
            {
                // watermark
                int iWatermarkStart = i + 1;
                int iWatermarkEnd = compactJournal.indexOf(";", iWatermarkStart);
                if (iWatermarkEnd < iWatermarkStart)
                    throw new Exception("Invalid watermark specification in compact journal");
                else {
                    String  watermarkAttribute = compactJournal.substring(iWatermarkStart, iWatermarkEnd);
                    i = iWatermarkEnd; // point to last character of option string, for's i++ will take us to next op
                    String[]    pieces = PxUtility.splitString(watermarkAttribute, ",");
                    if (2 == pieces.length) {
                        strJournal += "<JournalItem Type='watermark'><WatermarkFile>" + pieces[0] + "</WatermarkFile>" +
                                    "<Position>" + pieces[1] + "</Position>" +
                                    "</JournalItem>";
                    } else {
                        throw new Exception("Invalid number of parameters in watermark specification");
                    }
                }
                break;
            }
            case 'l':
                // rotate counterclockwise
                strJournal += "<JournalItem Type='rotateCCW'/>";
                break;

            case 'm':
                // mirror
                strJournal += "<JournalItem Type='mirror'/>";
                break;

            case 'f':
                // flip
                strJournal += "<JournalItem Type='flip'/>";
                break;

            case 's':
                // sepia
                strJournal += "<JournalItem Type='sepia'/>";
                break;

            // The crop option takes exactly four fractions: x offset, y offset, width and height
            // of the region. Each is scaled through getPercent, and both unit fields are fixed at
            // 10000.
            case 'c':
            {
                int iCropStart = i + 1;
                int iCropEnd = compactJournal.indexOf(";", iCropStart);
                if (iCropEnd < iCropStart)
                    throw new Exception("Invalid crop specification in compact journal");
                else
                {
                    String  cropAttribute = compactJournal.substring (iCropStart, iCropEnd);
                    i = iCropEnd; // point to last character of option string, for's i++ will take us to next op

                    String[]    params = PxUtility.splitString(cropAttribute, ",");

                    if (4 != params.length)
                        throw new Exception("Invalid number of parameters in crop specification");

                    // xOffset, yOffset, xSize, ySize -- all fractions of the image
                    strJournal += "<JournalItem Type='crop'><XUnits>10000</XUnits><YUnits>10000</YUnits>" +
                                 "<XPosition>" + getPercent(params[0]) + "</XPosition>" +
                                 "<YPosition>" + getPercent(params[1]) + "</YPosition>" +
                                 "<XSize>" + getPercent(params[2]) + "</XSize>" +
                                 "<YSize>" + getPercent(params[3]) + "</YSize>" +
                                 "</JournalItem>";
                }
                break;
            }
            // The tone option takes two arguments, brightness then contrast, copied as text. For
            // example, "t10,-5;" gives Brightness 10 and Contrast -5.
            case 't':
            {
                int iToneStart = i + 1;
                int iToneEnd = compactJournal.indexOf(";", iToneStart);
                if (iToneEnd < iToneStart)
                    throw new Exception("Invalid tone specification in compact journal");
                else
                {
                    String  toneAttribute = compactJournal.substring (iToneStart, iToneEnd);
                    i = iToneEnd; // point to last character of option string, for's i++ will take us to next op
                    String[]    pieces = PxUtility.splitString(toneAttribute, ",");
                    if (2 == pieces.length) {
                        strJournal += "<JournalItem Type='toneAdjust'><Brightness>" + pieces[0] + "</Brightness>" +
                                    "<Contrast>" + pieces[1] + "</Contrast>" +
                                    "</JournalItem>";
                    } else {
                        throw new Exception("Invalid number of parameters in tone specification");
                    }
                }
                break;
            }
            // The whole text up to ';' becomes Sharpness without being split on commas. For
            // example, "h3;" gives Sharpness 3.
            case 'h':
            {
                int iSharpenStart = i + 1;
                int iSharpenEnd = compactJournal.indexOf(";", iSharpenStart);
                if (iSharpenEnd < iSharpenStart)
                    throw new Exception("Invalid sharpen specification in compact journal");
                else
                {
                    String  sharpenAttribute = compactJournal.substring (iSharpenStart, iSharpenEnd);
                    i = iSharpenEnd; // point to last character of option string, for's i++ will take us to next op
                    strJournal += "<JournalItem Type='sharpen'><Sharpness>" + sharpenAttribute + "</Sharpness>" +
                                    "</JournalItem>";
                    // This break sits in the else branch. The if branch throws, so control never
                    // falls through into the blur case.
                    break;
                }
            }
            // Like sharpen, the blur option copies the whole argument text. For example, "b2;"
            // gives Blurness 2.
            case 'b':
            {
                int iBlurStart = i + 1;
                int iBlurEnd = compactJournal.indexOf(";", iBlurStart);
                if (iBlurEnd < iBlurStart)
                    throw new Exception("Invalid blur specification in compact journal");
                else
                {
                    String  blurAttribute = compactJournal.substring (iBlurStart, iBlurEnd);
                    i = iBlurEnd; // point to last character of option string, for's i++ will take us to next op
                    strJournal += "<JournalItem Type='blur'><Blurness>" + blurAttribute + "</Blurness>" +
                                    "</JournalItem>";
                    break;
                }
            }
            }
        }

        strJournal += "</Journal>";

        // The debug log records both the compact input and the XML produced, which lets a
        // malformed edit string be traced to its result.
        m_con.log(PxUtility.LOG_LEVEL_DEBUG, "compact journal '" + compactJournal + "' converted to '" +strJournal + "'");

        return strJournal;
    }

    public void onRenderImage()
        throws Exception
    {
        // allow If-Modified-Since checking.
        if (checkModifiedImage(getStrParam("I")))
            return;
        String  strContentInformation;
        String  strContentInfo = getStrParam("I");
        int     iWidth = getIntParam("width");
        int     iHeight = getIntParam("height");
        String  strFormat = getStrParam("Fmt");
        int     iQuality = getIntParam("Q");
        String  strPadColor = getStrParam("Pad");
        String  strJournal = null;
        byte[]  abyImage;

        strContentInformation = getContextInformation();

        if (strContentInfo.indexOf("sess:") == 0)
        {
            String  strSessionID = strContentInfo.substring (5);
            PxSession cSession;

            cSession = PxSession.getSessionBySessionId(m_cDb, strSessionID);
            if (cSession == null)
            {
                throw new Exception("Invalid session ID - " + strSessionID + "," + strContentInfo);
            }
            strContentInfo = cSession.getSessionInfo().m_strImageURL;
            strJournal = m_cDirect.GetSessionJournalXML(strSessionID, false);
        }

        // The journal always passes through expandJournal, so a plain image with no OP still
        // renders with "<Journal></Journal>".
        strJournal = expandJournal(getStrParam("OP"), strJournal);

        if (null == strFormat)
            strFormat = "JPEG";

        // ValidateImageRequest may already have written a substitute image or nothing at all.
        // Returning here without rendering leaves that reply as it is.
        if (!ValidateImageRequest(iWidth, iHeight))
            return;
        Color   cBackground = PxUtility.getColor(strPadColor);
        // The padding colour, journal and context string are all handed to PxDirect. A null result
        // throws, so callers never get an empty image body.
        abyImage = m_cDirect.RenderImage(strContentInfo, strJournal, iWidth, iHeight, strFormat, iQuality, cBackground, strContentInformation);

        if (null != abyImage)
        {
            String  strContentType;
            strContentType = getContentType(strFormat);
            m_con.setContentType(strContentType);
            m_con.returnArray(abyImage);
        }
        else
        {
            throw new Exception("renderImage failed");
        }
    }

    public void onGetImage()
        throws Exception
    {
        String  strContentInfo = getStrParam("I");
        int     iWidth = getIntParam("width");
        int     iHeight = getIntParam("height");
        String  strFormat = getStrParam("Fmt");
        int     iQuality = getIntParam("Q");
        String  strPadColor = getStrParam("Pad");
        String  strContextInformation = getContextInformation();

        if (null == strFormat)
            strFormat = "JPEG";

        GetImage(strContentInfo, iWidth, iHeight, strFormat, iQuality, strPadColor, strContextInformation, true);
    }

    // Looks up a partner property first in the database, and then in the
    // servlet configuration if it is not found in the database.
    protected String GetPartnerProperty(String strName)
    {
        String  strConfig;
        // The partner code comes from the site property telvefen.site.partner.code and falls back
        // to BPIX when that property is not set.
        String  strPartner = m_con.getAppProperty("telvefen.site.partner.code");
        if (null == strPartner)
            strPartner = "BPIX";
        String  strProperty = null;
        
        // Try to get properties normally, checking database first.
        if (null != m_cDb) {
            try {
                // Any failure in the database lookup, including an unknown partner code, is
                // swallowed so that the configuration fallback below still runs.
                strProperty = PxPartner.getPartnerByPartnerCode(m_cDb, strPartner).getProperty(strName);
            } catch (Exception ex) {
            }
        }

        if (strProperty == null) {
            // The fallback key combines partner code and property name. For example, MaxImageDim
            // for BPIX becomes telvefen.partner.BPIX.MaxImageDim.
            StringBuffer sb = new StringBuffer();
            sb.append("telvefen.partner.");
            sb.append(strPartner);
            sb.append(".");
            sb.append(strName);
            strConfig = sb.toString();
            strProperty = m_con.getAppProperty(strConfig);
        }

        return strProperty;
    }

    /**
     * Returns 1 when the request may proceed, 0 when it fails the size and secret-word check, and
     * -1 when a referrer substitute image has already been written. The size check comes first,
     * and a size failure returns 0 before the referrer is looked at.
     */
    protected short ValidateRequest(int iWidth, int iHeight)
        throws Exception
    {
        int     iMaxImageDim = 0;
        String  strSecretWord;
        boolean bValid = true;
        // MaxImageDim is read only when there is a database connection. A missing or non-numeric
        // value leaves 0, which means no size limit of its own.
        if (null != m_cDb)
        {
            try
            {
                String  strMaxDim;
                strMaxDim = GetPartnerProperty("MaxImageDim");
                iMaxImageDim = Integer.parseInt(strMaxDim);
            }
            catch (Exception ex) 
            {
            }
        }
        strSecretWord = GetPartnerProperty("SecretWord");
        // Limits apply only when the partner has a maximum dimension or a secret word. With only a
        // secret word, the limit becomes 800. A width or height of -1 (full size) always counts as
        // too large. For example, with limit 800, 1024x600 fails unless SWd equals the secret
        // exactly, matching letter case, while 640x480 passes.
        if (iMaxImageDim != 0 || strSecretWord != null)
        {
            String  strSecretWordHttp;
            // The debug line shows only whether a secret word is set, never its text.
            m_con.log(PxUtility.LOG_LEVEL_DEBUG, "iMaxImageDim=" + Integer.toString(iMaxImageDim) + ", strSecretWord=" + (strSecretWord != null ? "(set)" : "null"));
            if (iMaxImageDim == 0)
                iMaxImageDim = 800;
            if (iWidth > iMaxImageDim || iWidth == -1 || iHeight > iMaxImageDim || iHeight == -1)
            {
                bValid = false;
                if (null != strSecretWord)
                {
                    strSecretWordHttp = getStrParam("SWd");
                    if (null != strSecretWordHttp && strSecretWord.compareTo(strSecretWordHttp) == 0)
                        bValid = true;
                }
            }
        }
        if (!bValid)
            return 0;
        else {
            m_con.log(PxUtility.LOG_LEVEL_DEBUG, "Passed image size test");
        }

        // Perform referrer validation as needed.
        String referrerValidation = GetPartnerProperty("ValidateReferrer");
        String referrer = m_con.getRequest().getHeader("Referer");
        if ((referrerValidation != null) &&
            (referrerValidation.compareToIgnoreCase("YES") == 0)) {
            bValid = false;
            if (referrer != null) {
                // Obtain valid referrer properties.
                // Each valid referrer property is named "ValidReferrer."
                // followed by its number and holds a regular expression to
                // test. The site properties can contain up to 64 regular
                // expressions that are to be tested against the referrer.
                int i = 1;
                // Patterns are tried as ValidReferrer.1, .2 and so on up to .64, and the first
                // undefined number ends the search. So with .1, .2 and .4 defined, .4 is never
                // tried.
                for (; i <= 64; i++) {
                    String regExp = GetPartnerProperty("ValidReferrer." + Integer.toString(i));
                    if (regExp != null) {
                        m_con.log(PxUtility.LOG_LEVEL_DEBUG, "Testing " + referrer + " against " + regExp);
                        // Each pattern is compiled from its property text on every request. A
                        // pattern that gnu.regexp cannot compile throws from here and fails the
                        // request.
                        RE regExpValidation = new RE(regExp);
                        if (regExpValidation.getMatch(referrer) != null) {
                            bValid = true;
                            m_con.log(PxUtility.LOG_LEVEL_DEBUG, "Got match");
                            break;
                        }
                        else {
                            m_con.log(PxUtility.LOG_LEVEL_DEBUG, "Didn't match");
                        }
                    }
                    else {
                        break;
                    }
                }
                // i > 1 means at least one pattern was defined and none matched. If
                // ValidReferrer.1 is undefined, the loop breaks with i still 1 and the request
                // passes despite the flag. A non-matching referrer gets the
                // ReferrerSubstituteImage file as image/jpeg and a result of -1, or an exception
                // when no such file is configured.
                if (!bValid && (i > 1)) {
                    String strSubstituteImagePath;
                    strSubstituteImagePath = GetPartnerProperty("ReferrerSubstituteImage");
                    if (strSubstituteImagePath != null) {
                        DataInputStream pInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(strSubstituteImagePath)));
                        // The buffer is sized from the file length, and readFully fills it
                        // completely or throws if the file is shorter than that.
                        byte[] abyImageData = new byte[(int)(new File(strSubstituteImagePath).length())];
                        pInputStream.readFully(abyImageData);
                        pInputStream.close();
                        m_con.setContentType("image/jpeg");
                        m_con.returnArray(abyImageData);
                        return -1;
                    }
                    else {
                        throw new Exception("Invalid referrer for image request (" + referrer + ")");
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Turns the outcome of ValidateRequest into a yes/no answer for image commands. true means go
     * on to render. false means the reply is already written: either the referrer substitute, or
     * for outcome 0 the SubstituteImage file sent as image/jpeg. Outcome 0 with no SubstituteImage
     * configured throws.
     */
    protected boolean ValidateImageRequest(int iWidth, int iHeight)
        throws Exception
    {
        String  strSubstituteImagePath;
        short    sRequestValid;

        sRequestValid = ValidateRequest(iWidth, iHeight);
        if (sRequestValid == -1)
        {
            return false;
        }
        else if (sRequestValid == 0)
        {
            strSubstituteImagePath = GetPartnerProperty("SubstituteImage");
            if (null != strSubstituteImagePath)
            {
                DataInputStream pInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(strSubstituteImagePath)));
                byte[] abyImageData = new byte[(int)(new File(strSubstituteImagePath).length())];
                pInputStream.readFully(abyImageData);
                pInputStream.close();
                m_con.setContentType("image/jpeg");
                m_con.returnArray(abyImageData);
                return false;
            }
            else
            {
                throw new Exception("The request failed due to invalid privileges.");
            }
        }
        return true;
    }

    // gets the watermark from properties using the same methodolgy
    // as the substitute image if not specified
    protected String GetWaterMark(int iWidth, int iHeight) throws Exception
    {
        String  strWaterMark;
        short   sRequestValid;

        // Maps each ValidateRequest outcome to a watermark for print pages. It returns null when a
        // referrer substitute has already been sent, the WaterMark property when the size or
        // secret check fails (throwing if it is absent), and "" when the request passes. So an
        // oversized print page is rendered with a watermark instead of being replaced.
        sRequestValid = ValidateRequest(iWidth, iHeight);
        if (sRequestValid == -1)
        {
            return null;
        }
        else if (sRequestValid == 0)
        {
            strWaterMark = GetPartnerProperty("WaterMark");
            if (null != strWaterMark)
            {
                return strWaterMark;
            }
            else
            {
                throw new Exception("The request failed due to invalid privileges.");
            }
        }
        return "";
    }

    /**
     * Serves content as a rendered image without a journal. In order it handles If-Modified-Since
     * against the image or session time, runs the validation gate, renders, and records large
     * session renders in the log table.
     */
    protected void GetImage(String strContentInfo, int iWidth, int iHeight, String strFormat, int iQuality, 
                            String strPadColor, String strContextInformation, boolean bCache)
        throws Exception
    {
        byte[]  abyImage;

        // Honour If-Modified-Since against the image or session modification time.
        long lModifiedTime;
        // Content without the "sess:" prefix takes its modified time from the image itself.
        // Session content uses the session's time, looked up by the ID after the five-character
        // prefix.
        if (strContentInfo.indexOf("sess:") != 0)
            lModifiedTime = m_cDirect.GetModifiedTime(strContentInfo);
        else
            lModifiedTime = m_cDirect.GetSessionModifiedTime (strContentInfo.substring(5));
        long   lIfModifiedSince = -1;
        try {
           // A missing header makes getHeader return null and parse throw NullPointerException,
           // and an unreadable date throws ParseException. Both leave lIfModifiedSince at -1.
           lIfModifiedSince = ((SimpleDateFormat) sm_RFC822_formatter.clone()).parse(m_con.getRequest().getHeader("If-Modified-Since")).getTime();
        }
        catch (ParseException | NullPointerException ex) {  }

        // check if file was modified after
        if (lModifiedTime < 0) {
            // no modification time known, use the configured image lifetime
            long lTime = System.currentTimeMillis();
            m_con.setModifiedTime(lTime);
            // ImageLifetime is given in seconds and converted to milliseconds. For example, with
            // 3600 the window is 3,600,000 ms: a header 600,000 ms old gets not-modified, and one
            // 4,000,000 ms old gets a new render. A missing or non-numeric property makes
            // parseLong throw NumberFormatException, so the request fails.
            long lCacheMSec = Long.parseLong(m_con.getAppProperty("telvefen.site.caching.ImageLifetime")) * 1000;
            if (lIfModifiedSince <=0 || ((lTime - lIfModifiedSince) >= lCacheMSec)) {
                // its modified, do nothing
            }
            else {
                m_con.setNotModified();
                return; // then no action
            }
        }
        else {
            m_con.setModifiedTime(lModifiedTime);
            // The modified time is cut to whole seconds before comparing. For example, 12,345,678
            // ms becomes 12,345,000, so a header of 12,345,000 or later gets not-modified.
            if (lIfModifiedSince > 0 && lIfModifiedSince >= lModifiedTime / 1000 * 1000) { // same or less than
                m_con.setNotModified(); // not modified, send back nothing.
                return;
            }
            // else no if modified since sent, so get all.
        }

        // Validation runs only after the cache check, so not-modified replies skip the size,
        // secret and referrer checks.
        if (!ValidateImageRequest(iWidth, iHeight))
            return;
        Color   cBackground = PxUtility.getColor(strPadColor);
        abyImage = m_cDirect.RenderImage(strContentInfo, null, iWidth, iHeight, strFormat, iQuality, cBackground, strContextInformation);

        if (null != abyImage)
        {
            String  strContentType;
            strContentType = getContentType(strFormat);
            m_con.setContentType(strContentType);
            m_con.returnArray(abyImage);

            if (strContentInfo.indexOf("sess:") == 0) {
                String sSessionID = strContentInfo.substring (5);
                // After a session image is sent, a render that is full size (-1) or wider or
                // taller than 640 is logged as "RSI,<session>,<width>,<height>". For example,
                // 800x600 is logged as "RSI,77,800,600" for session 77, while 640x480 is not
                // logged.
                if  (iWidth == -1 || iHeight == -1 || iWidth > 640 || iHeight > 640) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("RSI,");
                    sb.append(sSessionID);
                    sb.append(",");
                    sb.append(iWidth); 
                    sb.append(",");
                    sb.append(iHeight);
                    PxLogEntry.newLogEntry(m_cDb, sb.toString());
                }
            }
        }
        else
        {
            throw new Exception("getEditedImage failed");
        }
    }

    /**
     * Returns a session's journal as XML with caching disabled and logs "GSJ,<id>". With no RAW
     * parameter the second argument is true. Any RAW value, even an empty one, passes false.
     */
    public void onGetSessionJournalXML()
        throws Exception
    {
        String          strSessionID;
        String          strJournalXML;

        strSessionID = getStrParam("ID");

        strJournalXML = m_cDirect.GetSessionJournalXML(strSessionID, null == getStrParam("RAW"));
        m_con.setNoCache();
        m_con.setContentType("text/xml");
        m_con.printString(strJournalXML);
        PxLogEntry.newLogEntry(m_cDb, "GSJ," + strSessionID);
    }

    /**
     * Returns the session's stored binary journal unchanged with caching disabled. A session with
     * no journal gets a zero-length body instead of an error.
     */
    public void onGetSessionJournal()
        throws Exception
    {
        String          strSessionID;
        PxSession       cSession;

        strSessionID = getStrParam("ID");
        cSession = PxSession.getSessionBySessionId(m_cDb, strSessionID);
        if (cSession == null)
        {
            throw new Exception("Invalid session ID - " + strSessionID);
        }

        byte[]          abyJournal = cSession.m_abyJournal;
        if (null == abyJournal)
            abyJournal = new byte[0];
        m_con.setNoCache();
        m_con.setContentType("application/x-binary-journal");
        m_con.returnArray(abyJournal);
        PxLogEntry.newLogEntry(m_cDb, "GSJ," + strSessionID);
    }

    /**
     * Replaces a session's journal with the XML in Jnl through PxDirect and replies with no
     * content.
     */
    public void onSetSessionJournalXML()
        throws Exception
    {
        String          strSessionID;
        String          strJournalXML;
        strSessionID = getStrParam("ID");

        strJournalXML = getStrParam("Jnl");

        m_cDirect.UpdateSessionJournal(strSessionID, strJournalXML);

        // Return response with no content.
        m_con.setNoContent();
    }

    /**
     * Stores a binary journal sent in armoured text form. Jnl is unarmoured to bytes, and a null
     * result rejects the request before the session is touched. On success the reply is the plain
     * text "0".
     */
    public void onSetSessionJournal()
        throws Exception
    {
        PxSession       cSession;
        String          strSessionID;
        String          strJournalBinary;
        byte[]          abyJournal;
        strSessionID = getStrParam("ID");
        cSession = PxSession.getSessionBySessionId(m_cDb, strSessionID);
        if (cSession == null)
        {
            throw new Exception("Invalid session ID - " + strSessionID);
        }

        strJournalBinary = getStrParam("Jnl");
        abyJournal = PxCrypto.UnarmorBytes(strJournalBinary);
        if (null == abyJournal)
        {
            throw new Exception("Invalid journal specified");
        }

        cSession.m_abyJournal = abyJournal;
        cSession.update();
        // The cached image for "sess:<id>" is dropped after the database update, so the next
        // render loads the new journal instead of reusing output from the old one.
        m_cDirect.UncacheImage("sess:" + cSession.getId());

        m_con.setContentType("text/plain");
        m_con.printString("0");
    }

    /**
     * Renders a session by its bare ID after the validation gate. The format comes from the
     * lower-case parameter fmt, not Fmt. The reply is sent with no-cache, as one session ID can
     * render differently after each edit.
     */
    public void onGetSessionImage()
        throws Exception, SQLException
    {
        int             iWidth;
        int             iHeight;
        int             iQuality;
        String          strSessionID;
        String          strFormat;

        strSessionID = getStrParam("ID");
        iWidth = getIntParam("width");
        iHeight = getIntParam("height");
        strFormat = getStrParam("fmt");

        if (null == strFormat)
            strFormat = "JPEG";
        iQuality = getIntParam("Q");

        if (!ValidateImageRequest(iWidth, iHeight))
            return;

        byte[]          abyEditedImage;
        String          strContextInfo = getContextInformation();
        abyEditedImage = m_cDirect.RenderSessionByID(strSessionID, iWidth, iHeight,
                                                     strFormat, iQuality, null, false,
                                                     strContextInfo);

        if (null != abyEditedImage)
        {
            m_con.setNoCache();
            String  strContentType;
            strContentType = getContentType(strFormat);
            m_con.setContentType(strContentType);
            m_con.returnArray(abyEditedImage);
        }
        else
        {
            throw new Exception("getSessionImage failed");
        }
    }

    /**
     * Returns image information for a session or path reference. An ID that is not a path
     * reference gets the "sess:" prefix. XML clients get PxDirect's XML unchanged; others get
     * "PixelWidth,PixelHeight", for example "1024,768". XML without a PxImageInfo element throws.
     */
    public void onGetSessionImageInfo()
        throws Exception
    {
        String          strSessionID;

        strSessionID = getStrParam("ID");
        if (!PxUtility.isPathRef(strSessionID)) {
            strSessionID = "sess:" + strSessionID;
        }

        String          strImageInfo = m_cDirect.GetImageInfo(strSessionID);

        if (CheckAcceptType("text/xml"))
        {
            m_con.setContentType("text/xml");
            m_con.printString(strImageInfo);
        }
        else
        {
            PxXMLParser parser = new PxXMLParser();
            parser.parse(strImageInfo);
            NodeList nodes;
            String  strPixelWidth = "";
            String  strPixelHeight = "";
    
            nodes = parser.getNode(null, 0, "PxImageInfo");
            if (nodes == null)
            {
                throw new Exception("Invalid XML from GetImageInfo");
            }
            strPixelWidth = parser.getNodeValue(nodes, 0, "PixelWidth");
            strPixelHeight = parser.getNodeValue(nodes, 0, "PixelHeight");
            m_con.setContentType("text/plain");
            StringBuffer sb = new StringBuffer();
            sb.append(strPixelWidth);
            sb.append(",");
            sb.append(strPixelHeight);
            m_con.printString(sb.toString());
        }
    }

    /**
     * Appends one edit (Operation with Args) to a session's binary journal, renders the result,
     * and saves both the journal and the rendered size. Caching is disabled first because each
     * call changes the image behind the same session.
     */
    public void onDoOperation()
        throws Exception, SQLException
    {
        int             iWidth;
        int             iHeight;
        String          strSessionID;
        String          strFormat;
        m_con.setNoCache();
        strSessionID = getStrParam("ID");
        iWidth = getIntParam("width");
        iHeight = getIntParam("height");
        strFormat = getStrParam("fmt");
        if (null == strFormat)
            strFormat = "JPEG";

        String          strBackground = getStrParam("Pad");
        if (null == strBackground)
            strBackground = "FFFFFF";

        PxSession       cSession = PxSession.getSessionBySessionId(m_cDb, strSessionID);
        if (null == cSession)
            throw new Exception("Cannot find session " + strSessionID);

        int                         useCookies = 0;
        int                         i;
        javax.servlet.http.Cookie[] cookies = m_con.getRequest().getCookies();

        // If several UseCookies cookies arrive, the last one wins. A non-numeric value throws
        // NumberFormatException and stops the command.
        if (cookies != null)
        {
            for (i = 0; i < cookies.length; i++)
            {
                if (cookies[i].getName().equals("UseCookies"))
                {
                    useCookies = Integer.parseInt(cookies[i].getValue());
                }
            }
        }

        // A session that has never been rendered has no positive render size. The requested width
        // and height then serve as the size the operation is measured against, and are stored in
        // the session.
        int iRenderWidth = cSession.m_iRenderPixelWidth;
        int iRenderHeight = cSession.m_iRenderPixelHeight;
        if (iRenderWidth <= 0 || iRenderHeight <= 0)
        {
            iRenderWidth = iWidth;
            iRenderHeight = iHeight;
            cSession.m_iRenderPixelWidth = iRenderWidth;
            cSession.m_iRenderPixelHeight = iRenderHeight;
        }

        try
        {
            // AppendOperation returns a new journal array. null is treated as failure, while a
            // PxEditException leaves the journal as it was and the current image is still
            // returned.
            byte[] abyNewJournal = m_cImageSupport.AppendOperation(cSession.m_abyJournal, getStrParam("Operation"), getStrParam("Args"),
                                                                    iWidth, iHeight,
                                                                    iRenderWidth, iRenderHeight);
            if (null == abyNewJournal)
            {
                throw new Exception("Unable to append operation to journal for session " + strSessionID);
            }
            else
                cSession.m_abyJournal = abyNewJournal;
        }
        catch (PxEditException ex)
        {
            // Error parsing string.  Don't change session journal 
            // or return error, but just return current image
        }

        // Return the undo dimension list in a cookie when the client uses cookies.
        if (useCookies != 0)
        {
            // The ImageDimensions cookie carries the URL-encoded undo list built from the journal
            // after the append, so it already includes the new operation.
            String  strImageURL;
            strImageURL = cSession.getSessionInfo().m_strImageURL;
            String journal = PxJournal.MakeJournalXML(cSession.m_abyJournal, m_cImageSupport, false);
            String undoInfo = m_cDirect.GetUndoInfoList(strImageURL, journal, "");
            javax.servlet.http.Cookie dimensioncookie = new javax.servlet.http.Cookie("ImageDimensions", java.net.URLEncoder.encode(undoInfo));
            m_con.setCookie(dimensioncookie);

        }

        // getEditedImage fills this with the size actually rendered. A value of -1 means unknown,
        // and the stored render size is then left unchanged.
        PxImageSupport.ImageInfo    cImageInfo = new PxImageSupport.ImageInfo ();
        PxImageSupport.SessionInfo  sessionInfo;
        
        sessionInfo = cSession.getSessionInfo();

        byte[]          abyEditedImage;
        String          strContextInfo = getContextInformation();
        abyEditedImage = m_cImageSupport.getEditedImage(sessionInfo, iWidth, iHeight,
                                                     strFormat, getIntParam("Q"), strBackground,
                                                     strContextInfo, this, cImageInfo);

        if (null != abyEditedImage)
        {
            // Update session to save journal changes
            if (-1 != cImageInfo.m_imageHeight)
                cSession.m_iRenderPixelHeight = cImageInfo.m_imageHeight;
            if (-1 != cImageInfo.m_imageWidth)
                cSession.m_iRenderPixelWidth = cImageInfo.m_imageWidth;
            // The session is saved and, when auto-commit is off, committed before the image is
            // sent, so a following request sees the new journal and size.
            cSession.update();
            if (!m_cDb.getAutoCommit())
                m_cDb.commit();

            // Unload cached session so that next time it will be loaded from database with
            // latest details
            m_cDirect.UncacheImage("sess:" + cSession.getId());

            String  strContentType;
            strContentType = getContentType(strFormat);
            m_con.setContentType(strContentType);
            m_con.returnArray(abyEditedImage);
        }
        else
        {
            throw new Exception("getEditedImage(" + cSession.m_cImage.m_strUrl + ") failed");
        }
    }

    /**
     * Lists the images in a mapped directory as plain text with caching disabled. Dir is resolved
     * through m_cMapper together with getSubDirNoWildCard.
     */
    public void onGetDirImageList() throws Exception
    {
        String  strDirPath = m_cMapper.mapPath(getStrParam("Dir"), getSubDirNoWildCard());
        String  strImageList = PxUtility.getDirImageList(strDirPath);

        m_con.setContentType("text/plain");
        m_con.printString(strImageList);
        m_con.setNoCache();
    }

    public void onGetDirImage() throws Exception
    {
        String  strDirName = getStrParam("Dir");
        String  strSubDirName = getStrParam("SubDir");
        String  strImageName = getStrParam("I");
        if (strImageName == null)
            strImageName = getStrParam("XImage");
        int     iWidth = getIntParam("width");
        int     iHeight = getIntParam("height");
        int     iQuality = getIntParam("Q");

        String  strFormat = getStrParam("Fmt");
        if (strFormat == null)
            strFormat = "JPEG";
        String  strPadColor = getStrParam("Pad");

        GetDirImage(strDirName, strSubDirName, strImageName, iWidth, iHeight, strFormat, iQuality, strPadColor);
    }

    /**
     * Serves a directory image after an If-Modified-Since check on its resolved path; a false
     * result ends the request without a body. The alpha-mask flag is false, so the image itself is
     * rendered.
     */
    protected void GetDirImage(String strDirName, String strSubDirName, String strImageName, int iWidth, int iHeight, String strFormat, int iQuality, String strPadColor)
        throws Exception
    {
        if (!checkModifiedSince (m_cDirect.GetDirImagePath(strDirName, strSubDirName, strImageName)))
            return;

        Color   cBackground = PxUtility.getColor(strPadColor);
        byte[]  abyImage = m_cDirect.GetDirImage(strDirName, strSubDirName, strImageName, iWidth, iHeight, strFormat, iQuality, cBackground, false /* bAlphaMask */);
        String strOutContentType = getContentType(strFormat);
        m_con.setContentType(strOutContentType);
        m_con.returnArray(abyImage);
    }

    /**
     * Serves the alpha mask of a directory image. The output is always JPEG with no padding
     * colour, and any format parameter is ignored.
     */
    public void onGetDirAlpha() throws Exception
    {
        String  strDirName = getStrParam("Dir");
        String  strSubDirName = getStrParam("SubDir");
        String  strImageName = getStrParam("I");
        if (strImageName == null)
            strImageName = getStrParam("XImage");
        int     iWidth = getIntParam("width");
        int     iHeight = getIntParam("height");
        int     iQuality = getIntParam("Q");
        byte[]  abyImage;

        if (!checkModifiedSince(m_cDirect.GetDirImagePath(strDirName, strSubDirName, strImageName)))
            return;

        abyImage = m_cDirect.GetDirImage(strDirName, strSubDirName, strImageName, iWidth, iHeight, "JPEG", iQuality, null, true /* bAlphaMask */);

        String  strOutContentType = getContentType("JPEG");
        m_con.setContentType(strOutContentType);
        m_con.returnArray(abyImage);
    }

    /**
     * Collects the session ID, directory, sub-directory, image name and size, then hands them to
     * GetImageTexture.
     */
    public void onGetImageTexture() throws Exception
    {
        String  strSessionId = getStrParam("ID");
        String  strDirName = getStrParam("Dir");
        String  strSubDirName = getStrParam("SubDir");
        String  strImageName = getStrParam("I");
        int     iWidth = getIntParam("width");
        int     iHeight = getIntParam("height");
        int     iQuality = getIntParam("Q");

        GetImageTexture(strSessionId, strDirName, strSubDirName, strImageName, iWidth, iHeight, iQuality);
    }

    /**
     * Renders a texture for the directory image through the image support object, using the given
     * session's information. An empty padding string and this handler are passed in. An unknown
     * session ID or a null result throws, and success is sent as JPEG.
     */
    protected void GetImageTexture(String strSessionID, String strDirName, String strSubDirName, String strImageName, int iWidth, int iHeight, int iQuality)
        throws Exception
    {
        String  strImagePath = m_cDirect.GetDirImagePath(strDirName, strSubDirName, strImageName);

        PxSession       cSession = PxSession.getSessionBySessionId(m_cDb, strSessionID);
        if (null == cSession)
            throw new Exception("Unable to find session for Id = " + strSessionID);

        byte[] abyImage = null;
        abyImage = m_cImageSupport.getImageTexture(cSession.getSessionInfo(), strImagePath, iWidth, iHeight, "", this, null);
        if (abyImage != null) {
            String strContentType = getContentType("JPEG");
            m_con.setContentType(strContentType);
            m_con.returnArray(abyImage);
        }
        else {
            throw new Exception("Error in onGetImageTexture('" + strImagePath + "', " + iWidth + ", " + iHeight + ")");
        }
    }

    /**
     * Resolves a directory image path and returns the edges information that the image support
     * object reads from it, as plain text.
     */
    public void onGetEdgesInfo() throws Exception
    {
        String strDirName = getStrParam("Dir");
        String strSubDirName = getStrParam("SubDir");
        String strImageName = getStrParam("I");
        String strImagePath = m_cDirect.GetDirImagePath (strDirName, strSubDirName, strImageName);
        String strEdgesInfo = m_cImageSupport.GetEdgesInfoFromPath(strImagePath);

        m_con.setContentType("text/plain");
        m_con.printString(strEdgesInfo);
    }

    /**
     * Creates one print page per listed layout. Pgs is "count,layoutId,..."; for example, "2,5,7"
     * creates pages from layouts 5 and 7 and replies "0,<id>,<id>". A non-numeric entry throws
     * "Bad value". A count that does not match, such as "3,5,7" (three entries where four are
     * needed), throws before any page is created.
     */
    public void onCreatePrintPages() throws Exception
    {
        String      strPages = getStrParam("Pgs");
        Vector      cPageList = null;
        int         iNumPages;
        String      strPageIds = "0";

        try
        {
            cPageList = PxUtility.splitStringToIntVector (strPages, ",");
            iNumPages = ((Integer)cPageList.elementAt(0)).intValue();
        }
        catch (NumberFormatException ex)
        {
            throw new Exception("Bad value in parameter list");
        }

        if (cPageList.size() != iNumPages + 1)
        {
            throw new Exception("Invalid syntax.  Layouts specified incorrectly.");
        }

        for (int i = 1; i < cPageList.size(); i++)
        {
            int             iLayoutId = ((Integer)cPageList.elementAt(i)).intValue();
            String          strLayoutPath;
            String          strXML;
            PxPrintLayout   pLayout;
            pLayout = PxPrintLayout.getPrintLayoutByLayoutID(m_cDb, iLayoutId);
            if (null == pLayout)
                throw new Exception ("Unable to locate print layout " + iLayoutId);

            // Each new page starts from the XML file of its layout under the layouts folder. An
            // unknown layout ID or an unreadable file throws, and pages created for earlier IDs
            // stay created.
            strLayoutPath = m_cMapper.mapPath("layouts", pLayout.m_strPath);
            strXML = PxUtility.readWholeFile(strLayoutPath);
            if (null == strXML)
                throw new Exception ("Unable to read layout XML file: " + strLayoutPath);

            PxPrintPage cNewPage = PxPrintPage.newPrintPage(m_cDb, iLayoutId, strXML);
            strPageIds += "," + cNewPage.getId();
        }
        m_con.setContentType("text/plain");
        m_con.printString(strPageIds);
    }

    /**
     * Renders a stored print page with If-Modified-Since handling, the size gate and watermarking.
     * The crop rectangle is the whole requested area.
     */
    public void onRenderPrintPage() throws Exception
    {
        String          strPrintId = getStrParam("ID");
        PxPrintPage     cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPrintId);
        if (null == cPrintPage)
            throw new Exception("Unable to locate print page ID " + strPrintId);

        String header = m_con.getRequest().getHeader("If-Modified-Since");
        long            lIfModifiedSince = -1;
        try {
            Date    cIfModifiedSinceDate = ((SimpleDateFormat) sm_RFC822_formatter.clone()).parse(header);
            lIfModifiedSince = cIfModifiedSinceDate.getTime();
        }
        catch (Exception ex) {}
        // check if file was modified after
        long            lLastModify = cPrintPage.getLastModified().getTime();
        // The stored time is cut to whole seconds before comparing, as in GetImage, so a header
        // equal to the page's save second gets not-modified.
        if (lIfModifiedSince != -1 && (lLastModify / 1000 * 1000) <= lIfModifiedSince) {
            m_con.setNotModified();
            return;
        }
        m_con.setModifiedTime(cPrintPage.getLastModified().getTime());
        m_con.setExpiresTime(-86400000L);

        // renders print page
        int         iWidth = getIntParam("width");
        // A width or height of 0 (also the value for an absent parameter, when getIntParam returns
        // 0 for it) is passed on as -1. MinRes is treated the same way.
        if (iWidth == 0) iWidth = -1;
        int         iHeight = getIntParam("height");
        if (iHeight == 0) iHeight = -1;
        String      strBackground = getStrParam("Back");
        String      strFillColor = getStrParam("Fill");
        String      strPrompt = getStrParam("Prompt");

        String      strContentType;
        String      strFormat = getStrParam("fmt");
        if (null == strFormat)
            strFormat = "JPEG";
        strContentType = getContentType(strFormat);

        String      strPadColor = getStrParam("Pad");
        if (null == strPadColor)
            strPadColor = "";

        int     iMinimumReduction = getIntParam("MinRes");
        if (iMinimumReduction == 0) iMinimumReduction = -1;

        String      strRenderSpecs = "";

        // GetWaterMark also runs the size, secret and referrer checks here. null means a referrer
        // substitute image was already sent.
        String strWaterMark = GetWaterMark (iWidth, iHeight);

        if (null == strWaterMark)
        {
            // don't try to render anything, already returned image
            return;
        }
        else if (null != strWaterMark)
        {
            // A request that passes validation gets an empty watermark, which gives "<RenderSpecs>
            // </RenderSpecs>".
            strRenderSpecs = "<RenderSpecs> " + strWaterMark + "</RenderSpecs>";
        }
        if (!m_cDb.getAutoCommit())
            m_cDb.commit();      // flush database updates

        Color       cPadColor = PxUtility.getColor(strPadColor);
        Color       cBackground = PxUtility.getColor(strBackground);
        Color       cFillColor = PxUtility.getColor(strFillColor);
        // The crop origin is 0,0 and its size equals the requested width and height, so the whole
        // page is rendered at that size.
        byte[]      abyImage = m_cDirect.RenderCroppedPrintPageByID(strPrintId, iWidth, iHeight, 0, 0, iWidth, iHeight,
                                                    strFormat, getIntParam("Q"), cPadColor, cBackground,
                                                    cFillColor, strPrompt, getContextInformation(), iMinimumReduction, strRenderSpecs);

        m_con.returnArray(abyImage);
        m_con.setContentType(strContentType);
    }

    /**
     * Renders the template image of a layout, with a cache file named from its parameters.
     * Defaults are JPEG, fill C0C0C0 and the prompt "Click to add text".
     */
    public void onGetLayoutImage() throws Exception, SQLException
    {
        int             iLayoutId;

        int         iWidth = getIntParam("width"); // width maximum
        int         iHeight = getIntParam("height"); // height maximum
        String      strFormat = getStrParam("fmt");
        if (null == strFormat)
            strFormat = "JPEG";             // grab layout image in JPEG format
        String      strBackground = getStrParam("Pad");
        if (null == strBackground)
            strBackground = "";
        // The pad color is part of the cache file name, so it names no folder
        if (strBackground.indexOf('/') >= 0 || strBackground.indexOf('\\') >= 0)
            throw new Exception("Invalid pad color " + strBackground);
        String      strGrayBackground = getStrParam("Back");
        String      strFillColor = getStrParam("Fill");
        if (null == strFillColor)
            strFillColor = "C0C0C0";        // data containers are gray.
        String      strPrompt = getStrParam("Prompt");
        if (null == strPrompt)
            strPrompt = "Click to add text";

        iLayoutId = getIntParam("ID");
        PxPrintLayout   pLayout = PxPrintLayout.getPrintLayoutByLayoutID(m_cDb, iLayoutId);
        if (null == pLayout)
            throw new Exception("Unable to find layout ID " + iLayoutId);

        String      strLayoutPath = m_cMapper.mapPath("layouts", pLayout.m_strPath);

        // The first If-Modified-Since check uses the layout file itself. A false result ends the
        // request without a body.
        if (!checkModifiedSince (strLayoutPath)) {
            return;
        }

        String      strXML = PxUtility.readWholeFile(strLayoutPath);
        // The cache name records layout, size, Pad and format. For example, layout 12 at 400x300
        // with Pad FFFFFF in PNG8 gives Layout12-400-300-FFFFFF-8.PNG, and JPEG with no Pad gives
        // Layout12-400-300.JPG.
        String      strCachePathBase = m_cMapper.mapPath("imgcache", "Layout" + iLayoutId + "-" + iWidth + "-" + iHeight);
        if (strBackground.compareTo("") != 0)
            strCachePathBase += "-" + strBackground;
        String      strCachePath;
        // JPEG, GRAYPEG and any unlisted format keep the .JPG extension. GRAYPEG adds "-g" to the
        // name so that its file differs from plain JPEG.
        String      strExtension = ".JPG";
        if (strFormat.equalsIgnoreCase("BMP"))
            strExtension = ".BMP";
        else if (strFormat.equalsIgnoreCase("PDF")) {
            strExtension = ".PDF";
        }
        else if (strFormat.equalsIgnoreCase("GRAYPEG")) {
            strCachePathBase += "-g";
        }
        else if (strFormat.equalsIgnoreCase("PNG")) {
            strExtension = ".PNG";
        }
        else if (strFormat.equalsIgnoreCase("PNG8")) {
            strCachePathBase += "-8";
            strExtension = ".PNG";
        }
        else if (strFormat.equalsIgnoreCase("PNG8D")) {
            strCachePathBase += "-8d";
            strExtension = ".PNG";
        }
        else if (strFormat.equalsIgnoreCase("PNG6")) {
            strCachePathBase += "-6";
            strExtension = ".PNG";
        }
        else if (strFormat.equalsIgnoreCase("PNG6D")) {
            strCachePathBase += "-6d";
            strExtension = ".PNG";
        }
        strCachePath = strCachePathBase + strExtension;

        String      strLayoutPathFull = m_cMapper.mapPath("layouts", pLayout.m_strPath);

        // The second check uses the cache file path. Rendering only happens when this returns
        // true.
        if (checkModifiedSince(strCachePath))
        {
            if (!m_cDb.getAutoCommit())
                m_cDb.commit();      // flush database updates

            // Small images get a gray background when none is specified.
            if (((iWidth <= 96 && iWidth != -1) || (iHeight <= 96 && iHeight != -1)) && strBackground.compareTo("") == 0)
                strBackground = "c0c0c0";

            // At this point a small render without Pad uses background c0c0c0, for example width
            // 80 with height -1, since 80 <= 96. The cache path built earlier still has no
            // background suffix for it.
            m_con.log(PxUtility.LOG_LEVEL_DEBUG, "getPrintPage(" + strLayoutPathFull + "," + iWidth + "," + iHeight + "," + strBackground + "," + strGrayBackground + "," + strFillColor + "," + strPrompt + ")");
            // The cache path goes to RenderPrintPage along with the layout XML and colours. A null
            // result throws.
            byte[]          abyImage = m_cDirect.RenderPrintPage(strXML, iWidth, iHeight, strFormat, getIntParam("Q"), 
                                                                    PxUtility.getColor(strBackground), PxUtility.getColor(strGrayBackground), 
                                                                    PxUtility.getColor(strFillColor), strPrompt, getContextInformation(), strCachePath);
            if (null != abyImage)
            {
                m_con.setContentType(getContentType(strFormat));
                m_con.returnArray(abyImage);
            }
            else
            {
                throw new Exception("getPrintPage failed");
            }
        }
    }

    /**
     * Applies one Operation to a stored print page and returns the re-rendered page. When the
     * client uses cookies, the reply also updates its page-list and frame cookies. Operations
     * either edit the page XML through PxPrintPageParser or move through the page list (add,
     * delete, prev, next). "current" only re-renders.
     */
    public void onUpdatePrintPage() throws Exception, SQLException
    {
        m_con.setNoCache();
        String          strPrintPageId = getStrParam("ID");
        PxPrintPage     cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPrintPageId);
        if (null == cPrintPage)
            throw new Exception("Unable to locate print page ID " + strPrintPageId);

        m_cMapper.mapPath("layouts", cPrintPage.getLayoutPath());
        String          strOperation = getStrParam("Operation");
        String          strArgs = getStrParam("Args");
        int             iFrameId = getIntParam("Frame");
        String          strRefId = getStrParam("RefID");

        if (!m_cDb.getAutoCommit())
            m_cDb.commit();      // flush database updates

        int             useCookies = 0;
        Cookie[]        cookies = m_con.getRequest().getCookies();
        String          strPageInfo = null;
        if (cookies != null)
        {
            for (int i = 0; i < cookies.length; i++)
            {
                // UseCookies selects which cookies are sent back, and PxPageInfo carries the
                // client's page list. The last cookie of each name wins.
                if (cookies[i].getName().equals("UseCookies"))
                    useCookies = Integer.parseInt(cookies[i].getValue());
                if (cookies[i].getName().equals("PxPageInfo"))
                    strPageInfo = cookies[i].getValue();
            }
        }

        // page info cookie: current page ID followed by the IDs of all pages, separated by '-'
        Vector          vPageIds = null;
        if (useCookies != 0 && strPageInfo != null)
        {
            // For example, "42-41-42-43" has current page 42. It must equal the ID parameter, or
            // the command throws. After the first element is removed, the list is [41,42,43].
            vPageIds = PxUtility.splitStringToStringVector(strPageInfo, "-");
            String      strCookiePageId = (String)vPageIds.elementAt(0);
            if (!strCookiePageId.equals(strPrintPageId))
                throw new Exception("Current page ID doesn't match between ID paramenter (" + strPrintPageId + " and cookie (" + strCookiePageId + ")");
            vPageIds.removeElementAt(0);
        }

        // strPrintPageXML holds the page XML from before the edit and is replaced only when every
        // edit step succeeds. If any step throws, the error is logged and the earlier XML is
        // rendered.
        String          strPrintPageXML = cPrintPage.getLayoutXML();
        String          strNewPageInfo = null;
        if (strOperation.compareTo("current") != 0)
        {
            try
            {
                PxPrintPageParser parser = new PxPrintPageParser(m_cImageSupport);
                parser.Initialize(cPrintPage.getLayoutXML());
                if (strOperation.compareTo("changeLayout") == 0)
                {
                    // changeLayout reads Args as a layout ID, swaps the parser to that layout's
                    // XML, and records the new layout ID on the page.
                    PxPrintLayout   pLayout = PxPrintLayout.getPrintLayoutByLayoutID(m_cDb, getIntParam("Args"));
                    if (null == pLayout)
                        throw new Exception("Unable to locate print layout " + strArgs);
                    m_cMapper.mapPath("layouts", pLayout.m_strPath);
                    parser.ChangeLayout(PxUtility.readWholeFile(m_cMapper.mapPath("layouts", pLayout.m_strPath)), true, true);
                    cPrintPage.m_iLayoutId = pLayout.getId();
                }
                else if (strOperation.compareTo("changeBackground") == 0)
                {
                    parser.ChangeBackground(strArgs);
                }
                else if (strOperation.compareTo("removeContent") == 0)
                {
                    parser.RemoveContent();
                }
                else if (strOperation.compareTo("addImage") == 0)
                {
                    parser.AddImageToFrame(iFrameId, strArgs);
                }
                else if (strOperation.compareTo("addText") == 0)
                {
                    parser.AddTextToFrame(iFrameId, strArgs);
                }
                else if (strOperation.compareTo("magnify") == 0)
                {
                    // magnify passes 110 and reduce passes 90 as the last argument of
                    // RepositionImage, with zero offsets. move passes 100 with the given offsets.
                    parser.RepositionImage(iFrameId, 0, 0, 110);
                }
                else if (strOperation.compareTo("reduce") == 0)
                {
                    parser.RepositionImage(iFrameId, 0, 0, 90);
                }
                else if (strOperation.compareTo("move") == 0)
                {
                    Vector  vOffsets = PxUtility.splitStringToIntVector(strArgs, ",");
                    int     iOffsetX = ((Integer)vOffsets.elementAt(0)).intValue();
                    int     iOffsetY = ((Integer)vOffsets.elementAt(1)).intValue();
                    // A move of 0,0 calls nothing, so the page XML is saved as parsed.
                    if (iOffsetX != 0 || iOffsetY != 0)
                        parser.RepositionImage(iFrameId, iOffsetX, iOffsetY, 100);
                }
                else if (strOperation.compareTo("setImageAttrib") == 0)
                {
                    // Args must be exactly "name,value" with an integer value, for example
                    // "attr,20". Anything else throws and is logged.
                    String[]    aArgs = PxUtility.splitString(strArgs, ",");
                    if (aArgs.length != 2)
                        throw new Exception("");
                    int     iValue = Integer.parseInt(aArgs[1]);
                    parser.ChangeImageAttributes(iFrameId, aArgs[0], iValue);
                }
                else if (strOperation.compareTo("setFrameAttrib") == 0)
                {
                    String[]    aArgs = PxUtility.splitString(strArgs, ",");
                    if (aArgs.length < 1)
                        throw new Exception("");
                    String  strAttribute = aArgs[0];
                    String  strValue = "";
                    if (strAttribute.equals("BORDERS"))
                    {
                        // each border: width, opacity, red, green, blue
                        int iNumBorders = (aArgs.length - 1) / 5;
                        // For BORDERS each group of five arguments becomes one LineBorder. For
                        // example, "BORDERS,2,100,255,0,0" gives Width 2, Opacity 100 and colour
                        // 255,0,0. Trailing arguments that do not make a full group are ignored,
                        // and other attributes pass an empty value.
                        for (int i = 0; i < iNumBorders; i++)
                        {
                            strValue += "<LineBorder Width=\"" + aArgs[i * 5 + 1] + "\" Opacity=\"" + aArgs[i * 5 + 2] + "\" >" +
                                        " <Color Red=\"" + aArgs[i * 5 + 3] + "\" Green=\"" + aArgs[i * 5 + 4] +
                                        "\" Blue=\"" + aArgs[i * 5 + 5] + "\" /> " +
                                        "</LineBorder>";
                        }
                    }
                    parser.ChangeFrameAttributes(iFrameId, strAttribute, strValue);
                }
                else if (strOperation.compareTo("setTextAttribEx") == 0)
                {
                    parser.ChangeTextAttributesEx(iFrameId, strArgs);
                }
                else if (strOperation.compareTo("setTextAttrib") == 0)
                {
                    // Args must be "font,size,colour", with an integer size and a colour read by
                    // PxUtility.getColor.
                    String[]    aArgs = PxUtility.splitString(strArgs, ",");
                    if (aArgs.length != 3)
                        throw new Exception("");
                    String  strFont = aArgs[0];
                    int     iSize = Integer.parseInt(aArgs[1]);
                    parser.ChangeTextAttributes(iFrameId, strFont, PxUtility.getColor(aArgs[2]), iSize);
                }
                else if (strOperation.compareTo("moveFrame") == 0)
                {
                    // moveFrame needs four integers, passed to MoveFrame in the order given.
                    String[]    aArgs = PxUtility.splitString(strArgs, ",");
                    if (aArgs.length != 4)
                        throw new Exception("");
                    parser.MoveFrame(iFrameId, Integer.parseInt(aArgs[0]), Integer.parseInt(aArgs[1]),
                                     Integer.parseInt(aArgs[2]), Integer.parseInt(aArgs[3]));
                }
                else if (strOperation.compareTo("addPrintItem") == 0)
                {
                    // The print item text is unescaped before it is added to the frame.
                    parser.AddPrintItem(iFrameId, PxEscStrUtils.unEscape(strArgs));
                }
                else if (strOperation.compareTo("deleteFrame") == 0)
                {
                    parser.DeleteFrame(iFrameId);
                }
                else if (strOperation.compareTo("setImage") == 0)
                {
                    String[]    aArgs = PxUtility.splitString(strArgs, ",");
                    if (aArgs.length != 2)
                        throw new Exception("");
                    int     iValue = Integer.parseInt(aArgs[1]);
                    m_con.log(PxUtility.LOG_LEVEL_DEBUG, "setImage: " + aArgs[0]);
                    parser.SetImage(aArgs[0], iValue);
                }
                else if (strOperation.compareTo("add") == 0)
                {
                    // args: source print page ID (0 for none), layout ID
                    String  strSourcePageId;
                    int     iLayoutId;
                    try
                    {
                        // A wrong argument count throws NumberFormatException on purpose, so that
                        // it reaches the same catch as a non-numeric layout ID.
                        String[]    aArgs = PxUtility.splitString(strArgs, ",");
                        if (aArgs.length != 2)
                            throw new NumberFormatException();
                        strSourcePageId = aArgs[0];
                        iLayoutId = Integer.parseInt(aArgs[1]);
                    }
                    catch (NumberFormatException ex)
                    {
                        throw new Exception("Invalid arguments for add operation: " + strArgs);
                    }

                    String  strNewXML;
                    int     iNewLayoutId;
                    // A non-zero source page is copied with its own layout. With "0", the layout
                    // file named by the layout ID is used. In both cases content is removed,
                    // leaving an empty page with that layout's frames.
                    if (!strSourcePageId.equals("0"))
                    {
                        PxPrintPage cSourcePage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strSourcePageId);
                        if (null == cSourcePage)
                            throw new Exception("Unable to locate print page ID " + strSourcePageId);
                        strNewXML = cSourcePage.getLayoutXML();
                        iNewLayoutId = cSourcePage.m_iLayoutId;
                    }
                    else
                    {
                        PxPrintLayout   pLayout = PxPrintLayout.getPrintLayoutByLayoutID(m_cDb, iLayoutId);
                        if (null == pLayout)
                            throw new Exception("Unable to locate print layout ID " + iLayoutId);
                        String  strLayoutPath = m_cMapper.mapPath("layouts", pLayout.m_strPath);
                        strNewXML = PxUtility.readWholeFile(strLayoutPath);
                        if (null == strNewXML)
                            throw new Exception("Unable to read layout XML file: " + strLayoutPath);
                        iNewLayoutId = iLayoutId;
                    }
                    parser.Initialize(strNewXML);
                    parser.RemoveContent();
                    parser.m_strLayoutFile = Integer.toString(iNewLayoutId);
                    String  strPageXML = parser.GetXML();
                    // cPrintPage now refers to the new page, so the save at the end of this block
                    // writes to it and not to the page the request named.
                    cPrintPage = PxPrintPage.newPrintPage(m_cDb, iNewLayoutId, strPageXML);

                    // insert the new page after the current one
                    boolean bInserted = false;
                    // The new page is inserted after the current page. For example, [41,42,43]
                    // with current 42 and new page 50 gives [41,42,50,43]. The loop stops one
                    // short of the end, so a current last page (or one not in the list) falls to
                    // the append below, which puts the page in the same place.
                    for (int i = 0; i < vPageIds.size() - 1; i++)
                    {
                        if (((String)vPageIds.elementAt(i)).compareTo(strPrintPageId) == 0)
                        {
                            vPageIds.insertElementAt(cPrintPage.getId(), i + 1);
                            if (strRefId != null && !strRefId.equals(""))
                            {
                                UpdatePrintPage(strRefId, cPrintPage.getId(), "N", i);
                                strPrintPageId = cPrintPage.getId();
                                cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPrintPageId);
                            }
                            bInserted = true;
                            break;
                        }
                    }
                    if (!bInserted)
                    {
                        vPageIds.addElement(cPrintPage.getId());
                        if (strRefId != null && !strRefId.equals(""))
                        {
                            UpdatePrintPage(strRefId, cPrintPage.getId(), "N", vPageIds.size() - 2);
                            strPrintPageId = cPrintPage.getId();
                            cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPrintPageId);
                        }
                    }
                    // The new page becomes current and leads the cookie value, for example
                    // "50-41-42-50-43".
                    strPrintPageId = cPrintPage.getId();
                    strNewPageInfo = strPrintPageId;
                    for (int i = 0; i < vPageIds.size(); i++)
                    {
                        strNewPageInfo += "-" + (String)vPageIds.elementAt(i);
                    }
                }
                else if (strOperation.compareTo("delete") == 0)
                {
                    // The current page is removed from the list and from the database, and the
                    // page at the same position becomes current. For example, deleting 42 from
                    // [41,42,43] makes 43 current, and deleting 43 makes 42 current.
                    int     iNumPages = vPageIds.size();
                    for (int i = 0; i < iNumPages; i++)
                    {
                        if (strPrintPageId.equals((String)vPageIds.elementAt(i)))
                        {
                            vPageIds.removeElementAt(i);
                            if (null != cPrintPage)
                            {
                                if (strRefId != null && !strRefId.equals(""))
                                    UpdatePrintPage(strRefId, cPrintPage.getId(), "D", 0);
                                cPrintPage.delete();
                            }
                            // the following page becomes current, or the last one if none follows
                            if (i >= vPageIds.size())
                            {
                                if (vPageIds.size() == 0)
                                    strPrintPageId = null;
                                else
                                    strPrintPageId = (String)vPageIds.elementAt(vPageIds.size() - 1);
                            }
                            else
                                strPrintPageId = (String)vPageIds.elementAt(i);
                            break;
                        }
                    }
                    if (strPrintPageId != null)
                    {
                        cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPrintPageId);
                        parser.Initialize(cPrintPage.getLayoutXML());
                    }
                    else
                    {
                        cPrintPage = null;
                        // When no pages remain, the parser gets an empty page outline so that XML
                        // is still available, and no new page-info cookie is produced.
                        parser.Initialize("<?xml version=\"1.0\"?><!DOCTYPE PrintPage><PrintPageInfo Version=\"1.0.0\" Layout=\"0\" Width=\"2200\" Height=\"1700\" Background=\"\" NumItems=\"0\"></PrintPageInfo>");
                    }
                    if (strPrintPageId != null)
                    {
                        strNewPageInfo = strPrintPageId;
                        for (int i = 0; i < vPageIds.size(); i++)
                        {
                            strNewPageInfo += "-" + (String)vPageIds.elementAt(i);
                        }
                    }
                }
                else if (strOperation.compareTo("prev") != 0 && strOperation.compareTo("next") != 0)
                {
                    if (strOperation.compareTo("changeLayout") == 0)
                    {
                        int     iLayoutId;
                        String  strLayoutXML;
                        try
                        {
                            iLayoutId = Integer.parseInt(getStrParam("Args"));
                            PxPrintLayout   pLayout = PxPrintLayout.getPrintLayoutByLayoutID(m_cDb, iLayoutId);
                            if (null == pLayout)
                                throw new Exception("Unable to locate print layout " + iLayoutId);
                            String  strLayoutPath = m_cMapper.mapPath("layouts", pLayout.m_strPath);
                            strLayoutXML = PxUtility.readWholeFile(strLayoutPath);
                            if (null == strLayoutXML)
                                throw new Exception("Unable to read layout XML file: " + strLayoutPath);
                        }
                        catch (NumberFormatException ex)
                        {
                            throw new Exception("Invalid argument for changelayout operation: " + getStrParam("OpValue"));
                        }
                        String  strOldBackground = parser.m_strBackground;
                        parser.ChangeLayout(strLayoutXML, false, true);
                        if (parser.m_strBackground == "")
                            parser.ChangeBackground(strOldBackground);
                        parser.m_strLayoutFile = Integer.toString(iLayoutId);
                    }
                }
                else
                {
                    // prev and next stop at the ends of the list. For example, prev from 41 in
                    // [41,42,43] stays on 41. A list of one page changes nothing and leaves the
                    // page-info cookie unset.
                    boolean bPrevious = strOperation.compareTo("prev") == 0;
                    int     iNumPages = vPageIds.size();
                    if (iNumPages > 1)
                    {
                        for (int i = 0; i < iNumPages; i++)
                        {
                            if (strPrintPageId.equals((String)vPageIds.elementAt(i)))
                            {
                                if (bPrevious)
                                {
                                    if (i != 0)
                                        strPrintPageId = (String)vPageIds.elementAt(i - 1);
                                }
                                else if (i != iNumPages - 1)
                                    strPrintPageId = (String)vPageIds.elementAt(i + 1);
                                break;
                            }
                        }
                        cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPrintPageId);
                        parser.Initialize(cPrintPage.getLayoutXML());
                        strNewPageInfo = strPrintPageId;
                        for (int i = 0; i < vPageIds.size(); i++)
                        {
                            strNewPageInfo += "-" + (String)vPageIds.elementAt(i);
                        }
                    }
                }
                // The edited XML is saved on the page that is now current, and that page's cached
                // render is cleared, so later renders by ID match this reply.
                strPrintPageXML = parser.GetXML();
                cPrintPage.setLayoutXML(strPrintPageXML);
                cPrintPage.update();
                m_cDirect.ClearPrintPageCache(strPrintPageId);
            }
            catch (Exception ex)
            {
                m_con.log(PxUtility.LOG_LEVEL_ERROR, "Exception in updating print page: ", ex);
            }
        }

        int         iMinimumReduction = getIntParam("MinRes");
        if (iMinimumReduction == 0) iMinimumReduction = -1;
        String      strPadColor = getStrParam("Pad");
        if (null == strPadColor)
            strPadColor = "FFFFFF";
        String      strBackground = getStrParam("Back");
        String      strFillColor = getStrParam("Fill");
        if (null == strFillColor)
            strFillColor = "C0C0C0";
        String      strPrompt = getStrParam("Prompt");
        if (null == strPrompt)
            strPrompt = "Click to add text";
        String      strFormat = getStrParam("fmt");
        if (null == strFormat)
            strFormat = "JPEG";

        int         lOffset = 0;
        // Cookie mode 1 sends the extended and plain frame lists plus page info. Mode 2 sends only
        // the frame base plus page info. Any other value sends no cookies.
        if (useCookies == 1)
        {
            String  strFrameListEx = m_cImageSupport.GetFrameListEx("", strPrintPageXML);
            Cookie  cookie = new Cookie("PxFrameInfoEx", URLEncoder.encode(strFrameListEx));
            m_con.setCookie(cookie);
            lOffset += (12 + 2) + cookie.getValue().length();

            String  strFrameList = m_cImageSupport.GetFrameList("", strPrintPageXML);
            Cookie  cookieFrameInfo = new Cookie("PxFrameInfo", URLEncoder.encode(strFrameList));
            m_con.setCookie(cookieFrameInfo);
            lOffset += 12 + cookieFrameInfo.getValue().length();

            if (strNewPageInfo != null)
            {
                Cookie  cookiePageInfo = new Cookie("PxPageInfo", strNewPageInfo);
                m_con.setCookie(cookiePageInfo);
                lOffset += 11 + cookiePageInfo.getValue().length();
            }
        }
        else if (useCookies == 2)
        {
            String  strFrameBase = m_cImageSupport.GetFrameBase("", strPrintPageXML);
            Cookie  cookie = new Cookie("PxFrameBase", URLEncoder.encode(strFrameBase));
            m_con.setCookie(cookie);
            lOffset += (12 + 2) + cookie.getValue().length();

            if (strNewPageInfo != null)
            {
                Cookie  cookiePageInfo = new Cookie("PxPageInfo", strNewPageInfo);
                m_con.setCookie(cookiePageInfo);
                lOffset += 11 + cookiePageInfo.getValue().length();
            }
        }

        int         iWidth = getIntParam("width");
        int         iHeight = getIntParam("height");
        // The page is rendered from strPrintPageXML rather than reloaded. The image therefore
        // shows the edit just made, or the earlier XML if the edit failed.
        byte[]      abyImage = m_cDirect.RenderCroppedPrintPage(strPrintPageXML, iWidth, iHeight, 0, 0, iWidth, iHeight,
                                                    strFormat, getIntParam("Q"), PxUtility.getColor(strPadColor), PxUtility.getColor(strBackground),
                                                    PxUtility.getColor(strFillColor), strPrompt, getContextInformation(), null, iMinimumReduction, "");
        if (null != abyImage)
        {
            m_con.setContentType(getContentType(strFormat));
            m_con.returnArray(abyImage);
        }
        else
        {
            throw new Exception("Error rendering updated print page ID " + strPrintPageId);
        }
    }

    /**
     * Has an empty body, so the calls from the add and delete operations do nothing in this class.
     */
    protected void  UpdatePrintPage(String strOldPrintPageId, String strNewPrintPageId, String strOperation, int iIndex)
        throws Exception, SQLException
    {
    }

    protected void  UpdatePrintPageOrder(String strPrintPageId, String strOrder)
        throws Exception, SQLException
    {
    }

    /**
     * A fixed byte array that forms the whole image/gif body of onFrameQuery. It is static and
     * shared by every request, so nothing may write into it.
     */
    private static final byte[] sm_abyShim =          { 0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x01, 0x00,
                                                    0x01, 0x00, (byte)0x80, 0x00, 0x00, (byte)0xFF, (byte)0xFF, (byte)0xFF,
                                                    0x00, 0x00, 0x00, 0x21, (byte)0xF9, 0x04, 0x01, 0x14,
                                                    0x00, 0x00, 0x00, 0x2C, 0x00, 0x00, 0x00, 0x00,
                                                    0x01, 0x00, 0x01, 0x00, 0x00, 0x02, 0x02, 0x44,
                                                    0x01, 0x00, 0x3B };

    /**
     * Reports one frame of a print page through a PxFrameInfo cookie, with caching disabled. The
     * body is always the fixed bytes in sm_abyShim, so the request can be made as an image load.
     */
    public void onFrameQuery()
        throws Exception, SQLException
    {
        String          strPrintPageId;

        m_con.setNoCache();

        strPrintPageId     = getStrParam("ID");
        PxPrintPage     cPrintPage   = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPrintPageId);

        int             iFrameId     = getIntParam("Frame");
        getStrParam("RefID");

        if (null == cPrintPage)
            throw new Exception("Unable to locate print page ID " + strPrintPageId);

        m_cMapper.mapPath("layouts", cPrintPage.getLayoutPath());

        if (!m_cDb.getAutoCommit())
            m_cDb.commit();      // flush database updates

         // set up frame info cookie, and return a 1x1 GIF for the specific frame clicked.
        String      strPrintPageXML = cPrintPage.getLayoutXML();
        int         lOffset = 0;

        String      strFrameInfo = m_cImageSupport.GetFrameInfo("", strPrintPageXML, iFrameId);
        javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie("PxFrameInfo", java.net.URLEncoder.encode(strFrameInfo));
        m_con.setCookie(cookie);
        lOffset += (12 + 2) + cookie.getValue().length();

        // no other edits will be returned, so send back a 1x1 GIF.
        m_con.setContentType("image/gif");
        m_con.returnArray(sm_abyShim);
    }

    /**
     * Loads one print page by ID through the given connection and returns its layout XML. An
     * unknown ID throws.
     */
    protected String    getPrintPageXML (Connection pConnection, String strPrintPageID) throws Exception
    {
        PxPrintPage     cPrintPage = PxPrintPage.getPrintPageByPrintPageID(pConnection, strPrintPageID);

        if (null == cPrintPage)
            throw new Exception("Unable to locate print page " + strPrintPageID);
        return cPrintPage.getLayoutXML();
    }

    // returns the XML for one or more print pages
    public void onGetPrintPageXML() throws Exception
    {
        // IDs is "count,id,..."; for example, "2,7,9" returns the XML of pages 7 and 9 joined
        // directly. "1" alone throws because it has no IDs, and a count that does not match the
        // entries throws. A null or empty IDs parameter falls back to the single ID.
        m_con.setNoCache();
        String  strXML;
        String  strPageList = getStrParam("IDs");

        if (null == strPageList)
        {
            strXML = getPrintPageXML(m_cDb, getStrParam("ID"));
        }
        else if (strPageList.length() == 0)
        {
            strXML = getPrintPageXML(m_cDb, getStrParam("ID"));
        }
        else
        {
            String[]    aPageList = PxUtility.splitString(strPageList, ",");

            if (aPageList.length <= 1)
                throw new Exception("Invalid print page list " + strPageList);
            else
            {
                int iNumPages = Integer.parseInt(aPageList[0]);

                if (iNumPages != aPageList.length - 1)
                    throw new Exception("Invalid print page list " + strPageList);
                else
                {
                    strXML = "";
                    for (int i = 0; i < iNumPages; i++)
                    {
                        strXML += getPrintPageXML(m_cDb, aPageList[i+1]);
                    }
                }
            }
        }

        String      strFormat = getStrParam("fmt");
        if (null == strFormat)
            strFormat = "XML";

        // The format test matches case: "ZXML" sends the compressed bytes of the XML, and every
        // other value, including "zxml", sends text/xml.
        if (strFormat.equals("ZXML"))
        {
            byte[]  abyCompressedXML;

            abyCompressedXML = m_cImageSupport.compress(strXML.getBytes());

            m_con.setContentType("application/x-binary-zxml");
            m_con.returnArray(abyCompressedXML);
        }
        else
        {
            m_con.setContentType("text/xml");
            m_con.printString(strXML);
        }
    }

    // Updates the XML for a print page.
    public void onSetPrintPageXML() throws Exception
    {
        String          strPrintPageId;
        String          strPrintPageXML;

        strPrintPageId     = getStrParam("ID");
        strPrintPageXML    = getStrParam("XML");
        m_cDirect.UpdatePrintPage(strPrintPageId, strPrintPageXML);

        m_con.setNoContent();
    }

    /**
     * Copies each listed print page, keeping its layout ID and XML. Success replies "0,<new ids>".
     * Errors reply "-1" for a bad ID list, "-2" for an unknown page and "-3" for a failed copy.
     * Processing stops at the first error, and copies already made stay.
     */
    public void onCopyPrintPages() throws Exception
    {
        String          strPrintPageIDs;
        String          strResult = "0";    // returns 0 for success, or error code.

        m_con.setContentType("text/plain");
        strPrintPageIDs = getStrParam("ID");
        if (strPrintPageIDs == null || strPrintPageIDs.compareTo("") == 0)
        {
            strResult = "-1,Invalid ID parameter";
            m_con.printString(strResult);
            return;
        }

        String[]        aPrintPageIds = PxUtility.splitString(strPrintPageIDs, ",");
        String          strNewIds = "0";

        if (aPrintPageIds.length == 0)
        {
            strResult = "-1,Invalid ID parameter";
            m_con.printString(strResult);
            return;
        }

        for (int i = 0; i < aPrintPageIds.length; i++)
        {
            PxPrintPage     cOldPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, aPrintPageIds[i]);
            if (null == cOldPage)
            {
                strResult = "-2,Couldn't find print page with ID " + aPrintPageIds[i];
                m_con.printString(strResult);
                return;
            }

            PxPrintPage     cPrintPage = PxPrintPage.newPrintPage(m_cDb, cOldPage.m_iLayoutId, cOldPage.getLayoutXML());

            if (null == cPrintPage)
            {
                strResult = "-3,Couldn't create copy of print page with ID " + aPrintPageIds[i];
                m_con.printString(strResult);
                return;
            }

            strNewIds += ("," + cPrintPage.getId());
        }
        m_con.printString(strNewIds);
    }

    /**
     * Replies with all layout IDs as a comma list with no leading count, or an empty body when
     * there are none. It then logs "GLI".
     */
    public void onGetLayoutIds() throws Exception, SQLException
    {
        m_con.setNoCache();

        String      strIds = "";
        Vector      vLayouts;
        int         iNumLayouts;
        vLayouts = PxPrintLayout.getPrintLayouts(m_cDb);

        if (vLayouts != null)
        {
            iNumLayouts = vLayouts.size();
            for (int i = 0; i < iNumLayouts; i++)
            {
                PxPrintLayout   cLayout = (PxPrintLayout)vLayouts.elementAt(i);

                if (0 == strIds.length())
                    strIds += cLayout.getId();
                else
                    strIds += "," + cLayout.getId();
            }
        }
        m_con.setContentType("text/plain");
        m_con.printString(strIds);

        PxLogEntry.newLogEntry(m_cDb, "GLI");
    }

    /**
     * Returns a page's frame list and extended frame list, either as one XML document or as two
     * CRLF-ended plain-text lines. An unknown page ID throws.
     */
    public void onGetFrameInfo() throws Exception, SQLException
    {
        m_con.setNoCache();
        String          strPrintPageID = getStrParam("ID");
        PxPrintPage     cPrintPage = PxPrintPage.getPrintPageByPrintPageID(m_cDb, strPrintPageID);

        if (null == cPrintPage)
        {
            throw new Exception("Unable to locate print page " + getStrParam("ID"));
        }

        String          strFrameList = m_cImageSupport.GetFrameList("", cPrintPage.getLayoutXML());
        String          strFrameListEx = m_cImageSupport.GetFrameListEx("", cPrintPage.getLayoutXML());

        // now escape frame list
        String          strEscapedFrameList = PxUtility.ReplaceStrings(strFrameList, "\f", "\\f");
        // Form feeds become the two characters backslash and f, because a raw form feed is not
        // allowed in XML 1.0 text and the lists are placed in XML here.
        String          strEscapedFrameListEx = PxUtility.ReplaceStrings(strFrameListEx, "\f", "\\f");

        if (CheckAcceptType("text/xml"))
        {
            m_con.setContentType("text/xml");
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\"?>\n");
            sb.append("<!DOCTYPE PxFrameInfo>\n");
            sb.append("<PxFrameInfo>\n");
            sb.append(" <FrameInfo>");
            sb.append(strEscapedFrameList);
            sb.append("</FrameInfo>\n");
            sb.append(" <FrameInfoEx>");
            sb.append(strEscapedFrameListEx);
            sb.append("</FrameInfoEx>\n");
            sb.append("</PxFrameInfo>");
            m_con.printString(sb.toString());
        }
        else
        {
            // return the escaped frame lists as plain text lines.
            m_con.setContentType("text/plain");
            StringBuffer sb = new StringBuffer();
            sb.append("FrameInfo=");
            sb.append(strEscapedFrameList);
            sb.append("\r\n");
            m_con.printString(sb.toString());

            sb = new StringBuffer();
            sb.append("FrameInfoEx=");
            sb.append(strEscapedFrameListEx);
            sb.append("\r\n");
            m_con.printString(sb.toString());
        }
    }

    // loads the layout from disk, and converts it into the XML of a print job
    public void onLoadLayout() throws Exception, SQLException
    {
        m_con.setNoCache();

        PxPrintLayout   cLayout;
        int             iLayoutId = getIntParam("ID");

        cLayout = PxPrintLayout.getPrintLayoutByLayoutID(m_cDb, iLayoutId);
        String          strXML;
        strXML = PxUtility.readWholeFile(m_cMapper.mapPath("layouts", cLayout.m_strPath));

        // Everything from "<PrintPageInfo" onwards is kept, which drops the layout file's own XML
        // declaration and doctype before wrapping it as a one-page job. If the marker is absent,
        // indexOf gives -1 and substring throws.
        int             iStartIndex = strXML.indexOf("<PrintPageInfo");
        String          strPageXML = strXML.substring(iStartIndex);

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\"?>\n");
        sb.append("<!DOCTYPE PrintJob>\n");
        sb.append("<PrintJobInfo NumPages=\"1\">\n");
        sb.append(strPageXML);
        sb.append("\n");
        sb.append("</PrintJobInfo>\n");
        strXML = sb.toString();

        m_con.setContentType("text/xml");
        m_con.printString(strXML);
    }

    /**
     * Renders a text mask as image/bmp. Size must be an integer or the command throws, while a bad
     * or missing Flags value becomes 0. An empty or null result throws.
     */
    public void onGetTextMask() throws Exception
    {
        // allow If-Modified-Since checking.
        if (checkModifiedImage(null))
            return;
        String    strText = getStrParam("Text");
        String    strFont = getStrParam("Font");
        int       iSize = Integer.parseInt(getStrParam("Size"));
        int       iStyle;
        try
        {
            iStyle = Integer.parseInt(getStrParam("Flags"));
        }
        catch (NumberFormatException ex)
        {
            iStyle = 0;
        }

        byte[]    abyImageData = m_cImageSupport.GetTextMask(strText, strFont, iSize, iStyle);
        if (abyImageData != null && abyImageData.length > 0)
        {
            m_con.setContentType("image/bmp");
            m_con.returnArray(abyImageData);
        }
        else
        {
            throw new Exception("Cannot render text '" + strText + "', in font '" + strFont + "', size " + iSize + ", flags " + iStyle);
        }
    }

    /**
     * Renders text as an image in the requested format. Clr and BG are read with Integer.decode,
     * which accepts "0xFF0000", "#FF0000" or decimal text. An unreadable colour becomes white
     * (0xFFFFFF), and an unreadable background becomes 0.
     */
    public void onGetTextImage() throws Exception
    {

        // allow If-Modified-Since checking.
        if (checkModifiedImage(null))
            return;
        String    strText = getStrParam("Text");
        String    strFont = getStrParam("Font");
        int       iSize = getIntParam("Size");
        int       iStyle = getIntParam("Style");
        int       iFlags = getIntParam("Flags");
        int       iWidth = getIntParam("w");
        int       iHeight = getIntParam("h");
        String    strColor  = getStrParam("Clr");
        int       iColor;

        try
        {
            iColor = Integer.decode(strColor).intValue();
        }
        catch (Exception ex)
        {
            // By default if text color not specified then just set it to white.
            m_con.log(PxUtility.LOG_LEVEL_INFO, "Exception parsing text color '" + strColor + "' : ", ex);
            iColor = 0xFFFFFF;
        }

        int        iBG;
        try
        {
            iBG = Integer.decode(this.getStrParam("BG")).intValue();
        }
        catch (Exception ex)
        {
            iBG = 0;
        }

        String   strFormat = getStrParam("Fmt");
        
        if (null == strFormat || strFormat.equals(""))
        { 
            strFormat = "JPEG"; 
        }
        int  iQuality = getIntParam("Q");
         
        if (0 == iQuality)
        {
            // A Q of 0, which covers an absent parameter when getIntParam returns 0 for it,
            // becomes quality 95.
            iQuality = 95; // default quality
        }
        
        int iMaxWidth = getIntParam("SizeX");
        // A SizeX of zero or less means a maximum width of 0x10000, which is 65536.
        if (iMaxWidth <= 0) 
            iMaxWidth = 0x10000;

        // allow If-Modified-Since checking.
        if (null !=  m_con.getRequest().getHeader("If-Modified-Since"))
        {
            // Any If-Modified-Since header, even one that cannot be parsed, ends the request here
            // with not-modified. checkModifiedImage above already handled headers that parse.
            m_con.setNotModified();
            return;
        }

        // The flags are sent with their top bit set; onGetTextImage2 sends them unchanged.
        byte[]    abyImageData = m_cImageSupport.GetTextImage(strText, strFont, iSize, iStyle, iWidth, iHeight,
                        iFlags | 0x80000000, iColor, iBG, strFormat, iQuality, iMaxWidth);

        if (abyImageData != null && abyImageData.length > 0)
        {
            // The content type is "image/" plus the format in lower case. For example, PNG gives
            // image/png.
            m_con.setContentType(new StringBuffer().append("image/").append(strFormat.toLowerCase()).toString());
            m_con.returnArray(abyImageData);
        }
        else
        {
            throw new Exception("Cannot render text '" + strText + "', in font '" + strFont + "', size " + iSize + ", flags " + iStyle);
        }
    }

    /**
     * Works like onGetTextImage, with the same defaults and not-modified handling, except that
     * Flags goes to GetTextImage without the top bit added.
     */
    public final void onGetTextImage2() throws Exception
    {
        // allow If-Modified-Since checking.
        if (checkModifiedImage(null))
            return;
        String text = getStrParam("Text");
        String font = getStrParam("Font");
        int size = getIntParam("Size");
        int style = getIntParam("Style");
        int flags = getIntParam("Flags");
        int width = getIntParam("w");
        int height = getIntParam("h");
        String color = getStrParam("Clr");
        int iColor;
        try {
            iColor = Integer.decode(color).intValue();
        } catch (Exception ex) {
            // By default if text color not specified then just set it to white.
            m_con.log(PxUtility.LOG_LEVEL_INFO, "Exception parsing text color '" + color + "' : ", ex);
            iColor = 0xFFFFFF;
        }
        int iBG;
        try {
            iBG = Integer.decode(getStrParam("BG")).intValue();
        } catch (Exception ex) {
            iBG = 0;
        }
        String strFormat = getStrParam("Fmt");
        if (null == strFormat || strFormat.equals(""))
            strFormat = "JPEG";
        int iQuality = getIntParam("Q");
        if (0 == iQuality) {
            iQuality = 95;// default quality
        }
        int iMaxWidth = getIntParam("SizeX");
        if (iMaxWidth <= 0) {
            iMaxWidth = 0x10000;
        }
        // allow If-Modified-Since checking.
        if (null != m_con.getRequest().getHeader("If-Modified-Since")) {
            m_con.setNotModified();
            return;
        }
        byte[] abyImageData = m_cImageSupport.GetTextImage(text, font, size, style, width, height,
                flags, iColor, iBG, strFormat, iQuality, iMaxWidth);
        if (abyImageData != null && abyImageData.length > 0) {
            m_con.setContentType(new StringBuffer().append("image/").append(strFormat.toLowerCase()).toString());
            m_con.returnArray(abyImageData);
        } else {
            throw new Exception("Cannot render text '" + text + "', in font '" + font + "', size " + size + ", flags " + style);
        }
    }

    /**
     * Resolves "sess:" content to its image URL and journal in the same way as onRenderImage, adds
     * the OP edits, then asks for image information at the requested width and height. The reply
     * is the XML as given, or "PixelWidth,PixelHeight".
     */
    public void onGetPreEditImageInfo() throws Exception
    {
       String strContentInfo = getStrParam("I");
       String strContextInformation = getContextInformation();
       int     iWidth = getIntParam("width");
       int     iHeight = getIntParam("height");
       String  strJournal = null;

       if (strContentInfo.indexOf("sess:") == 0)
       {
           String  strSessionID = strContentInfo.substring (5);
           PxSession cSession;

           cSession = PxSession.getSessionBySessionId(m_cDb, strSessionID);
           if (cSession == null)
           {
               throw new Exception("Invalid session ID - " + strSessionID + "," + strContentInfo);
           }
           strContentInfo = cSession.getSessionInfo().m_strImageURL;
           strJournal = m_cDirect.GetSessionJournalXML(strSessionID, false);
       }

       strJournal = expandJournal(getStrParam("OP"), strJournal);

       String strImageInfo = m_cDirect.GetPreEditImageInfo(strContentInfo, strJournal, iWidth, iHeight, strContextInformation);
       
        if (CheckAcceptType("text/xml"))
        {
            m_con.setContentType("text/xml");
            m_con.printString(strImageInfo);
        }
        else
        {
            PxXMLParser parser = new PxXMLParser();
            parser.parse(strImageInfo);
            NodeList nodes;
            String  strPixelWidth = "";
            String  strPixelHeight = "";
    
            nodes = parser.getNode(null, 0, "PxImageInfo");
            if (nodes == null)
            {
                throw new Exception("Invalid XML from GetImageInfo");
            }
            strPixelWidth = parser.getNodeValue(nodes, 0, "PixelWidth");
            strPixelHeight = parser.getNodeValue(nodes, 0, "PixelHeight");
            m_con.setContentType("text/plain");
            StringBuffer sb = new StringBuffer();
            sb.append(strPixelWidth);
            sb.append(",");
            sb.append(strPixelHeight);
            m_con.printString(sb.toString());
        }
        
    }

    /**
     * Same session resolution and OP expansion as onGetPreEditImageInfo, but the information
     * request carries no width or height. The reply has the same two forms.
     */
    public void onGetRenderedImageInfo() throws Exception
    {
       String strContentInfo = getStrParam("I");
       String strContextInformation = getContextInformation();
       String  strJournal = null;

       if (strContentInfo.indexOf("sess:") == 0)
       {
           String  strSessionID = strContentInfo.substring (5);
           PxSession cSession;

           cSession = PxSession.getSessionBySessionId(m_cDb, strSessionID);
           if (cSession == null)
           {
               throw new Exception("Invalid session ID - " + strSessionID + "," + strContentInfo);
           }
           strContentInfo = cSession.getSessionInfo().m_strImageURL;
           strJournal = m_cDirect.GetSessionJournalXML(strSessionID, false);
       }

       strJournal = expandJournal(getStrParam("OP"), strJournal);

       String strImageInfo = m_cDirect.GetRenderedImageInfo(strContentInfo, strJournal, strContextInformation);
       
        if (CheckAcceptType("text/xml"))
        {
            m_con.setContentType("text/xml");
            m_con.printString(strImageInfo);
        }
        else
        {
            PxXMLParser parser = new PxXMLParser();
            parser.parse(strImageInfo);
            NodeList nodes;
            String  strPixelWidth = "";
            String  strPixelHeight = "";
    
            nodes = parser.getNode(null, 0, "PxImageInfo");
            if (nodes == null)
            {
                throw new Exception("Invalid XML from GetImageInfo");
            }
            strPixelWidth = parser.getNodeValue(nodes, 0, "PixelWidth");
            strPixelHeight = parser.getNodeValue(nodes, 0, "PixelHeight");
            m_con.setContentType("text/plain");
            StringBuffer sb = new StringBuffer();
            sb.append(strPixelWidth);
            sb.append(",");
            sb.append(strPixelHeight);
            m_con.printString(sb.toString());
        }
        
    }
    
    /**
     * Finds the user for the Partner and User pair, creating one if none exists, and replies
     * "UserID=<id>". Repeated calls with the same pair return the same ID. A missing parameter, or
     * a failed insert, throws.
     */
    public void onCreateUser() throws Exception
    {
        String strUser = getStrParam("User");

        if (strUser == null) {
            throw new Exception("User id not specified.");
        }
        else {
            String  strPartner = getStrParam("Partner");

            if (strPartner == null) {
                throw new Exception("Partner code not specified.");
            }
            else {
                PxUser  pUser = PxUser.getUserByPartnerAndPartnerUserID(m_cDb, strPartner, strUser);
                if (pUser == null) {
                    pUser = PxUser.newUser(m_cDb, strPartner, strUser);
                    if (null == pUser) {
                        throw new Exception("Unable to create user record in database.");
                    }
                }
                m_con.setContentType("text/plain");
                StringBuffer sb = new StringBuffer();
                sb.append("UserID=");
                sb.append(pUser.getId());
                m_con.printString(sb.toString());
            }
        }
    }
}
