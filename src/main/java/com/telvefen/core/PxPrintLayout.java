/*
 * Maps rows of the PxPrintLayout table to objects keyed by LayoutID. Static methods insert a
 * layout, list all layouts in LayoutID order, fetch one by id, and read a layout's XML file
 * through a path mapper. Instances keep the row's columns in public fields; update writes them all
 * back to the row with the stored id and delete removes that row, both through m_con. Each method
 * closes its result set and statement in finally blocks, so they are released even when a query or
 * the uniqueness check throws.
 */
package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * This class represents a Telvefen Print Layout
 *
 */
public class PxPrintLayout extends PxDBEntity
{
  /**
   * Holds the LayoutID key and has no setter, so update and delete always target the row this
   * object was loaded or created with.
   */
  protected int m_iId;
  public String m_strPath;
  public String m_strDescription;
  public int m_iProductId;
  public int m_iPixelWidth;
  public int m_iPixelHeight;


  /**
   * The row is inserted before the object is built, so no object is returned if executeUpdate
   * fails; the caller supplies the id and nothing here checks whether it is already in use.
   */
  public static PxPrintLayout createNewLayout(Connection con, int id, String path, String description, int iProductId, int iPixelWidth, int iPixelHeight) throws Exception
  {
    PreparedStatement stmt;
    stmt = con.prepareStatement("insert into PxPrintLayout (LayoutPath,LayoutDescription,ProductId,LayoutPixelWidth,LayoutPixelHeight,LayoutID) VALUES (?,?,?,?,?,?)");
    try
    {
      stmt.setString(1, path);
      stmt.setString(2, description);
      stmt.setInt(3, iProductId);
      stmt.setInt(4, iPixelWidth);
      stmt.setInt(5, iPixelHeight);
      stmt.setInt(6, id);
      stmt.executeUpdate();
      return new PxPrintLayout(con, id, path, description, iProductId, iPixelWidth, iPixelHeight);
    } // try
    finally
    {
      stmt.close();
    } // finally
  } // createNewLayout()



  public static Vector getPrintLayouts(Connection con) throws SQLException
  {
    Statement stmt = null;
    PxPrintLayout layout;

    stmt = con.createStatement();
    try
    {
      // Rows are ordered by LayoutID, so the returned Vector is sorted by id; an empty table
      // yields an empty Vector, not null.
      ResultSet rs = stmt.executeQuery("select * from PxPrintLayout order by LayoutID");
      try
      {
	Vector vLayouts = new Vector();
	while (rs.next())
	{
	  layout = new PxPrintLayout(con, rs);
	  vLayouts.addElement(layout);
	} // while
	// Returning inside the try still runs both finally blocks, closing the result set before the
	// statement.
	return vLayouts;
      } // try
      finally
      {
	rs.close();
      } // finally
    } // try
    finally
    {
      stmt.close();
    } // finally
  } // getPrintLayouts()



  /**
   * Static method to find a Print Layout by it's LayoutID.
   *
   * @param con JDBC database connection
   * @param layoutID The layout id to search for
   */
  public static PxPrintLayout getPrintLayoutByLayoutID(Connection con, int layoutID) throws SQLException, Exception
  {
    PxPrintLayout pl = null;
    PreparedStatement stmt = con.prepareStatement("select * from PxPrintLayout where LayoutID=?");
    try
    {
      stmt.setInt(1, layoutID);
      ResultSet rs = stmt.executeQuery();

      try
      {
	// Returns null when no row matches; a second matching row throws rather than silently picking
	// the first.
	if (rs.next())
	{
	  pl = new PxPrintLayout(con, rs);
	  if (rs.next())
	    throw new Exception("Print layout not uniquely identified by layout id");
	}
      } // try
      finally
      {
	rs.close();
      } // finally
    } // try
    finally
    {
      stmt.close();
    } // finally
    return pl;
  } // getPrintLayoutByLayoutID()


  /**
   * Static method to get layout XML for a given Layout ID.
   *
   * @param con JDBC database connection
   * @param layoutID The generic ID of the layout
   * @param pathMapper Object used to convert a virt cat/offset to an actual path
   */
  public static String getPrintLayoutXMLByLayoutID(Connection con, int layoutID, PxPathMapper pathMapper) throws SQLException, Exception
  {
    PreparedStatement stmt;
    ResultSet rs;
    PxPrintLayout pl = null;
    String strXML, strPath;

    stmt = con.prepareStatement("select * from PxPrintLayout where LayoutID=?");
    try
    {
      stmt.setInt(1, layoutID);
      rs = stmt.executeQuery();

      try
      {
	// A missing layout leaves pl null and the method returns null before any path mapping or file
	// access.
	if (rs.next())
	{
	  pl = new PxPrintLayout(con, rs);
	  if (rs.next())
	    throw new Exception("Print layout not uniquely identified by layout id");
	}
      } // try
      finally
      {
	rs.close();
      } // finally
    } // try
    finally
    {
      stmt.close();
    } // finally


    if (null == pl)
      return null;

    // Get the XML
    strPath = pathMapper.mapPath("layouts", pl.m_strPath);
    // The file read is the stored LayoutPath resolved under the "layouts" virtual category, so the
    // mapper prepends that category's base path if one is defined, or else its default path.
    strXML = PxUtility.readWholeFile(strPath);

    // A failed read becomes an exception naming the mapped path, so a null result from this method
    // only ever means that no row matched the id.
    if (null == strXML)
      throw new Exception("Unable to read layout XML file: " + strPath);

    return strXML;
  } // getPrintLayoutXMLByLayoutID()


  public int getId()
  {
    return m_iId;
  }


  /**
   * Reads the row at the cursor's current position without advancing it, so the caller must
   * already have called rs.next().
   */
  protected PxPrintLayout(Connection con, ResultSet rs) throws SQLException
  {
    super(con);
    this.m_iId = rs.getInt("LayoutID");
    m_strPath = rs.getString("LayoutPath");
    m_strDescription = rs.getString("LayoutDescription");
    m_iProductId = rs.getInt("ProductID");
    m_iPixelWidth = rs.getInt("LayoutPixelWidth");
    m_iPixelHeight = rs.getInt("LayoutPixelHeight");
  } // PxPrintLayout()


  protected PxPrintLayout(Connection con, int id, String path, String description, int productID, int pixelWidth, int pixelHeight) throws SQLException
  {
    super(con);
    this.m_iId = id;
    this.m_strPath = path;
    this.m_strDescription = description;
    this.m_iProductId = productID;
    this.m_iPixelWidth = pixelWidth;
    this.m_iPixelHeight = pixelHeight;
  } // PxPrintLayout()



  /**
  * Updates database to reflect current object state.
  *
  */
  public void update() throws Exception
  {
    // Every column is written, so each field's current value replaces the stored one; if no row
    // has this LayoutID, nothing is updated and no error is raised here.
    PreparedStatement stmt = m_con.prepareStatement("update PxPrintLayout set LayoutPath=?, LayoutDescription=?, ProductId=?, LayoutPixelWidth=?, LayoutPixelHeight=? where LayoutID=?");

    try
    {
      stmt.setString(1, m_strPath);
      stmt.setString(2, m_strDescription);
      stmt.setInt(3, m_iProductId);
      stmt.setInt(4, m_iPixelWidth);
      stmt.setInt(5, m_iPixelHeight);
      stmt.setInt(6, m_iId);
      stmt.executeUpdate();
    } // try
    finally
    {
      stmt.close();
    } // finally
  } // update()


  public void delete() throws Exception
  {
    PreparedStatement stmt;
    // Deletes by id only; the object keeps its field values afterwards, and a later update would
    // then match no row.
    stmt = m_con.prepareStatement("delete from PxPrintLayout where LayoutID=?");
    try
    {
      stmt.setInt(1, m_iId);
      stmt.executeUpdate();
    } // try
    finally
    {
      stmt.close();
    } // finally
  } // delete()


} // PxPrintLayout class
