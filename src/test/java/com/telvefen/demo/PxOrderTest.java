/*
 * Writes an order with an album item and a print item to an in-memory H2 database built from the
 * schema script, then reads them back by order id and by partner item id. Finally it deletes them
 * and checks that neither lookup still finds anything.
 */
package com.telvefen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telvefen.core.PxDBEntity;
import com.telvefen.core.PxUtility;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;
import org.junit.Test;

public class PxOrderTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
   * factory's connections and db share one set of tables.
   */
  private static final String sm_strUrl = "jdbc:h2:mem:PxOrderTest;DB_CLOSE_DELAY=-1;"
      + "INIT=RUNSCRIPT FROM 'classpath:PxSchema.sql'";

  // an order with two items is written, read back and deleted
  @Test
  public void testOrderWithTwoItems() throws Exception
  {
    // Installed before any entity is created, so entity code that asks for a connection reaches
    // the same database.
    PxDBEntity.setIdentityConnectionFactory(new PxUtility.DBConnectionFactory() {
      public Connection getNewConnection() throws SQLException
      {
        return DriverManager.getConnection(sm_strUrl);
      }
    });
    Connection db = DriverManager.getConnection(sm_strUrl);
    try {
      PxOrder o = PxOrder.newOrderWithEverythingToGo(db,"user1",20,"555-0100","Ann","",
          "Lee","","1 Main St","","Pleasanton","CA","94566","USA");
      o.m_strPartnerOrderId = "PO-1";
      o.update();
      PxOrderItem a = PxOrderItem.newAlbumItem(db,o.getId(),"album1",2,100);
      a.m_strPartnerOrderItemId = "POI-1";
      a.update();
      PxOrderItem.newPrintItem(db,o.getId(),"page1",101);

      PxOrder o2 = PxOrder.getOrderByOrderID(db,o.getId());
      assertEquals("PO-1",o2.m_strPartnerOrderId);
      assertEquals("94566",o2.getShippingZip());
      Vector vItems = o2.getItems();
      // The album item and the print item both belong to this order.
      assertEquals(2,vItems.size());
      Vector v = PxOrderItem.getItemsByPartnerOrderItemID(db,"POI-1");
      assertEquals(1,v.size());
      PxOrderItem a2 = (PxOrderItem)v.elementAt(0);
      assertEquals(a.getId(),a2.getId());
      assertEquals("album1",a2.m_strAlbumId);
      assertEquals(2,a2.m_iQuantity);

      // Each item is deleted before its order.
      for(int i = 0; i < vItems.size(); i++) {
        ((PxOrderItem)vItems.elementAt(i)).delete();
      }
      o2.delete();
      assertNull(PxOrder.getOrderByOrderID(db,o.getId()));
      assertEquals(0,PxOrderItem.getItemsByOrderID(db,o.getId()).size());
    }
    finally {
      // Closed in finally so a failed assertion still releases the connection.
      db.close();
    }
  }
}
