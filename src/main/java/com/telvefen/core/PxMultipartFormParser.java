package com.telvefen.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Parses multipart/form-data posted forms into a hashtable
 * of parameter values, where file content is stored as
 * byte[] instances.
  */
public class PxMultipartFormParser
{
  /**
   * Maps each field name to its String value. A file field maps to its file name, with
   * "<name>.Content" holding the bytes as byte[] and "<name>.Content-Type" holding the part's
   * Content-Type, which is null if the part gave none.
   */
  HashMap m_hmParams = new HashMap();


  /*
   * Factory method that only creates an instance if content type and post method indicate success
   */
  public static PxMultipartFormParser createParser(HttpServletRequest request) throws Exception
  {
    String strContentType = request.getContentType();
    String strMethod = request.getMethod();
    // Returns null rather than throwing unless this is a multipart POST with a boundary parameter,
    // so callers must check for null.
    if (   (null != strMethod)
        && (null != strContentType)
        && (strMethod.equals("POST"))
        && (strContentType.startsWith("multipart/form-data"))
        && (-1 != strContentType.indexOf("boundary=")))
      return new PxMultipartFormParser(request, strContentType);
    else
      return null;
  }


  /**
   * Constructs the parser, reading the request contents and
   * building up a hash of parameters.
   *
   * @param request  servlet request from httpd
   *
   *
   * Throws an exception on error
   */
  private PxMultipartFormParser(HttpServletRequest request, String strContentType) throws Exception
  {
    String strContent, strFieldName, strFileName;
    int iBegIdx, iEndIdx, iIdx, iLineLen, iLineSepLen, iBuffLen, iValueIdx = 0;

    // from "...boundary=foo" obtain the string "--foo"
    iBegIdx = strContentType.indexOf("boundary=");
    // 9 is the length of "boundary=". Everything after it is taken as is, so "multipart/form-data;
    // boundary=abc" yields "--abc".
    m_strBoundary = "--" + strContentType.substring(iBegIdx + 9);

    InputStream inStream = request.getInputStream();

    ByteArrayOutputStream cContent = new ByteArrayOutputStream();
    byte abRead[] = new byte[32 * 1024];
    m_abBoundary = m_strBoundary.getBytes();

    // Read content into byte[], up to the end of the stream: the length may be unknown (-1)
    while (true)
    {
      iEndIdx = inStream.read(abRead, 0, abRead.length);
      if (iEndIdx < 0)
        break; // end of stream
      cContent.write(abRead, 0, iEndIdx);
    }
    m_abContent = cContent.toByteArray();
    iBuffLen = m_abContent.length;

    // Parse content and find params, values
    boolean bParsingEnvelope = false;
    byte abBuf[];
    strFieldName = null;
    String strContentField = null; // parameter key for the contents of an uploaded file
    String strPartContentType = null;

    iBegIdx = 0;
    // Each pass sets iLineLen and iLineSepLen so that the advance at the bottom lands on the first
    // byte of the next line.
    while (iBegIdx < iBuffLen)
    {
      iEndIdx = 0;
      while ((iBegIdx + iEndIdx < iBuffLen)
        && ('\r' != m_abContent[iBegIdx + iEndIdx])
        && ('\n' != m_abContent[iBegIdx + iEndIdx]))
      {
        iEndIdx++;
      }
      iLineLen = iEndIdx;
      strContent = new String(m_abContent, iBegIdx, iLineLen);
      iEndIdx++; //skip \r or \n

      // Accomodate CRLF, LFCR, CR, or LF as valid line separators
      iLineSepLen = 1;
      if ((iBegIdx + iEndIdx < iBuffLen)
        && (   ('\r' == m_abContent[iBegIdx + iEndIdx])
            || ('\n' == m_abContent[iBegIdx + iEndIdx]))
          )
      {
        // Two differing separator bytes (CR LF or LF CR) make one separator. Two equal ones (CR CR
        // or LF LF) end two lines, and the second line is empty.
        if (m_abContent[iBegIdx+iEndIdx-1] != m_abContent[iBegIdx + iEndIdx])
          iLineSepLen++;
      }

      // A boundary line resets all per-part state. The closing delimiter, e.g. "--abc--", ends
      // parsing.
      if (strContent.startsWith(m_strBoundary))
      {
        bParsingEnvelope = true;
        strFieldName = null;
        strContentField = null;
        strPartContentType = null;
        if (strContent.equals(m_strBoundary + "--"))
          break; // Done!
      }
      else if (bParsingEnvelope)
      {
        // Parse the beginning of each multipart section

        if (0 == strContent.length())
        {
          // The blank line ends the part headers, and iValueIdx marks where the part body starts.
          bParsingEnvelope = false; // done parsing this segment
          iValueIdx = iBegIdx + iLineLen + iLineSepLen; // a value starts on the next line
        }
        else
        {
          // Retrieve component field, value
          iIdx = strContent.indexOf(":");
          // Every header line must contain ':', otherwise substring(0, -1) throws.
          String strField = strContent.substring(0, iIdx);
          String strValue = strContent.substring(iIdx + 1);
          // Trim leading " "
          while (strValue.startsWith(" "))
            strValue = strValue.substring(1);

          if (strField.equals("Content-Disposition"))
          {
            // Only headers starting exactly with this text are recognised. The field name is the
            // text up to the next quote.
            if (strValue.startsWith("form-data; name=\"")) {
              iIdx = strValue.indexOf("name=\"");
              strValue = strValue.substring(iIdx + 6);
              iIdx = strValue.indexOf("\"");
              String strRemainder = strValue.substring(iIdx + 1);
              strFieldName = strValue.substring(0, iIdx);

              // may be a file upload -- if so, find the filename attribute
              iIdx = strRemainder.indexOf("filename=\"");
              // For a file, strFieldName is cleared so that body lines are not stored as text. The
              // bytes go under strContentField instead.
              if (-1 != iIdx) {
                strRemainder = strRemainder.substring(iIdx + 10);
                strFileName = strRemainder.substring(0, strRemainder.indexOf("\""));
                m_hmParams.put(strFieldName, strFileName);

                // append .Content to field name to indicate binary element
                strContentField = strFieldName + ".Content";
                strFieldName = null;
              }
            }
          }
          else if (strField.equals("Content-Type"))
          {
            // Kept only for the current part, since the next boundary resets it.
            strPartContentType = strValue;
          }
        }
      }
      else if (null != strFieldName)
      {
        // Value of a non-file POST form component, up to the end of this line, so the lines
        // of a multi-line value are kept with their line separators
        m_hmParams.put(strFieldName, new String(m_abContent, iValueIdx, iBegIdx + iLineLen - iValueIdx));
      }
      else if (null != strContentField)
      {
        // Uploaded file contents -- copy from request directly into byte buffer
        int iBoundIdx = iBegIdx;
        // The file body may itself contain CR and LF bytes, so it is scanned byte by byte for the
        // next boundary instead of line by line.
        boolean bFinished = false;
        int x;

        // how far from iBegIdx is next boundary?
        while ((!bFinished) && (iBoundIdx < iBuffLen - m_abBoundary.length))
        {
          for (x=0; x<m_abBoundary.length; x++)
          {
            if (m_abContent[iBoundIdx + x] != m_abBoundary[x])
              break;
          }

          if (x == m_abBoundary.length)
            bFinished = true;
          else
            ++iBoundIdx;
        }

        // If no boundary follows, nothing is stored for the file and scanning resumes at the next
        // line.
        if (bFinished)
        {
          // delta between iBegIdx and iBoundIdx denotes file length, less 2 bytes for the
          // CRLF before the boundary specification
          int iFileLength = iBoundIdx - iBegIdx  - 2;

          // This assumes CRLF precedes the boundary. For example, a body at 100 with its boundary
          // at 110 gives 8 bytes.
          abBuf = new byte[iFileLength];
          System.arraycopy(m_abContent, iBegIdx, abBuf, 0, iFileLength);
          m_hmParams.put(strContentField + "-Type", strPartContentType);
          m_hmParams.put(strContentField, abBuf);

          // continue parsing at the boundary
          iLineLen = iFileLength;
          // The advance becomes 100 + 8 + 2 = 110, so the next pass starts exactly on the boundary
          // line.
          iLineSepLen = 2;
        }
      }

      iBegIdx += iLineLen + iLineSepLen;
    }
  } // constructor()


  /**
   * Returns the live map, not a copy.
   */
  public HashMap getParameters()
  {
	return m_hmParams;
  }


  // Private Attributes
  byte[] m_abContent; // The entire POST contents
  byte[] m_abBoundary;  // The part boundary
  String m_strBoundary; // The part boundary
}
