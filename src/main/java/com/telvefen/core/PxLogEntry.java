/*
 * Appends audit lines to the PxLogEntry table. Each line is prefixed with the server IP, the
 * sequence start time and a running count, and is encrypted with the inherited sm_crypt when that
 * is set. All writes go through the private newLogEntry, which retries a failed insert at a later
 * time. The public newLogEntry serializes callers and writes an "SVR" marker whenever a new
 * sequence starts.
 */
package com.telvefen.core;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PxLogEntry extends PxDBEntity
{
public long m_liLogTime;
public String m_strLogText;

static public String logEncrypt(byte[] abyIn)
{
return sm_crypt.Encrypt(abyIn);
}
static public byte[] logDecrypt(String strIn) throws Exception
{
return sm_crypt.DecryptBytes(strIn);
}

/**
 * sm_startMillis has just been reset, so the 24-hour check in newLogEntry does not fire and only
 * one SVR entry is written.
 */
static public void logRestart(Connection cDb) throws Exception
{
sm_startMillis = System.currentTimeMillis();
sm_logCount = 0;
newLogEntry(cDb, "SVR");
}
/**
 * The initial value of -1 makes the first public newLogEntry call start a sequence, writing its
 * SVR entry one millisecond before the entry itself.
 */
private static long sm_startMillis = -1; // all log entries for a server are unique based on start time
private static int sm_logCount = 0;
public static String sm_serverIP;
static { try {
	sm_serverIP = InetAddress.getLocalHost().getHostAddress(); }
	catch(Throwable e) { sm_serverIP = "?.?.?.?"; }
	}
private static Object sm_sync = new Object();
/**
 * Tries at most three inserts. After a failed one, the next time is max(LogTime)+1, so a failure
 * at 1000 with a stored max of 1000 retries at 1001. The count rises on every attempt, including
 * failed ones.
 */
private static PxLogEntry newLogEntry(Connection cDb, String strLogText, long liLogTime) throws Exception
{
int nTries = 3;
while(true)
	{
	PreparedStatement ps = cDb.prepareStatement(
			"insert into PxLogEntry (LogTime,LogText) values (?,?)");
	try
		{
		String strEntry = sm_serverIP + "," + sm_startMillis + "," + sm_logCount + "," + strLogText;
		sm_logCount++;
		if(null != sm_crypt)
			strEntry = sm_crypt.Encrypt(strEntry);
		ps.setLong(1, liLogTime);
		ps.setString(2, strEntry);
		ps.executeUpdate();
		return new PxLogEntry(cDb, liLogTime, strEntry);
		}
	catch(SQLException e)
		{
		// Attempt to fix duplicate record for same date
		if(1 == nTries--)
			throw e;
		}
	finally
		{
		ps.close();
		}
	ps = cDb.prepareStatement(
			"select max(LogTime) from PxLogEntry");
	try
		{
		ResultSet rs = ps.executeQuery();
		try
			{
			if(rs.next())
				liLogTime = rs.getLong(1) + 1;
			else
				liLogTime++;
			}
		finally
			{
			rs.close();
			}
		}
	finally
		{
		ps.close();
		}
	}
}
static public PxLogEntry newLogEntry(Connection cDb, String strLogText) throws SQLException, Exception
{
long liNow = System.currentTimeMillis();
synchronized(sm_sync)
	{
	// A sequence older than 86,400,000 ms restarts with its count at zero.
	if(liNow - sm_startMillis > 24L*3600L*1000L)
		{
		sm_startMillis = liNow;
		sm_logCount = 0;
		newLogEntry(cDb, "SVR", liNow - 1);
		}
	// The entry itself is written inside the lock, so each count is taken once.
	return newLogEntry(cDb, strLogText, liNow);
	}
}

protected PxLogEntry(Connection cDb, ResultSet rs) throws SQLException
{
super(cDb);
m_liLogTime = rs.getLong("LogTime");
m_strLogText = rs.getString("LogText");
}
protected PxLogEntry(Connection cDb, long liLogTime, String strLogText)
{
super(cDb);
m_liLogTime = liLogTime;
m_strLogText = strLogText;
}
}
