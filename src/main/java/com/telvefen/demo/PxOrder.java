/*
 * Keeps orders as rows of the table PxOrder. The finders turn each selected row into a PxOrder
 * through getOrders, and newOrderWithEverythingToGo inserts a row holding only the status, user
 * and shipping address. getItems reads the items once and stamps each with the order's country, so
 * their options name a ShipCountry. PxDefaultCalculator.calculateOrderPrices reads those items and
 * hands its totals back through setPriceInfo. Nothing reaches the table until update, which writes
 * the order's changeable fields and totals and then each item that getItems has handed out.
 */
package com.telvefen.demo;

import com.telvefen.api.JPxOrder;
import com.telvefen.core.PxDBEntity;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * An order in the table PxOrder. Its id is the number nextId gives for "PxOrder", as a string.
 */
public class PxOrder extends PxDBEntity implements JPxOrder
{

  /*
   * Class (static) methods
   */

  // factory method to get an order by its id; null when there is none
  public static PxOrder getOrderByOrderID(Connection db, String strOrderID)
      throws SQLException, Exception
  {
    // The id is bound as the one parameter. More than one row is an error rather than a silent
    // pick, and no rows give null.
    Vector v = getOrders(db,"select * from PxOrder where OrderID=?",strOrderID);
    if(v.size() > 1) {
      throw new Exception("Order not uniquely identified by order id");
    }
    return v.isEmpty() ? null : (PxOrder)v.elementAt(0);
  }

  // factory method to get the orders that match a where condition
  public static Vector getOrdersByQuery(Connection db, String strWhere)
      throws SQLException
  {
    // strWhere goes after "where" as it stands and no parameter is bound, so the condition must
    // hold its own values, e.g. "Status=2".
    return getOrders(db,"select * from PxOrder where " + strWhere,null);
  }

  // factory method to create a new order with its shipping address
  public static PxOrder newOrderWithEverythingToGo(Connection db,
      String strUserId, int iStatus, String strPhone, String strFirstName,
      String strMiddleName, String strLastName, String strCompany,
      String strAddress1, String strAddress2, String strCity,
      String strState, String strZip, String strCountry)
      throws SQLException, Exception
  {
    PxOrder o = new PxOrder(db);
    // The id is taken before the insert, so the object and its row share it; it is kept as text in
    // OrderID.
    o.m_strId = Integer.toString(nextId(db,"PxOrder"));
    o.m_strUserId = strUserId;
    o.m_iStatus = iStatus;
    o.m_strPhone = strPhone;
    o.m_strFirstName = strFirstName;
    o.m_strMiddleName = strMiddleName;
    o.m_strLastName = strLastName;
    o.m_strCompany = strCompany;
    o.m_strAddress1 = strAddress1;
    o.m_strAddress2 = strAddress2;
    o.m_strCity = strCity;
    o.m_strState = strState;
    o.m_strZip = strZip;
    o.m_strCountry = strCountry;
    // The same timestamp goes to the object and to DateOpen, so the two agree without reading the
    // row back.
    o.m_dateOpen = new Timestamp(System.currentTimeMillis());
    // Only the address, user, status and open date are inserted. EmailAddress, Partner, the prices
    // and the rest keep the table's defaults until update writes them, while in memory they are
    // null or 0.
    PreparedStatement stmt
        = db.prepareStatement("insert into PxOrder"
                              + " (OrderID,PartnerUserID,Status,Phone,FirstName,"
                              + "MiddleName,LastName,Company,Address1,Address2,"
                              + "City,State,Zip,Country,DateOpen) values"
                              + " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    try {
      stmt.setString(1,o.m_strId);
      stmt.setString(2,strUserId);
      stmt.setInt(3,iStatus);
      stmt.setString(4,strPhone);
      stmt.setString(5,strFirstName);
      stmt.setString(6,strMiddleName);
      stmt.setString(7,strLastName);
      stmt.setString(8,strCompany);
      stmt.setString(9,strAddress1);
      stmt.setString(10,strAddress2);
      stmt.setString(11,strCity);
      stmt.setString(12,strState);
      stmt.setString(13,strZip);
      stmt.setString(14,strCountry);
      stmt.setTimestamp(15,o.m_dateOpen);
      stmt.executeUpdate();
    }
    finally {
      // Closed in finally, so a failed insert still frees the statement and its exception still
      // reaches the caller.
      stmt.close();
    }
    return o;
  }

  /*
   * Public methods
   */
  // writes the public fields and the prices back to the db, with the items getItems handed out
  public void update()
      throws SQLException
  {
    // The set list holds the public fields and the totals only. The user id and address fields are
    // not in it, so changes made to them in memory are not written by update.
    PreparedStatement stmt
        = m_con.prepareStatement("update PxOrder"
                                 + " set Status=?,EmailAddress=?,Partner=?,"
                                 + "PartnerOrderID=?,Comments=?,ShippingMethod=?,"
                                 + "ShippingCost=?,ShippingWeight=?,SubTotal=?,"
                                 + "SalesTax=?,GrandTotal=?,DateOpen=?,DateComplete=?"
                                 + " where OrderID=?");
    try {
      stmt.setInt(1,m_iStatus);
      stmt.setString(2,m_strEmailAddress);
      stmt.setString(3,m_strPartner);
      stmt.setString(4,m_strPartnerOrderId);
      stmt.setString(5,m_strComments);
      stmt.setString(6,m_strShippingMethod);
      stmt.setInt(7,m_iShippingCost100);
      stmt.setInt(8,m_iShippingWeight);
      stmt.setInt(9,m_iSubTotal100);
      stmt.setInt(10,m_iSalesTax100);
      stmt.setInt(11,m_iGrandTotal100);
      stmt.setTimestamp(12,m_dateOpen);
      stmt.setTimestamp(13,m_dateComplete);
      stmt.setString(14,m_strId);
      stmt.executeUpdate();
    }
    finally {
      stmt.close();
    }
    // Items are written only if getItems has loaded them; while m_vItems is still null none are
    // touched. The order row goes first, then each item in the order of the vector.
    for(int i = 0; null != m_vItems && i < m_vItems.size(); i++) {
      ((PxOrderItem)m_vItems.elementAt(i)).update();
    }
  }

  // this method deletes the order (not its items) from the db
  public void delete() throws SQLException
  {
    PreparedStatement stmt
        = m_con.prepareStatement("delete from PxOrder where OrderID=?");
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

  // the items of this order, as PxOrderItem with its country, read once
  public Vector getItems()
      throws SQLException
  {
    // Read on the first call only; rows added later, e.g. by PxOrderItem.newAlbumItem, are not in
    // the vector this order already holds.
    if(null == m_vItems) {
      m_vItems = PxOrderItem.getItemsByOrderID(m_con,m_strId);
      // Each item gets the order's country because getOptions passes it on as ShipCountry, which
      // PxDefaultCalculator uses to choose ShipMethods.<country>.
      for(int i = 0; i < m_vItems.size(); i++) {
        ((PxOrderItem)m_vItems.elementAt(i)).m_strShipCountry = m_strCountry;
      }
    }
    return m_vItems;
  }

  /*
   * JPxOrder
   */
  public String getUserId()
  {
    return m_strUserId;
  }

  public OrderPriceInfo getPriceInfo()
  {
    // A new OrderPriceInfo on each call: changing it does not change the order, so totals come
    // back only through setPriceInfo.
    OrderPriceInfo p = new OrderPriceInfo();
    p.iSubTotal = m_iSubTotal100;
    p.iSalesTax = m_iSalesTax100;
    p.iShippingCost = m_iShippingCost100;
    p.iShippingWeight = m_iShippingWeight;
    p.iGrandTotal = m_iGrandTotal100;
    return p;
  }

  public void setPriceInfo(OrderPriceInfo p)
  {
    // All five values are copied, and they stay in memory until update writes them to SubTotal,
    // SalesTax, ShippingCost, ShippingWeight and GrandTotal.
    m_iSubTotal100 = p.iSubTotal;
    m_iSalesTax100 = p.iSalesTax;
    m_iShippingCost100 = p.iShippingCost;
    m_iShippingWeight = p.iShippingWeight;
    m_iGrandTotal100 = p.iGrandTotal;
  }

  public String getShippingMethod()
  {
    return m_strShippingMethod;
  }

  public String getShippingState()
  {
    // PxDefaultCalculator looks up SalesTax.<state> with this value. When no property matches, it
    // falls back to "0", giving a tax of 0.
    return m_strState;
  }

  public String getShippingZip()
  {
    return m_strZip;
  }

  /*
   * Protected methods
   */
  // runs a select whose one parameter, if not null, is strParam
  protected static Vector getOrders(Connection db, String strQuery, String strParam)
      throws SQLException
  {
    PreparedStatement stmt = db.prepareStatement(strQuery);
    try {
      // With a null strParam nothing is bound, so the query must have no '?'; with a value, it
      // must have exactly one.
      if(null != strParam) {
        stmt.setString(1,strParam);
      }
      ResultSet res = stmt.executeQuery();
      try {
        Vector v = new Vector();
        // One PxOrder per row, in the order the database returns them; no rows give an empty
        // vector, not null.
        while(res.next()) {
          v.addElement(new PxOrder(db,res));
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

  protected PxOrder(Connection db)
  {
    super(db);
  }

  // constructor that contructs an object for an existing order
  protected PxOrder(Connection db, ResultSet res)
      throws SQLException
  {
    // By JDBC, getInt gives 0 for a NULL number and getTimestamp gives null, so an order never
    // priced reads back with totals of 0.
    super(db);
    m_strId = res.getString("OrderID");
    m_strUserId = res.getString("PartnerUserID");
    m_iStatus = res.getInt("Status");
    m_strPhone = res.getString("Phone");
    m_strFirstName = res.getString("FirstName");
    m_strMiddleName = res.getString("MiddleName");
    m_strLastName = res.getString("LastName");
    m_strCompany = res.getString("Company");
    m_strAddress1 = res.getString("Address1");
    m_strAddress2 = res.getString("Address2");
    m_strCity = res.getString("City");
    m_strState = res.getString("State");
    m_strZip = res.getString("Zip");
    m_strCountry = res.getString("Country");
    m_strEmailAddress = res.getString("EmailAddress");
    m_strPartner = res.getString("Partner");
    m_strPartnerOrderId = res.getString("PartnerOrderID");
    m_strComments = res.getString("Comments");
    m_strShippingMethod = res.getString("ShippingMethod");
    m_iShippingCost100 = res.getInt("ShippingCost");
    m_iShippingWeight = res.getInt("ShippingWeight");
    m_iSubTotal100 = res.getInt("SubTotal");
    m_iSalesTax100 = res.getInt("SalesTax");
    m_iGrandTotal100 = res.getInt("GrandTotal");
    m_dateOpen = res.getTimestamp("DateOpen");
    m_dateComplete = res.getTimestamp("DateComplete");
  }

  /*
   * Local Variables
   */
  private String                    m_strId;
  protected String                  m_strUserId;
  protected String                  m_strPhone;
  protected String                  m_strFirstName;
  protected String                  m_strMiddleName;
  protected String                  m_strLastName;
  protected String                  m_strCompany;
  protected String                  m_strAddress1;
  protected String                  m_strAddress2;
  protected String                  m_strCity;
  protected String                  m_strState;
  protected String                  m_strZip;
  protected String                  m_strCountry;
  /**
   * Null until getItems first runs; update relies on that to skip the items.
   */
  protected Vector                  m_vItems;
  /**
   * Totals in hundredths, e.g. 1250 for 12.50, set together by setPriceInfo.
   */
  protected int                     m_iSubTotal100;
  protected int                     m_iSalesTax100;
  protected int                     m_iGrandTotal100;
  public int                        m_iStatus;
  public String                     m_strEmailAddress;
  public String                     m_strPartner;
  public String                     m_strPartnerOrderId;
  public String                     m_strComments;
  public String                     m_strShippingMethod;
  /**
   * Shipping cost in hundredths, like the totals above.
   */
  public int                        m_iShippingCost100;
  public int                        m_iShippingWeight;
  public java.sql.Timestamp         m_dateOpen;
  public java.sql.Timestamp         m_dateComplete;
}
