/*
 * Keeps the lines of orders as rows of the table PxOrderItem, each naming either an album with its
 * quantity or one print page. Every finder runs getItems with the column to match, and newItem
 * inserts the row with an id from nextId; update writes the fields back. getOptions turns an item
 * into the options a calculator prices. setPrice stores the line total in hundredths when the
 * calculator finds none stored.
 */
package com.telvefen.demo;

import com.telvefen.api.JPxOrderItem;
import com.telvefen.core.PxDBEntity;
import com.telvefen.core.PxPrintProduct;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * One line of an order in the table PxOrderItem: an album, or a print page. Its id is the number
 * nextId gives for "PxOrderItem", as a string.
 */
public class PxOrderItem extends PxDBEntity implements JPxOrderItem
{

  /*
   * Class (static) methods
   */

  // factory method to get an item by its id; null when there is none
  public static PxOrderItem getItemByID(Connection db, String strItemID)
      throws SQLException
  {
    // Only the first matching row is used; any others are ignored.
    Vector v = getItems(db,"OrderItemID",strItemID);
    return v.isEmpty() ? null : (PxOrderItem)v.elementAt(0);
  }

  public static Vector getItemsByAlbumID(Connection db, String strAlbumID)
      throws SQLException
  {
    // Each finder returns a vector, empty when nothing matches, never null.
    return getItems(db,"AlbumID",strAlbumID);
  }

  public static Vector getItemsByOrderID(Connection db, String strOrderID)
      throws SQLException
  {
    return getItems(db,"OrderID",strOrderID);
  }

  public static Vector getItemsByPartnerOrderItemID(Connection db,
                                                    String strPartnerOrderItemID)
      throws SQLException
  {
    return getItems(db,"PartnerOrderItemID",strPartnerOrderItemID);
  }

  // factory method to add an album to an order; null if the row can't be written
  public static PxOrderItem newAlbumItem(Connection db, String strOrderID,
                                         String strAlbumID, int iQuantity,
                                         int iProductID)
      throws Exception
  {
    // An album item leaves PrintPageID null.
    return newItem(db,strOrderID,strAlbumID,null,iQuantity,iProductID);
  }

  // factory method to add a print page to an order, quantity 1; null if the row can't be written
  public static PxOrderItem newPrintItem(Connection db, String strOrderID,
                                         String strPrintPageID, int iProductID)
      throws Exception
  {
    // A print item leaves AlbumID null and always has quantity 1.
    return newItem(db,strOrderID,null,strPrintPageID,1,iProductID);
  }

  /*
   * Public methods
   */
  public void update()
      throws SQLException
  {
    // Writes every column but the id; m_strShipCountry has no column and is never stored.
    PreparedStatement stmt
        = m_con.prepareStatement("update PxOrderItem"
                                 + " set OrderID=?,AlbumID=?,PrintPageID=?,ProductID=?,"
                                 + "Quantity=?,Price=?,Status=?,PartnerOrderItemID=?,"
                                 + "FulfillerOrderID=?,TrackingNumber=?,Shipper=?"
                                 + " where OrderItemID=?");
    try {
      stmt.setString(1,m_strOrderId);
      stmt.setString(2,m_strAlbumId);
      stmt.setString(3,m_strPrintPageId);
      stmt.setInt(4,m_iProductId);
      stmt.setInt(5,m_iQuantity);
      // The line total in hundredths, as setPrice left it.
      stmt.setInt(6,m_iPrice100);
      stmt.setInt(7,m_iStatus);
      stmt.setString(8,m_strPartnerOrderItemId);
      stmt.setString(9,m_strFulfillerOrderId);
      stmt.setString(10,m_strTrackingNumber);
      stmt.setString(11,m_strShipper);
      stmt.setString(12,m_strId);
      stmt.executeUpdate();
    }
    finally {
      stmt.close();
    }
  }

  public void delete() throws SQLException
  {
    PreparedStatement stmt
        = m_con.prepareStatement("delete from PxOrderItem where OrderItemID=?");
    try {
      stmt.setString(1,m_strId);
      stmt.executeUpdate();
    }
    finally {
      stmt.close();
    }
  }

  public String getId()
  {
    return m_strId;
  }

  public PxPrintProduct getProduct() throws Exception
  {
    // Reads the product from the database on every call; nothing is kept.
    return PxPrintProduct.getPrintProductByPrintProductID(m_con,m_iProductId);
  }

  /*
   * JPxOrderItem
   */
  public int getQuantity()
  {
    return m_iQuantity;
  }

  // the line total, in hundredths
  public int getPrice()
  {
    return m_iPrice100;
  }

  public void setPrice(int iPrice)
  {
    // The price is in hundredths. PxDefaultCalculator.calculateOrderPrices calls this only while
    // the price is 0, so a price already stored is kept.
    m_iPrice100 = iPrice;
  }

  // the item as calculator options: ProductID, Quantity and the ShipCountry its order gave it
  public Properties getOptions()
  {
    // A new set on each call. What calculateItemPrice writes into it, such as ShipMethod0 or
    // ShippingCost.<method>, stays with the caller holding this set and never reaches the item.
    Properties p = new Properties();
    p.setProperty("ProductID",Integer.toString(m_iProductId));
    p.setProperty("Quantity",Integer.toString(m_iQuantity));
    // Only PxOrder.getItems sets the country. Without it, the calculator looks up ShipMethods.null
    // and, when that is absent, falls back to ShipMethods.
    if(null != m_strShipCountry) {
      p.setProperty("ShipCountry",m_strShipCountry);
    }
    return p;
  }

  /*
   * Protected methods
   */
  protected static Vector getItems(Connection db, String strColumn, String strValue)
      throws SQLException
  {
    // strColumn is pasted into the query, so it must be a column name; the finders above pass only
    // fixed names.
    PreparedStatement stmt
        = db.prepareStatement("select * from PxOrderItem where " + strColumn + "=?");
    try {
      stmt.setString(1,strValue);
      ResultSet res = stmt.executeQuery();
      try {
        Vector v = new Vector();
        while(res.next()) {
          // One item per row, in the order the database returns them.
          v.addElement(new PxOrderItem(db,res));
        }
        return v;
      }
      finally {
        res.close();
      }
    }
    finally {
      stmt.close();
    }
  }

  protected static PxOrderItem newItem(Connection db, String strOrderID,
                                       String strAlbumID, String strPrintPageID,
                                       int iQuantity, int iProductID)
      throws Exception
  {
    PxOrderItem i = new PxOrderItem(db);
    // The id comes from nextId before the insert is tried.
    i.m_strId = Integer.toString(nextId(db,"PxOrderItem"));
    i.m_strOrderId = strOrderID;
    i.m_strAlbumId = strAlbumID;
    i.m_strPrintPageId = strPrintPageID;
    i.m_iQuantity = iQuantity;
    i.m_iProductId = iProductID;
    // Only the id, order, album or page, product and quantity are inserted. Price, Status and the
    // partner and shipping fields keep the table's defaults, and in memory the price is 0 until
    // setPrice.
    PreparedStatement stmt
        = db.prepareStatement("insert into PxOrderItem"
                              + " (OrderItemID,OrderID,AlbumID,PrintPageID,"
                              + "ProductID,Quantity) values (?,?,?,?,?,?)");
    try {
      stmt.setString(1,i.m_strId);
      stmt.setString(2,strOrderID);
      stmt.setString(3,strAlbumID);
      stmt.setString(4,strPrintPageID);
      stmt.setInt(5,iProductID);
      stmt.setInt(6,iQuantity);
      stmt.executeUpdate();
    }
    catch(SQLException e) {
      // A failed insert is printed and answered with null instead of an exception. The finally
      // block still closes the statement before the null is returned.
      System.out.println("SQL Exception in PxOrderItem::newItem: " + e.toString());
      return null;
    }
    finally {
      stmt.close();
    }
    return i;
  }

  protected PxOrderItem(Connection db)
  {
    super(db);
  }

  protected PxOrderItem(Connection db, ResultSet res)
      throws SQLException
  {
    // ShipCountry is not a column, so an item read here has none until PxOrder.getItems sets it.
    super(db);
    m_strId = res.getString("OrderItemID");
    m_strOrderId = res.getString("OrderID");
    m_strAlbumId = res.getString("AlbumID");
    m_strPrintPageId = res.getString("PrintPageID");
    m_iProductId = res.getInt("ProductID");
    m_iQuantity = res.getInt("Quantity");
    m_iPrice100 = res.getInt("Price");
    m_iStatus = res.getInt("Status");
    m_strPartnerOrderItemId = res.getString("PartnerOrderItemID");
    m_strFulfillerOrderId = res.getString("FulfillerOrderID");
    m_strTrackingNumber = res.getString("TrackingNumber");
    m_strShipper = res.getString("Shipper");
  }

  /*
   * Local Variables
   */
  private String                    m_strId;
  protected String                  m_strPrintPageId;
  public String                     m_strOrderId;
  public String                     m_strAlbumId;
  public int                        m_iProductId;
  public int                        m_iQuantity;
  public int                        m_iPrice100;
  public int                        m_iStatus;
  public String                     m_strPartnerOrderItemId;
  public String                     m_strFulfillerOrderId;
  public String                     m_strTrackingNumber;
  public String                     m_strShipper;
  protected String                  m_strShipCountry;   // set by PxOrder.getItems
}
