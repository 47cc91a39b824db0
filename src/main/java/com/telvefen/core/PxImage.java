/*
 * Maps rows of the PxImage table, with columns ImageID and ImageURL, to objects. The two lookups
 * return null when no row matches and throw when a second row matches. newImage hands an
 * ImageCreator to the inherited nextId, passing the table name and callbacks that test whether an
 * id exists, build a candidate id and insert the row. It then reads the created image back from
 * the creator.
 */
package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class PxImage extends PxDBEntity
{
    private String m_strId;
    public String  m_strUrl;

    /**
     * Delegates to the generic existence check on the PxImage table's ImageID column.
     */
    public static boolean exists( Connection c, String strId ) throws SQLException
    {
	return PxDBEntity.exists( c, "PxImage", "ImageID", strId );
    }

    public static PxImage getImageByImageID( Connection c, String strId ) throws SQLException, Exception 
    {
		PxImage cImage = null;
		PreparedStatement ps = c.prepareStatement("select * from PxImage where ImageID=?");
	
		try
		{
		    ps.setString(1, strId);
		    ResultSet rs = ps.executeQuery();
		
		    try
		    {
		        if (rs.next()) 
		        {
		    	    cImage = new PxImage( c, rs );
		    	    // A second row means the ID is not unique, which is an error rather than a
		    	    // choice of the first row.
		    	    if ( rs.next() )
		        		throw new Exception("Image not uniquely identified by Image Id");
	    	    }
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
		return cImage;
    }
    
    public static PxImage getImageByURL( Connection c, String strURL ) throws SQLException, Exception 
    {
		PxImage cImage = null;
		PreparedStatement ps = c.prepareStatement("select * from PxImage where ImageURL=?");
		
		try
		{
		    ps.setString(1, strURL);
		    ResultSet rs = ps.executeQuery();
		    
		    try
		    {
		        if (rs.next()) 
		        {
		    	    cImage = new PxImage( c, rs );
		    	    if ( rs.next() )
			        	throw new Exception("Image not uniquely identified by Image URL");
		        }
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
		return cImage;
    }

    /**
     * Supplies the PxImage-specific steps for id creation. The URL is fixed at construction, and
     * the created image is stored for getImage.
     */
    private static class ImageCreator extends HashedIdentityCreator
    {
		private String m_strURL;
		private Timestamp m_ts;
		private PxImage m_cImage;
	
		public ImageCreator( String strURL )
		{
	    	m_strURL = strURL;
		}
	
		public PxImage getImage()
		{
			return m_cImage;
		}
	
		public boolean exists( Connection c, String strId ) throws SQLException
		{
	    	return PxImage.exists( c, strId );
		}
	
		public String genId( String strId )
		{
			// A fresh timestamp is taken on every call, so repeated calls with the same strId hash
			// different input and give different candidate keys.
			m_ts = new Timestamp(System.currentTimeMillis());
	
			return PxCrypto.GenHashKey( m_strURL + m_ts.toString() + strId, 12 );
		}
	
		public void createId( Connection c, String strId ) throws SQLException
		{
	    	PreparedStatement ps = c.prepareStatement("insert into PxImage (ImageID,ImageURL) values (?,?)");
	
	    	try
	    	{
				ps.setString( 1, strId );
				ps.setString( 2, m_strURL );
				ps.executeUpdate();
	    	} 
	    	finally
	    	{
				ps.close();
	    	}
	
	    	// m_cImage is set only after the insert has succeeded, so getImage stays null if
	    	// createId never ran or threw.
	    	m_cImage = new PxImage( c, strId, m_strURL );
		}
    }

    public static PxImage newImage( Connection c, String strURL ) throws SQLException, Exception
    {
    	ImageCreator creator = new ImageCreator( strURL );
    	nextId( c, "PxImage", creator );
    	return creator.getImage();
    }

    protected PxImage( Connection c, String strId, String strUrl )
    {
    	super( c );
		m_strId = strId;
		m_strUrl = strUrl;
	}

    /**
     * Reads the current row of the result set, so the caller must already have moved it there with
     * next.
     */
    protected PxImage( Connection c, ResultSet rs ) throws SQLException
    {
		super(c);
		m_strId = rs.getString("ImageID");
		m_strUrl = rs.getString("ImageURL");
    }

    public String getId()
    {
        return m_strId;
    }
}
