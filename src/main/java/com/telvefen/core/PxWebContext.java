/*
 * Collects the reply to one servlet request and then writes it out. The reply body is text built
 * up by printString, a byte array from returnArray, or a file path from returnBinaryFile. Setters
 * record a status flag, caching times and a Location header. sendResponse is called last: it turns
 * that state into headers, a status and a body, and reports what it sent. getParam answers lookups
 * from the request first and from values stored with setParam second. reset clears the reply state
 * so the object can build a new reply.
 */
package com.telvefen.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PxWebContext
{

	private ServletContext		m_cServContext;
	private HttpServletRequest	m_cRequest;
	private HttpServletResponse	m_cResponse;

	private Properties			m_cProps;
    
    /**
     * These three fields hold the reply body. Each setter throws if a different kind of body is
     * already set, so sendResponse sees at most one kind.
     */
    private String              m_strReplyText;
    private byte[]              m_abyReplyBinary;
    private String              m_strReplyFile = null;
	
	private String              m_strContentType;
    
    private String              m_strContentLocation = null;
    
    private long                m_lModifiedTime;    // In milliseconds
    private long                m_lExpiresTime;     // In milliseconds
    
    private boolean             m_bNotModified;
    private boolean             m_bNoContent;
    
    private String              m_strAuthInfo;
    
    /**
     * Holds values added by setParam. getParam checks this map only when the request has no
     * parameter of that name, so a request parameter hides a value of the same name stored here.
     */
    private HashMap             m_cExtraParams;
    
    private PxUtility.Logger    m_cLogger;
    
    private PxUtility.FilenameMapper m_cMapper;
	
	public PxWebContext (	ServletContext	 cServContext, 
							HttpServletRequest 	cRequest,
                            HttpServletResponse cResponse,
                            Properties          cProps,
                            PxUtility.Logger    cLogger,
                            PxUtility.FilenameMapper cMapper)
	{
		m_cServContext = cServContext;
		m_cRequest = cRequest;
        m_cResponse = cResponse;
		
		m_cProps = cProps;
        m_cExtraParams = new HashMap();
        
        m_cLogger = cLogger;
        m_cMapper = cMapper;
        
        // Running reset here means a new context starts with the same defaults as one that has
        // been reset for reuse.
        reset();
	}

	/**
	 * Clears the body, status flags, Location, times and auth info. The request, response,
	 * properties, extra params, logger and mapper are kept.
	 */
	public void reset()
	{
        m_strAuthInfo = null;
        m_strReplyText = null;
		m_abyReplyBinary = null;
        m_strReplyFile = null;
		
		// sendResponse uses this type for text, byte and file bodies alike unless setContentType
		// changes it.
		m_strContentType = "text/html";
        m_strContentLocation = null;
        
        m_lModifiedTime = 0;
        m_lExpiresTime = 0;
        
        m_bNotModified = false;
        m_bNoContent = false;
	}
    
    public HttpServletRequest getRequest()
    {
        return m_cRequest;
    }
    
    public HttpServletResponse getResponse()
    {
        return m_cResponse;
    }
    
    public ServletContext getContext()
    {
        return m_cServContext;
    }
    
    public String getAppProperty(String strName)
    {
        return m_cProps.getProperty(strName);
    }
    
    public Properties getAppProperties()
    {
        return m_cProps;
    }
    
    /**
     * Unlike getAppProperty, this returns non-String values stored with setAppPropertyObject,
     * which Properties.getProperty reports as null.
     */
    public Object getAppPropertyObject(String strName)
    {
        return m_cProps.get(strName);
    }
    
    public Object getContextAttribute(String strAttr)
    {
        return m_cServContext.getAttribute(strAttr);
    }
    
    /**
     * Writes into the Properties object passed to the constructor, so any other holder of that
     * object sees the change.
     */
    public void setAppProperty(String strName, String strValue)
    {
        m_cProps.setProperty(strName, strValue);
    }
    
    public void setAppPropertyObject(String strName, Object cObject)
    {
        m_cProps.put(strName, cObject);
    }
    
    public void setParam(String strParam, Object cValue)
    {
        m_cExtraParams.put(strParam, cValue);
    }
    
    /**
     * Looks up a name in this order: request parameter, then setParam value, then request
     * attribute. The first non-null value wins. With a null request only the setParam map is
     * consulted.
     */
    public Object getParam(String strParam)
    {
        Object cValue = null;
        
        if (null != m_cRequest)
            cValue = m_cRequest.getParameter(strParam);
       
        if (null == cValue)
            cValue = m_cExtraParams.get(strParam);
        
        if (null == cValue && null != m_cRequest)
            cValue = m_cRequest.getAttribute(strParam);
        
        return cValue;
    }
    
    public PxUtility.FilenameMapper getMapper()
    {
        return m_cMapper;
    }
    
    public PxUtility.Logger getLogger()
    {
        return m_cLogger;
    }
    
    public void log(int iLevel, String strText)
    {
        m_cLogger.log(iLevel, strText);
    }
    
    public void log(int iLevel, String strText, Throwable cThrowable)
    {
        m_cLogger.log(iLevel, strText, cThrowable);
    }
    
	/**
	 * This method is used to return the current context as a binary response.
	 *
	 * @param  abyText
     */
	public void returnArray (byte[] abyText) throws Exception
	{
        // Throws if any body is already set, including an earlier returnArray, so a byte array is
        // never silently replaced.
        if (null != m_strReplyText)
            throw new Exception ("Text response already exists");
        
		if (null != m_abyReplyBinary)
			throw new Exception ("Binary response already exists");
        
        if (null != m_strReplyFile)
            throw new Exception ("Binary File response already exists");
		
		m_abyReplyBinary = abyText;
	}
    
    /**
     * Checks only for text and byte bodies, so a second call replaces the earlier file path.
     */
    public void returnBinaryFile(String strFile) throws Exception
    {
        if (null != m_strReplyText)
            throw new Exception ("Text response already exists");
        
        if (null != m_abyReplyBinary)
            throw new Exception ("Binary response already exists");
        
        m_strReplyFile = strFile;
    }
	
	/**
	 * Prints the specified text to the output.
	 *
	 * @param  text The text to append to the response
     */
	public void printString (String text) throws Exception
	{
		if (null != m_abyReplyBinary)
			throw new Exception ("Binary response already exists");
        
        if (null != m_strReplyFile)
            throw new Exception ("Binary File response already exists");
        
		// Successive calls concatenate: printString("a") then printString("b") leaves "ab".
		if (null == m_strReplyText)
		{
			m_strReplyText = text;
		}
		else
            m_strReplyText += text;  // append to the existing text
	}
    
	/**
	 * This method is used to set the content type of the output.
	 * @param  strType
     */
	public void setContentType (String strType)
	{
		m_strContentType = strType;
	}
    
    /**
     * Unlike the other setters, this writes its header to the response at once instead of waiting
     * for sendResponse.
     */
    public void setNoCache ()
    {
        m_cResponse.setHeader("Pragma", "no-cache");
    }
    
    public void setModifiedTime(long lTime)
    {
        m_lModifiedTime = lTime;
    }
    
    /**
     * The value is added straight to the current milliseconds in sendResponse, so it is a duration
     * in milliseconds.
     */
    public void setExpiresTime(long lMillis)
    {
        m_lExpiresTime = lMillis;
    }
    
    public void setNotModified()
    {
        m_bNotModified = true;
    }
    
    public void setNoContent()
    {
        m_bNoContent = true;
    }
    
    /**
     * The URL is encoded now, but the header is only written if sendResponse gets past the 204,
     * 304 and 401 cases.
     */
    public void setLocation(String strLocation)
    {
        m_strContentLocation = m_cResponse.encodeRedirectURL(strLocation);
    }
    
    /**
     * The string becomes the WWW-Authenticate header value and selects the 401 branch in
     * sendResponse.
     */
    public void setNotAuthorized(String strInfo)
    {
        m_strAuthInfo = strInfo;
    }
    
    /**
     * Sends the redirect immediately through the container and does not use any reply state held
     * by this object.
     */
    public void redirect(String strURL) throws Exception
    {
        String strEncodedURL = m_cResponse.encodeRedirectURL(strURL);
        
        m_cLogger.log(PxUtility.LOG_LEVEL_INFO, "PxWebContext: Redirecting to " + strEncodedURL);
        
        m_cResponse.sendRedirect(strEncodedURL);
    }
    
    /**
     * Status code and body byte count returned by sendResponse. The size is 0 for the 204, 304 and
     * 401 branches.
     */
    public static class ResponseInfo
    {
        public int  m_iStatus;
        public long m_liSize;
        
        public ResponseInfo(int iStatus, long liSize)
        {
            m_iStatus = iStatus;
            m_liSize  = liSize;
        }
    }
    
   /**
	* This method is used to send the content back to the user.
     */
	public PxWebContext.ResponseInfo sendResponse () throws IOException
	{
        // With no modified time, Expires is set to now minus 86,400,000 ms (one day), so the reply
        // is already stale.
        if (0 == m_lModifiedTime)
            m_cResponse.setDateHeader("Expires", System.currentTimeMillis() - (24*60*60*1000));
        else
        {
            m_cResponse.setDateHeader("Last-Modified", m_lModifiedTime);
            
            if (0 == m_lExpiresTime)
            {
                // See if we have a global expires time
                
                String strExpires = getAppProperty("telvefen.site.caching.ExpireTime");
                
                if (null != strExpires)
                {
                    long lExpireTime = -1;
                    
                    try
                    {
                        lExpireTime = Long.parseLong(strExpires);
                    }
                    catch (NumberFormatException cNFE)
                    {
                        // Invalid values are ignored
                    }
                    
                    if (-1 != lExpireTime)
                        m_cResponse.setDateHeader("Expires", System.currentTimeMillis() + (lExpireTime * 1000));
                }
            }
            else
            {
                // An explicit expiry set with setExpiresTime is added as milliseconds, without the
                // factor of 1000 used for the global property.
                m_cResponse.setDateHeader("Expires", System.currentTimeMillis() + m_lExpiresTime);
            }
        }
        
        // Caching headers are already set at this point. The checks run in the order no content,
        // not modified, unauthorized, and each returns before Location or any body is written.
        if (m_bNoContent)
        {
            m_cResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
            
            return new ResponseInfo(HttpServletResponse.SC_NO_CONTENT, 0);
        }
        
        if (m_bNotModified)
        {
            m_cResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            
            return new ResponseInfo(HttpServletResponse.SC_NOT_MODIFIED, 0);
        }
		
		if (null != m_strAuthInfo)
        {
            m_cResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            m_cResponse.setHeader("WWW-Authenticate", m_strAuthInfo);
            m_strReplyText = "<HTML><BODY><H2>NOT AUTHORIZED</H2></BODY></HTML>";
            return new ResponseInfo(HttpServletResponse.SC_UNAUTHORIZED, 0);
        }
        		
        if (null != m_strContentLocation)
            m_cResponse.setHeader("Location", m_strContentLocation);
        
		// Text is converted to UTF-8 bytes and sent through the byte path, so Content-Length
		// counts bytes, not characters: "é" counts as 2.
		if (null != m_strReplyText)
		{
			m_abyReplyBinary = m_strReplyText.getBytes("UTF-8");
			m_cResponse.setCharacterEncoding("UTF-8");
		}
        
        long liBytes = 0;
		
		if (null != m_abyReplyBinary)
		{
			m_cResponse.setContentType(m_strContentType);
			m_cResponse.setContentLength(m_abyReplyBinary.length);
			m_cResponse.getOutputStream().write(m_abyReplyBinary);
            liBytes += m_abyReplyBinary.length;
		}
        
        // Files are streamed in 32,768-byte chunks with no Content-Length header. The guards in
        // the setters keep a file from being combined with a text or byte body.
        if (null != m_strReplyFile)
		{
			m_cResponse.setContentType(m_strContentType);
			
            OutputStream       cOut = m_cResponse.getOutputStream();
            FileInputStream    cFile = new FileInputStream(m_strReplyFile);
            
            try
            {
                byte[] abyData = new byte[32768];
                int    iRead;
                
                // The loop ends when read returns -1 at end of file.
                while(0 < (iRead = cFile.read(abyData)))
                {
                    cOut.write(abyData, 0, iRead);
                    liBytes += iRead;
                }
            }
            finally
            {
                // The file is closed even if a write fails. The servlet output stream is left open
                // for the container.
                cFile.close();
            }
		}
        
        return new ResponseInfo(HttpServletResponse.SC_OK, liBytes);
	}
    
    public void setCookie(Cookie c)
    {
        m_cResponse.addCookie(c);
    }
}
