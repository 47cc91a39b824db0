/*
 * Serves the log and exception tables to a client that has first proved it holds the log key.
 * onSessionInit issues a nonce made of 16 random bytes plus the issue time. Each later request
 * must send that nonce, encrypted, as parameter K; verifyResponse decrypts it with PxLogEntry's
 * cipher, compares it and allows one hour. The nonce and its time are static, so the latest
 * onSessionInit decides what every instance accepts. Detail requests page through rows after time
 * T, and clear requests delete rows up to T.
 */
package com.telvefen.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.servlet.ServletContext;

public class PxLogSummaryHandler extends PxCommandHandler
{
private static byte[] sm_abyNonce;
private static long sm_liSessionTime;

public PxLogSummaryHandler(ServletContext cContext, PxWebContext cContextInfo,
		Connection cDb, PxImageSupport cImageSupport) throws Exception
{
super(cContext, cContextInfo, cDb, cImageSupport);
}

/**
 * strIn must not be null. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
 */
protected String XmlEscape(String strIn)
{
StringBuffer strOut = new StringBuffer(strIn.length());
for(int i = 0;i < strIn.length();i++)
	{ char ch = strIn.charAt(i);
	switch(ch) {
		case '"':
			strOut.append("&quot;");
			break;
		case '&':
			strOut.append("&amp;");
			break;
		case '\'':
			strOut.append("&apos;");
			break;
		case '<':
			strOut.append("&lt;");
			break;
		case '>':
			strOut.append("&gt;");
			break;
		default:
			strOut.append(ch);
			break;
		}
	}
return new String(strOut);
}

public void onSessionInit() throws Exception
{
// DataOutputStream appends the time as 8 big-endian bytes, giving a 24-byte nonce.
byte[] abyNonce = PxCrypto.GenRandomBlock(16);

ByteArrayOutputStream abosStream = new ByteArrayOutputStream();
abosStream.write(abyNonce);
DataOutputStream sDOS = new DataOutputStream(abosStream);
sm_liSessionTime = System.currentTimeMillis();
sDOS.writeLong(sm_liSessionTime);
sm_abyNonce = abosStream.toByteArray();

String strNonce = PxCrypto.ArmorBytes(sm_abyNonce);

String strReturn =
	"<?xml version=\"1.0\" ?>\n" +
	"<LogInit>\n" +
	"  " + XmlEscape(strNonce) + "\n" +
	"</LogInit>\n";

m_con.setNoCache();
m_con.setContentType("text/plain");

m_con.printString(strReturn);
}
/**
 * Once the stored nonce is null, any non-null decrypted response fails the comparison.
 */
public void onSessionEnd() throws Exception
{
sm_abyNonce = null;
}
/**
 * The checks run in order: missing, then mismatch, then expiry. A nonce issued at t milliseconds
 * is accepted while the current time is below t + 3,600,000.
 */
private void verifyResponse(String strResponse) throws Exception
{
if(null == strResponse)
	throw new Exception("Missing authenticator");
if(!Arrays.equals(PxLogEntry.logDecrypt(strResponse), sm_abyNonce))
	throw new Exception("Invalid authenticator");
if(sm_liSessionTime + 3600L*1000L <= System.currentTimeMillis())
	throw new Exception("Authenticator has expired");
}
public void onGetLogSummary() throws Exception
{
verifyResponse(getStrParam("K"));

Statement cSt = m_cDb.createStatement();
try
	{
	ResultSet rs = cSt.executeQuery(
			"select count(LogTime) from PxLogEntry");
	try
		{
		// Assumes the count query returns exactly one row.
		rs.next();
		String strCount = rs.getString(1);

		m_con.setContentType("text/plain");
		m_con.setNoCache();
		String strReturn =
			"<?xml version=\"1.0\" ?>\n" +
			"<LogSummary>\n" +
			"  <LogCount>\n" +
			"    " + strCount + "\n" +
			"  </LogCount>\n" +
			"</LogSummary>\n";

		m_con.printString(strReturn);
		}
	finally
		{
		rs.close();
		}
	}
finally
	{
	cSt.close();
	}
}
/**
 * T must parse as a long, or the request fails before any output. N of 0 becomes 1. After N rows
 * the loop keeps emitting rows that share the last time, so a tie group is never split and the
 * client can pass the last time as the next T. Example: with T=4, N=2 and times 5, 6, 6, 7 it
 * returns 5, 6, 6; a request with T=6 then returns 7.
 */
public void onGetLogDetail() throws Exception
{
verifyResponse(getStrParam("K"));
String strTimeFrom = getStrParam("T");
int nCount = getIntParam("N");
if(0 == nCount)
	nCount = 1;
long liTimeFrom = Long.parseLong(strTimeFrom);

PreparedStatement cPreparedSt = m_cDb.prepareStatement(
		"select * from PxLogEntry where LogTime > ? order by LogTime");
try
	{
	cPreparedSt.setLong(1, liTimeFrom);
	ResultSet rs = cPreparedSt.executeQuery();
	try
		{
		int nFound = 0;
		m_con.setContentType("text/plain");
		m_con.setNoCache();
		// Output is streamed, so an error while reading rows leaves a partial document.
		m_con.printString("<?xml version=\"1.0\" ?>\n<LogDetails>\n");
		while(rs.next() && nFound < nCount)
			{
			long liLogTime = rs.getLong("LogTime");
			m_con.printString("  <LogEntry Time=\"" + liLogTime + "\">\n");
			m_con.printString(XmlEscape(rs.getString("LogText")) + "\n");
			m_con.printString("  </LogEntry>\n");
			nFound++;
			if(nFound >= nCount)
				{
				while(rs.next())
					{
					long liSameTime = rs.getLong("LogTime");
					if(liSameTime != liLogTime)
						break;
					m_con.printString("  <LogEntry Time=\"" + liSameTime + "\">\n");
					m_con.printString(XmlEscape(rs.getString("LogText")) + "\n");
					m_con.printString("  </LogEntry>\n");
					}
				}
			}
		m_con.printString("</LogDetails>\n");
		}
	finally
		{
		rs.close();
		}
	}
finally
	{
	cPreparedSt.close();
	}
}
/**
 * Deletes every row at or before T and reports how many were removed. logRestart runs after the
 * statement is closed and the reply is written, so the new SVR entry is not in that count.
 */
public void onClearLog() throws Exception
{
verifyResponse(getStrParam("K"));
String strFinalTime = getStrParam("T");
long liFinalTime = Long.parseLong(strFinalTime);

PreparedStatement cPreparedSt = m_cDb.prepareStatement(
		"delete from PxLogEntry where LogTime <= ?");
try
	{
	cPreparedSt.setLong(1, liFinalTime);
	int nDeleted = cPreparedSt.executeUpdate();

	m_con.setContentType("text/plain");
	m_con.setNoCache();
	m_con.printString("<?xml version=\"1.0\" ?>\n<LogClear Count=\"" + nDeleted + "\"/>\n");
	}
finally
	{
	cPreparedSt.close();
	}
// This will re-trigger creation of a log record
PxLogEntry.logRestart(m_cDb);
}
/**
 * Mirrors onGetLogSummary for the PxException table.
 */
public void onGetExceptionSummary() throws Exception
{
verifyResponse(getStrParam("K"));

Statement cSt = m_cDb.createStatement();
try
	{
	ResultSet rs = cSt.executeQuery(
			"select count(ExTime) from PxException");
	try
		{
		rs.next();
		String strCount = rs.getString(1);

		m_con.setContentType("text/plain");
		m_con.setNoCache();
		String strReturn =
			"<?xml version=\"1.0\" ?>\n" +
			"<ExceptionSummary>\n" +
			"  <ExceptionCount>\n" +
			"    " + strCount + "\n" +
			"  </ExceptionCount>\n" +
			"</ExceptionSummary>\n";

		m_con.printString(strReturn);
		}
	finally
		{
		rs.close();
		}
	}
finally
	{
	cSt.close();
	}
}
/**
 * Mirrors onGetLogDetail over PxException, using ExTime and ExWhat.
 */
public void onGetExceptionDetail() throws Exception
{
verifyResponse(getStrParam("K"));
String strTimeFrom = getStrParam("T");
int nCount = getIntParam("N");
if(0 == nCount)
	nCount = 1;
long liTimeFrom = Long.parseLong(strTimeFrom);

PreparedStatement cPreparedSt = m_cDb.prepareStatement(
		"select * from PxException where ExTime > ? order by ExTime");
try
	{
	cPreparedSt.setLong(1, liTimeFrom);
	ResultSet rs = cPreparedSt.executeQuery();
	try
		{
		int nFound = 0;
		m_con.setContentType("text/plain");
		m_con.setNoCache();
		m_con.printString("<?xml version=\"1.0\" ?>\n<ExceptionDetails>\n");
		while(rs.next() && nFound < nCount)
			{
			long liExTime = rs.getLong("ExTime");
			m_con.printString("  <Exception Time=\"" + liExTime + "\">\n");
			m_con.printString(XmlEscape(rs.getString("ExWhat")) + "\n");
			m_con.printString("  </Exception>\n");
			nFound++;
			if(nFound >= nCount)
				{
				while(rs.next())
					{
					long liSameTime = rs.getLong("ExTime");
					if(liSameTime != liExTime)
						break;
					m_con.printString("  <Exception Time=\"" + liSameTime + "\">\n");
					m_con.printString(XmlEscape(rs.getString("ExWhat")) + "\n");
					m_con.printString("  </Exception>\n");
					}
				}
			}
		m_con.printString("</ExceptionDetails>\n");
		}
	finally
		{
		rs.close();
		}
	}
finally
	{
	cPreparedSt.close();
	}
}
/**
 * Unlike onClearLog, this does not call logRestart.
 */
public void onClearExceptions() throws Exception
{
verifyResponse(getStrParam("K"));
String strFinalTime = getStrParam("T");
long liFinalTime = Long.parseLong(strFinalTime);

PreparedStatement cPreparedSt = m_cDb.prepareStatement(
		"delete from PxException where ExTime <= ?");
try
	{
	cPreparedSt.setLong(1, liFinalTime);
	int nDeleted = cPreparedSt.executeUpdate();

	m_con.setContentType("text/plain");
	m_con.setNoCache();
	m_con.printString("<?xml version=\"1.0\" ?>\n<ExceptionClear Count=\"" + nDeleted + "\"/>\n");
	}
finally
	{
	cPreparedSt.close();
	}
}
}
