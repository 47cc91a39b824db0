/*
 * Read-only activation DataSource that serves a string as ISO-8859-1 bytes, one byte per
 * character. Characters outside that charset are replaced by the encoder.
 */
package com.telvefen.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

public class PxStringDataSource
	implements DataSource
{
  private String m_strType;
  private byte[] m_abyData;

  public PxStringDataSource(String aData,String aType)
  {
    m_strType=aType;
    try
    {
      m_abyData=aData.getBytes("iso-8859-1");
    }
    catch(UnsupportedEncodingException ueE)
    {
      // ignore
    }
  }

  public InputStream getInputStream() throws IOException
  {
    // Data stays null only if the encoding were unsupported in the constructor; each call
    // otherwise returns a new stream from the start.
    if(m_abyData==null)
      throw new IOException("No Data");
    return new ByteArrayInputStream(m_abyData);
  }

  public OutputStream getOutputStream() throws IOException
  {
      throw new IOException("Not Supported");
  }

  public String getContentType()
  {
    return m_strType;
  }

  public String getName()
  {
    return "PxStringDataSource";
  }
}
