package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class represents a Telvefen Partner
 *
 */
public class PxPartner extends PxDBEntity
{
  /**
   * A partner exists only as rows in PxPartnerProperty, one row per property, keyed by PartnerCode
   * and PropertyName.
   */
  protected String m_strPartnerId;
  protected Properties m_cProps;
  /**
   * These hold pending changes: names to INSERT on the next update() and names to DELETE.
   */
  protected Vector m_vNewProps = new Vector();
  protected Vector m_vRemoveProps = new Vector();


  /**
   * Static method that returns a Vector of all partner codes.
   *
   */
  public static Vector getPartners(Connection con) throws Exception
  {
    Vector v = new Vector();
    // Codes come only from property rows, so a partner with no properties is not listed.
    PreparedStatement stmt = con.prepareStatement("SELECT DISTINCT Partnercode FROM PxPartnerProperty");
    try
    {
      ResultSet rs = stmt.executeQuery();

      try
      {
	while (rs.next())
	  v.addElement(rs.getString(1));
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
    return v;
  } // getPartners()


  /**
   * Static method to find a partner by his code.
   *
   * @param con JDBC database connection
   * @param partnerCode The partner code to search for
   */
  public static PxPartner getPartnerByPartnerCode(Connection con, String partnerCode) throws SQLException, Exception
  {
    PxPartner ret = null;
    PreparedStatement stmt = con.prepareStatement("select * from PxPartnerProperty where PartnerCode=?");
    try
    {
      stmt.setString(1, partnerCode);
      ResultSet rs = stmt.executeQuery();

      try
      {
	// The constructor consumes all remaining rows, so every property of the code is loaded.
	if (rs.next())
	  ret = new PxPartner(con, rs);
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
    return ret;
  } // getPartnerByPartnerCode()


  public String getId()
  {
    return m_strPartnerId;
  }


  public Enumeration enumProperties() throws Exception
  {
    return m_cProps.keys();
  }


  public String getProperty(String key) throws Exception
  {
    Object obj;
    // A missing key throws instead of returning null.
    if (null == (obj = m_cProps.get(key)))
      throw new Exception("Non-existent property '" + key + "' for PartnerCode " + m_strPartnerId);
    return (String) obj;
  }


  /**
   * Sets the partner property specified by name to the given
   * value.  If this name is the name of an existing property, it
   * replaces the existing property, if not, it creates a new
   * property.
   *
   * @param key  name of property to be set
   * @param value  new value for property
   */
  public void setProperty(String key, String value) throws Exception
  {
    // A key that was removed and then set again is not queued as new, because its row still exists
    // until update() runs, so an UPDATE is issued for it.
    if (!m_cProps.containsKey(key) && !m_vRemoveProps.contains(key))
	  m_vNewProps.addElement(key);
    if (m_vRemoveProps.contains(key))
      m_vRemoveProps.remove(key);

    m_cProps.setProperty(key, value);
  }


  public void removeProperty(String key) throws Exception
  {
    m_cProps.remove(key);
    m_vRemoveProps.addElement(key);
  }


  /**
  * Updates database to reflect current object state.
  *
  */
  public void update() throws Exception
  {
    Enumeration en;
    PreparedStatement stmt;
    String key, sql;

    // Update or insert records.....
    for (en=m_cProps.keys(); en.hasMoreElements(); )
    {
      key = (String) en.nextElement();
      // Keys not queued as new are assumed to have a row. An UPDATE that matches no row changes
      // nothing and raises no error.
      if (m_vNewProps.contains(key))
	sql = "INSERT INTO PxPartnerProperty (PropertyValue,PartnerCode,PropertyName) VALUES (?,?,?)";
      else
	sql = "UPDATE PxPartnerProperty SET PropertyValue=? WHERE (PartnerCode=? AND PropertyName=?)";

      stmt = m_con.prepareStatement(sql);
      try
      {
	stmt.setString(1, (String) m_cProps.get(key));
	stmt.setString(2, this.m_strPartnerId);
	stmt.setString(3, key);
	// If a statement throws, the keys not yet processed stay queued, so a later update() retries
	// them.
	stmt.executeUpdate();

	// Don't do this operation again
	if (m_vNewProps.contains(key))
	  m_vNewProps.remove(key);
      } // try
      finally
      {
	stmt.close();
      } // finally
    } // for

    // Delete records.....
    for (en=((Vector) m_vRemoveProps.clone()).elements(); en.hasMoreElements(); )
    {
      // The loop walks a clone because each deleted key is removed from m_vRemoveProps inside the
      // loop.
      key = (String) en.nextElement();
      stmt = m_con.prepareStatement("DELETE FROM PxPartnerProperty WHERE (PartnerCode=? AND PropertyName=?)");

      try
      {
	stmt.setString(1, this.m_strPartnerId);
	stmt.setString(2, key);
	stmt.executeUpdate();

	// Don't do this operation again
	if (m_vRemoveProps.contains(key))
	  m_vRemoveProps.remove(key);
      } // try
      finally
      {
	stmt.close();
      } // finally
    } // for
  } // update()


  /**
   * Creates a partner with the given id and no properties.
   */
  public PxPartner(Connection con, String partnerId) throws SQLException
  {
    super(con);
    this.m_strPartnerId = partnerId;
    m_cProps = new Properties();
  }


  /**
   * Constructor takes a database connection and an open result
   * set cursor to a new PxPartner, reading all remaining rows as
   * its properties.
   *
   * @param con database connection
   */
  protected PxPartner(Connection con, ResultSet rs) throws SQLException
  {
    // rs must already be positioned on a row. Reading continues until the cursor is exhausted, so
    // all remaining rows must belong to this partner.
    super(con);
    this.m_strPartnerId = rs.getString("PartnerCode");
    m_cProps = new Properties();

    String strPropName, strPropValue;
    do
    {
      strPropName = rs.getString("PropertyName");
      strPropValue = rs.getString("PropertyValue");
      m_cProps.setProperty(strPropName, strPropValue);
    } while (rs.next());
  } // PxPartner()



} // PxPartner class
