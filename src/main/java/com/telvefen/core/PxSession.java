/*
 * Database-backed record for a row of the PxSession table. The static methods check for a session,
 * load one by id and create one. Creation goes through a HashedIdentityCreator, which supplies a
 * hashed id, checks whether it already exists and inserts the row. Instance methods write the
 * fields back, delete the row, and load the session's image lazily.
 */
package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class PxSession extends PxDBEntity
{
	protected String 	m_strId;		// 12 bytes variable length
	public   int 		m_iUserId;
	public	 String 	m_strImageId;	// 12 bytes variable length
	public	 Timestamp 	m_date;
	public	 byte[]		m_abyJournal;
	public   int		m_iRenderPixelWidth;
	public   int		m_iRenderPixelHeight;
	protected PxImage	m_cImage;

	// Static Functions

	public	 static boolean exists(
		Connection aConn,
		String aId) throws SQLException
	{
		return PxDBEntity.exists(aConn,"PxSession","SessionID",aId);
	}

	/**
	 * Returns null when no row matches, and throws when more than one row shares the id.
	 */
	public	 static PxSession getSessionBySessionId(
		Connection aConn,
		String aId) throws SQLException, Exception
	{
		PxSession cSession=null;
		PreparedStatement sql=aConn.prepareStatement("select SessionID,UserID,ImageID,SessionTime,JournalAsc,RenderPixelWidth,RenderPixelHeight from PxSession where SessionId=?");
		try
		{
			sql.setString(1,aId);
			ResultSet rs=sql.executeQuery();
			try
			{
				if(rs.next())
				{
					cSession=new PxSession(aConn,rs);
					if(rs.next())
					{
						throw new Exception("Session not uniquely identified by session id");
					}
				}
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			sql.close();
		}
	
		return cSession;
	}

	/**
	 * Holds the values for a new row, the timestamp used in its id hash, and the session built on
	 * insert. getSession returns null until createId has run.
	 */
	private static class SessionCreator extends PxDBEntity.HashedIdentityCreator
	{
		private int	m_iUserId;
		private String	m_strImageId;
		private byte[]	m_abyJournal;
		private Timestamp m_ts;
		private PxSession m_cSession;

		public SessionCreator(int aUserId,String aImageId,byte[] aJournal)
		{
			m_iUserId=aUserId;
			m_strImageId=aImageId;
			m_abyJournal=aJournal;
		}

		public PxSession getSession()
		{
			return m_cSession;
		}

		// Implement PxDBEntity.HashedIdentityCreator

		public boolean exists(Connection aConn,String aId) throws SQLException
		{
			return PxSession.exists(aConn,aId);
		}

		public String genId(String aRandomPart)
		{
			// The timestamp is kept so that the inserted SessionTime matches the one hashed into
			// the id.
			m_ts=new Timestamp(System.currentTimeMillis());
			StringBuffer aHashSrc=new StringBuffer();
			aHashSrc.append(Integer.toString(m_iUserId));
			aHashSrc.append(m_strImageId);
			aHashSrc.append(m_ts.toString());
			aHashSrc.append(aRandomPart);
			// The id is a 12-character hash of user id, image id, timestamp and the random part.
			return PxCrypto.GenHashKey(aHashSrc.toString(),12);
		}

		public void createId(Connection aConn,String aId) throws SQLException
		{
			PreparedStatement sql=aConn.prepareStatement("insert into PxSession (SessionID,UserID,ImageID,SessionTime,JournalAsc) values (?,?,?,?,?)");
			if(null==m_abyJournal)
			{
				// A null journal is replaced with a single zero byte, so the inserted row always
				// stores the armored form of a byte array.
				m_abyJournal=new byte[1];
			}
			try
			{
				sql.setString(1,aId);
				sql.setInt(2,m_iUserId);
				sql.setString(3,m_strImageId);
				sql.setTimestamp(4,m_ts);
				if(null==m_abyJournal)
				{
					sql.setNull(5,java.sql.Types.VARCHAR);
				}
				else
				{
					sql.setString(5,PxCrypto.ArmorBytes(m_abyJournal));
				}
				sql.executeUpdate();
				// The render width and height are not inserted; the new object sets them to zero.
				m_cSession=new PxSession(aConn,aId,m_iUserId,m_strImageId,m_ts,m_abyJournal);
			}
			finally
			{
				sql.close();
			}
		}
	}

	public static PxSession newSession(
		Connection aConn,
		int aUserId,
		String aImageId,
		byte[] aJournal) throws Exception
	{
		SessionCreator sc=new SessionCreator(aUserId,aImageId,aJournal);
		PxDBEntity.nextId(aConn,"PxSession",sc);
		return sc.getSession();
	}

	public void update() throws Exception
	{
		PreparedStatement sql=m_con.prepareStatement("update PxSession set UserID=?,ImageID=?,SessionTime=?,JournalAsc=?,RenderPixelWidth=?,RenderPixelHeight=? where SessionID=?");
		try
		{
			// Each update refreshes SessionTime to the current time, both in the row and in
			// m_date.
			m_date=new Timestamp(System.currentTimeMillis());
			sql.setInt(1,m_iUserId);
			sql.setString(2,m_strImageId);
			sql.setTimestamp(3,m_date);
			if(null==m_abyJournal)
			{
				sql.setNull(4,java.sql.Types.VARCHAR);
			}
			else
			{
				sql.setString(4,PxCrypto.ArmorBytes(m_abyJournal));
			}
			sql.setInt(5,m_iRenderPixelWidth);
			sql.setInt(6,m_iRenderPixelHeight);
			sql.setString(7,m_strId);
			sql.executeUpdate();
		}
		finally
		{
			sql.close();
		}
	}

	public void delete() throws SQLException
	{
		PreparedStatement sql=m_con.prepareStatement("delete from PxSession where SessionID=?");
		try
		{
			sql.setString(1,m_strId);
			sql.executeUpdate();
		}
		finally
		{
			sql.close();
		}
	}
	
	public  String getId()
	{
		return m_strId;
	}

	public PxImage getSessionImage() throws Exception
	{
		// The image is fetched on first use and cached for later calls.
		if(null==m_cImage)
		{
			m_cImage=PxImage.getImageByImageID(m_con,m_strImageId);
		}
		return m_cImage;
	}

	public PxImageSupport.SessionInfo getSessionInfo() throws Exception
	{
		m_cImage=getSessionImage();
		if(null==m_cImage)
		{
			// Returns null when the session's image id matches no image.
			return null;
		}
		PxImageSupport.SessionInfo sess=new PxImageSupport.SessionInfo();
		sess.m_strSessionId=m_strId;
		sess.m_abyJournal=m_abyJournal;
		sess.m_strImageId=m_strImageId;
		sess.m_strImageURL=m_cImage.m_strUrl;
		return sess;
	}

	protected PxSession(Connection aConn,ResultSet rs) throws Exception
	{
		super(aConn);
		m_strId=rs.getString("SessionID");
		m_iUserId=rs.getInt("UserID");
		m_strImageId=rs.getString("ImageID");
		try
		{
			m_date=rs.getTimestamp("SessionTime");
		}
		catch(SQLException e)
		{
			// unreadable timestamp - fall back to now
			m_date=new Timestamp(System.currentTimeMillis());
		}
		// JournalAsc holds the armored text form of the journal bytes, which is unarmored here.
		m_abyJournal=PxCrypto.UnarmorBytes(rs.getString("JournalAsc"));
		m_iRenderPixelWidth=rs.getInt("RenderPixelWidth");
		m_iRenderPixelHeight=rs.getInt("RenderPixelHeight");
	}

	protected PxSession(Connection aConn,String aId,int aUser,String aImg,Timestamp ts,byte[] aJournal)
	{
		super(aConn);
		m_strId=aId;
		m_iUserId=aUser;
		m_strImageId=aImg;
		m_date=ts;
		m_abyJournal=aJournal;
		m_iRenderPixelWidth=0;
		m_iRenderPixelHeight=0;
		m_cImage=null;
	}
}
