/*
 * Maps rows of the PxUser table to objects over a JDBC connection. Two static lookups fetch one
 * row, either by partner code plus partner user id or by numeric user id, and a static factory
 * inserts a new row and returns its object. Each object keeps the connection it was built with,
 * passed on to PxDBEntity, and update writes its editable fields back by user id. Lookups return
 * null when no row matches and throw when more than one row does.
 */
package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class PxUser extends PxDBEntity {
	
	/**
	 * The UserID key, used in update's where clause; it is set only by the constructors.
	 */
	protected	int			m_iId;
	public	String			m_strPartnerCode;
	public	String			m_strPartnerUserID;
	
	public Timestamp		m_tsDateCreated;
	public int				m_iEditCount;
	public int				m_iPrintCount;
	public String			m_strImageVaultXML;

	/**
	 * Get a PxUser object for a particular partner given their partner user id
	 */
    public static PxUser getUserByPartnerAndPartnerUserID(Connection conexion, String strPartnerCode, String strPartnerUserID) throws SQLException, Exception
    {    
    	PxUser			pxu = null;
    	PreparedStatement	pstmt = conexion.prepareStatement("select * from PxUser where PartnerCode=? and PartnerUserID=?");

    	try {
    		pstmt.setString(1, strPartnerCode);
    		pstmt.setString(2, strPartnerUserID);
    		ResultSet	rs = pstmt.executeQuery();
    		try {
    			if (rs.next()) {
    				pxu = new PxUser(conexion, rs);
    				// A second row means the partner pair is not unique; the throw happens after
    				// the first object is built, and both finally blocks still close the result
    				// set and the statement.
    				if (rs.next()) {
    					throw new Exception("User not uniquely identified by partner & partner user id");
    				}
    			}
    		} finally {
    			rs.close();
    		}
	    } finally {
	        pstmt.close();
	    }
    	
    	return pxu;
    }

	/**
	 * Get a PxUser object given its user id
	 */
    public static PxUser getUserByUserId(Connection conexion, int iUserId) throws SQLException, Exception
    {    
    	PxUser			pxu = null;
    	PreparedStatement	pstmt = conexion.prepareStatement("select * from PxUser where UserID=?");

    	try {
    		pstmt.setInt(1, iUserId);
    		ResultSet	rs = pstmt.executeQuery();
    		try {
    			if (rs.next()) {
    				pxu = new PxUser(conexion, rs);
    				if (rs.next()) {
    					throw new Exception("User isn't uniquely identified by user id");
    				}
    			}
    		} finally {
    			rs.close();
    		}
	    } finally {
	        pstmt.close();
	    }
    	
    	return pxu;
    }
    
    public static PxUser newUser(Connection conexion, String strPartnerCode, String strPartnerUserID) throws SQLException, Exception
    {
    	// Locking on the class means the id from nextId and its insert cannot interleave with
    	// another newUser call in this JVM.
    	synchronized(PxUser.class) {
    	
    		// trim().length() == 0 rejects empty or whitespace-only values such as "  "; a null
    		// argument throws NullPointerException here instead.
    		if (strPartnerCode.trim().length() == 0) {
    			throw new Exception("PartnerCode cannot be blank");
    		} else if (strPartnerUserID.trim().length() == 0) {
    			throw new Exception("User ID cannot be blank");
    		}
    		
	        int		iNewId = nextId(conexion, "PxUser");
	        
	        PreparedStatement	pstmt = conexion.prepareStatement("insert into PxUser (UserID,PartnerCode,PartnerUserId,DateCreated,ImageVaultXML) values (?,?,?,?,?)");
	        Timestamp			ts = new Timestamp(System.currentTimeMillis());
	        
	        try {
	            pstmt.setInt(1, iNewId);
	            pstmt.setString(2, strPartnerCode);
	            pstmt.setString(3, strPartnerUserID);
	            pstmt.setTimestamp(4, ts);
	            pstmt.setString(5, "");		// empty image vault xml rather than null
	            pstmt.executeUpdate();
	        } finally {
	            pstmt.close();
	        }
			
            // Built from the inserted values rather than re-read from the table, so the
            // constructor sets the counts to 0 and the xml to "".
            PxUser	pxu = new PxUser(conexion, iNewId, strPartnerCode, strPartnerUserID, ts);

            // Commit only when the caller has turned auto-commit off; with auto-commit on,
            // executeUpdate has already committed the insert.
            if (conexion.getAutoCommit() == false) {
	        	conexion.commit();
	        }
            
            return pxu;
    	}
    }

    /**
     * Writes every mutable column except DateCreated. The index runs from 1 to 6, so the setter
     * order must match the column order in the SQL.
     */
    public void update() throws SQLException
    {
        PreparedStatement	pstmt = m_con.prepareStatement("update PxUser set PartnerCode=?,PartnerUserID=?,EditCount=?,PrintCount=?,ImageVaultXML=? where UserID=?");
        
        try {
            int iStmtIndex = 1;
            pstmt.setString(iStmtIndex++, m_strPartnerCode);
            pstmt.setString(iStmtIndex++, m_strPartnerUserID);
            pstmt.setInt(iStmtIndex++, m_iEditCount);
            pstmt.setInt(iStmtIndex++, m_iPrintCount);
            pstmt.setString(iStmtIndex++, m_strImageVaultXML);
            pstmt.setInt(iStmtIndex++, m_iId);
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }
	
	public int getId() {
		return m_iId;
	}

	public String getPartner() {
		return m_strPartnerCode;
	}
	
	public String getPartnerUser() {
		return m_strPartnerUserID;
	}
	
    protected PxUser(Connection conexion, int iId, String strPartnerCode, String strPartnerUserID, Timestamp tsDateCreated) {
        super(conexion);
        m_iId = iId;
        m_strPartnerCode = strPartnerCode;
        m_strPartnerUserID = strPartnerUserID;
        m_tsDateCreated = tsDateCreated;
        m_iEditCount = 0;               // 0 edit count, 0 print count, no imagevault xml yet
        m_iPrintCount = 0;
        m_strImageVaultXML = "";
    }
    
    
    /**
     * Reads columns by name, so the query must return all of them; only DateCreated may fail
     * without aborting.
     */
    protected PxUser(Connection conexion, ResultSet rs) throws SQLException {
        super(conexion);
        m_iId = rs.getInt("UserID");
        m_strPartnerCode = rs.getString("PartnerCode");
        m_strPartnerUserID = rs.getString("PartnerUserID");
        // If reading DateCreated throws, for example because the column is absent, the current
        // time is used instead; a SQL NULL still yields null.
        try {
        	m_tsDateCreated = rs.getTimestamp("DateCreated");
        } catch (SQLException e) {
        	m_tsDateCreated = new Timestamp(System.currentTimeMillis());
        }
        m_iEditCount = rs.getInt("EditCount");
        m_iPrintCount = rs.getInt("PrintCount");
        m_strImageVaultXML = rs.getString("ImageVaultXML");
    }
    

}
