/*
 * Reads the status reports kept for an order item in the table PxOrderItemStatus. Objects are only
 * built from selected rows and are never written back.
 */
package com.telvefen.demo;

import com.telvefen.core.PxDBEntity;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * A status report on an order item, read from the table PxOrderItemStatus.
 */
public class PxOrderItemStatus extends PxDBEntity
{
  // the status reports of an order item, oldest first
  public static Vector getOrderItemStatus(Connection db, String strItemID)
      throws SQLException
  {
    // No rows give an empty vector; reports with the same UpdateTime come in whatever order the
    // database returns them.
    PreparedStatement stmt
        = db.prepareStatement("select * from PxOrderItemStatus where OrderItemID=?"
                              + " order by UpdateTime");
    try {
      stmt.setString(1,strItemID);
      ResultSet res = stmt.executeQuery();
      try {
        Vector v = new Vector();
        while(res.next()) {
          v.addElement(new PxOrderItemStatus(db,res));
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

  protected PxOrderItemStatus(Connection db, ResultSet res)
      throws SQLException
  {
    // Only the status, comment and time are kept; the row's item id is not.
    super(db);
    m_iStatus = res.getInt("Status");
    m_strComment = res.getString("Comment");
    m_tsUpdateTime = res.getTimestamp("UpdateTime");
  }

  public int                        m_iStatus;
  public String                     m_strComment;
  public Timestamp                  m_tsUpdateTime;
}
