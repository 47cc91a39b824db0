/*
 * Sends one HTTP request with HttpURLConnection and keeps the response for later reading. A caller
 * builds it with a URL, may change the method, Accept type, Authorization value or body through
 * the setters, then calls doRequest, then reads the status code, content type and body from the
 * getters. Before doRequest the getters return 0 or null. The body is stored either as a string or
 * as a byte array, chosen by the response content type.
 */
package com.telvefen.core;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *
 * <p>PxHttpRequest class,<br>
 * <p>Retrieves contents from HTTP URL.</p>
 *
 */
public class PxHttpRequest
{
    private String   m_strRequestUrl;
    private String   m_strRequestData;
    private String   m_strRequestMethod;
    private String   m_strRequestAcceptType;
    private String   m_strRequestAuthString;
    private int      m_iResponseCode;
    private String   m_strResponse;
    private byte[]   m_abyResponse;
    private String   m_strRespContentType;

    public PxHttpRequest( String strURL )
    {
		m_strRequestUrl = strURL;
		m_strRequestData = "";
		m_strRequestMethod = "GET";
		m_strRequestAcceptType = "*/*";
		m_strRequestAuthString = null;
    }

    public void setMethod( String strMethod )
    {
		m_strRequestMethod = strMethod;
    }

    public void setAcceptType( String strAcceptType )
    {
		m_strRequestAcceptType = strAcceptType;
    }

    public void setAuthString( String strAuthString )
    {
		m_strRequestAuthString = strAuthString;
    }

    public void setRequestData( String strRequestData )
    {
		m_strRequestData = strRequestData;
    }

    public void doRequest() throws Exception
    {
		if ( m_strRequestMethod.equalsIgnoreCase("POST") )
		{
		    int pos = m_strRequestUrl.indexOf("?");
		    if ( pos != -1 )
		    {
				m_strRequestData = m_strRequestUrl.substring( pos+1 ) + m_strRequestData;
				m_strRequestUrl = m_strRequestUrl.substring(0, pos);
		    }
		}
		URL targetURL = new URL( m_strRequestUrl );

		HttpURLConnection connection = (HttpURLConnection) targetURL.openConnection();

		connection.setRequestProperty("Accept", m_strRequestAcceptType);
		// The Authorization header is sent only when setAuthString was given a non-null value.
		if ( m_strRequestAuthString != null )
		    connection.setRequestProperty("Authorization", m_strRequestAuthString);

		connection.setRequestMethod(m_strRequestMethod);

		if ( m_strRequestMethod.equalsIgnoreCase("POST") )
		{
		    connection.setDoOutput(true);
		    connection.connect();

		    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
		    // The OutputStreamWriter has no charset, so the body is encoded in the platform
		    // default charset, and CRLF is appended after it.
		    writer.write( m_strRequestData + "\r\n" );
		    writer.close();
		}
		else
		{
		    connection.setDoOutput(true);
		    connection.connect();
		}
		
		InputStream inputStream;
		try {
		    inputStream = connection.getInputStream();
		}
		catch ( Exception e ) {
		    inputStream = connection.getInputStream();
		}

		m_iResponseCode = connection.getResponseCode();
		m_strRespContentType = connection.getContentType();
		// Both results are cleared first, so a second call keeps nothing from the previous
		// response.
		m_abyResponse = null;
		m_strResponse = "";

		// Types beginning with "text/" are kept as a string in the default charset, all others as
		// bytes, so only one of getResponse and getResponseString holds data. A response with no
		// content type is kept as bytes.
		try {
			// The test is true unless the type starts with "text/": "text/html; charset=UTF-8" is
			// read as a string, while "image/jpeg" is read as bytes.
			if ( m_strRespContentType == null || m_strRespContentType.indexOf("text/") != 0 )
			{
	      	    byte[] abyBuffer  = new byte[8192];
			    int    iBytesRead = 0;

			    // Each chunk is appended by copying into a new array, so reads of 8192 and then
			    // 100 bytes give arrays of 8192 and then 8292 bytes. An empty body leaves
			    // m_abyResponse null.
			    while ( (iBytesRead = inputStream.read( abyBuffer )) != -1 )
			    {
			        if ( m_abyResponse == null )
			        {
			    	    m_abyResponse = new byte[ iBytesRead ];
			    	    System.arraycopy( abyBuffer, 0, m_abyResponse, 0, iBytesRead );
			    	}
			    	else
			    	{
			    	    byte[] newResponse = new byte[ m_abyResponse.length + iBytesRead ];
			    	    System.arraycopy( m_abyResponse, 0, newResponse, 0, m_abyResponse.length );
			    	    System.arraycopy( abyBuffer, 0, newResponse, m_abyResponse.length, iBytesRead );
			    	    m_abyResponse = newResponse;
			    	}
			    }
			}
			else
			{
	      	    byte[] abyBuffer  = new byte[8192];
			    int    iBytesRead = 0;

			    ByteArrayOutputStream cText = new ByteArrayOutputStream();

			    while ( (iBytesRead = inputStream.read( abyBuffer )) != -1 )
			    {
			    	cText.write( abyBuffer, 0, iBytesRead );
			    }
			    // The string is decoded with the platform default charset, and any charset
			    // parameter in the content type is ignored.
			    m_strResponse = new String( cText.toByteArray() );
			}
		}
		finally {
		    inputStream.close();
		}
    }

    public int getResponseCode()
    {
    	return m_iResponseCode;
    }

    public String getContentType()
    {
    	return m_strRespContentType;
    }

    /**
     * Returns null when the response was kept as text or had no body.
     */
    public byte[] getResponse()
    {
    	return m_abyResponse;
    }
    
    public String getResponseString()
    {
    	return m_strResponse;
    }
}
