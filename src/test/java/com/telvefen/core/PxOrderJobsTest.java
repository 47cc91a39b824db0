package com.telvefen.core;

import static org.junit.Assert.*;

import com.telvefen.commerce.PxOrderCalculator;
import java.sql.DriverManager;
import java.util.Properties;
import org.junit.Test;

/**
 * Pricing, album options and status, orders, fulfilment and partner order submission (step 7),
 * with the prices of the partner s7partner and the photo book, product 10.
 */
public class PxOrderJobsTest {

  /** PxDefaultCalculator: extra pages, options, quantity discount, wholesale, shipping. */
  @Test
  public void calculatorPrices() throws Exception {
    PxOrderCalculator cCalc = PxOrderCalculator.createCalculator(
      DriverManager.getConnection("jdbc:h2:mem:calc;INIT=RUNSCRIPT FROM 'classpath:PxSchema.sql'"),
      "com.telvefen.commerce.PxDefaultCalculator", "s7partner", "", "u1");
    Properties p = new Properties();
    p.setProperty("ProductID", "10");
    p.setProperty("Quantity", "1");
    p.setProperty("NumPages", "20");
    assertEquals(2995, cCalc.calculateItemPrice(p));           // SuggestedPrice, 20 pages included
    p.setProperty("NumPages", "23");
    assertEquals(2995 + 225, cCalc.calculateItemPrice(p));     // 3 pages at 0.75
    p.setProperty("Lamination", "Yes");
    p.setProperty("SlipCase", "1");
    p.setProperty("CoverType", "Leather");
    assertEquals(6420, cCalc.calculateItemPrice(p));           // + 5.00 + 12.00 + 15.00
    p.setProperty("Quantity", "3");
    assertEquals(6420 + 2 * 5778, cCalc.calculateItemPrice(p)); // copies 10% off
    p.setProperty("PriceType", "Wholesale");
    p.setProperty("Lamination", "No");
    p.setProperty("SlipCase", "0");
    p.setProperty("CoverType", "SoftBound");
    p.setProperty("Quantity", "1");
    assertEquals(1250 + 225 - 500, cCalc.calculateItemPrice(p)); // NetCost
    p.setProperty("CalculateShipping", "YES");
    p.setProperty("Quantity", "3");
    p.setProperty("ShipCountry", "USA");
    cCalc.calculateItemPrice(p);
    assertEquals("STD", p.getProperty("ShipMethod0"));
    assertEquals("EXP", p.getProperty("ShipMethod1"));
    assertNull(p.getProperty("ShipMethod2"));
    assertEquals("795", p.getProperty("ShippingCost.STD"));   // 5.95 + 2 x 1.00
    assertEquals("2095", p.getProperty("ShippingCost.EXP"));
    assertEquals("96", p.getProperty("ShippingWeight"));       // 3 x 32 oz
    Properties q = new Properties();
    q.setProperty("ProductID", "10");
    q.setProperty("Quantity", "1");
    q.setProperty("CalculateShipping", "YES");
    q.setProperty("ShipCountry", "CAN");
    cCalc.calculateItemPrice(q);
    assertEquals("INTL", q.getProperty("ShipMethod0"));
    assertNull(q.getProperty("ShipMethod1"));
    assertEquals("2495", q.getProperty("ShippingCost.INTL"));

    Properties o = cCalc.getOptionPricing("Album", 10);
    assertEquals("29.95", o.getProperty("BasePrice"));
    assertEquals("20", o.getProperty("BasePages"));
    assertEquals("0.75", o.getProperty("AdditionalPagePrice"));
    assertEquals("9.99", cCalc.getOptionPricing("CALNDR", 11).getProperty("MiniCalPrice"));
  }

  /** validateShippingInfo: no PO box or military address, a zip code, a phone of phone characters. */
  @Test
  public void addressRules() {
    assertTrue(PxDirect.validateShippingInfo("", "1 Main St", "", "Town", "CA", "USA", "94566", "", "+1 (555) 123-4567"));
    assertFalse(PxDirect.validateShippingInfo("", "  PO Box 12", "", "Town", "CA", "USA", "94566", "", "555"));
    assertFalse(PxDirect.validateShippingInfo("", "1 Main St", "p.o. box 3", "Town", "CA", "USA", "94566", "", "555"));
    assertFalse(PxDirect.validateShippingInfo("", "1 Main St", "", "APO", "AE", "USA", "09001", "", "555"));
    assertFalse(PxDirect.validateShippingInfo("", "1 Main St", "", "Town", "CA", "USA", "", "", "555"));
    assertFalse(PxDirect.validateShippingInfo("", "1 Main St", "", "Town", "CA", "USA", "94566", "", ""));
    assertFalse(PxDirect.validateShippingInfo("", "1 Main St", "", "Town", "CA", "USA", "94566", "", "555-CALL"));
  }

  /** PxAlbumStatus reads back what toXML writes, order history included. */
  @Test
  public void albumStatusRoundTrip() throws Exception {
    PxAlbumStatus s = new PxAlbumStatus();
    s.m_strAlbumID = "A1";
    s.m_strProductType = "ALBUM";
    s.m_iPageCount = 23;
    s.m_strCoverType = "Leather";
    s.m_iFirstItemCost100 = 6420;
    s.m_vShippingInfo = new java.util.Vector();
    PxAlbumStatus.ShippingInfo cShip = new PxAlbumStatus.ShippingInfo();
    cShip.m_strMethod = "STD";
    cShip.m_iShippingCost100 = 795;
    s.m_vShippingInfo.addElement(cShip);
    PxAlbumStatus.AlbumOrder cOrder = new PxAlbumStatus.AlbumOrder();
    cOrder.m_strOrderID = "7";
    cOrder.m_strFulfillerOrderID = cOrder.m_strFulfillerNotes = cOrder.m_strTrackingNumber = "x";
    cOrder.m_strShipper = cOrder.m_strPartnerOrderID = cOrder.m_strPartnerOrderItemID = "x";
    cOrder.m_vStatusUpdates = new java.util.Vector();
    PxAlbumStatus.StatusUpdate cUpdate = new PxAlbumStatus.StatusUpdate();
    cUpdate.m_strStatus = "Submitted";
    cUpdate.m_cUpdateTime = new java.util.Date(1700000000000L);
    cOrder.m_vStatusUpdates.addElement(cUpdate);
    s.m_vAlbumOrders.addElement(cOrder);

    PxAlbumStatus r = new PxAlbumStatus();
    r.fromXML(s.toXML());
    assertEquals("A1", r.m_strAlbumID);
    assertEquals(23, r.m_iPageCount);
    assertEquals("Leather", r.m_strCoverType);
    assertEquals(6420, r.m_iFirstItemCost100);
    assertEquals(795, ((PxAlbumStatus.ShippingInfo)r.m_vShippingInfo.elementAt(0)).m_iShippingCost100);
    PxAlbumStatus.AlbumOrder rOrder = (PxAlbumStatus.AlbumOrder)r.m_vAlbumOrders.elementAt(0);
    assertEquals("7", rOrder.m_strOrderID);
    assertEquals(1700000000000L,
      ((PxAlbumStatus.StatusUpdate)rOrder.m_vStatusUpdates.elementAt(0)).m_cUpdateTime.getTime());
  }
}
