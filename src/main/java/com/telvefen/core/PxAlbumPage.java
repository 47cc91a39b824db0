/*
 * Maps rows of PxAlbumPage, each linking an album to a print page with a sort position. A new row
 * is made by passing a private AlbumPageCreator to PxDBEntity.nextId and then reading back the
 * page it built. Finders read rows through the result-set constructor, while update and delete act
 * on a row by its AlbumPageID. Both selects list exactly the four columns that constructor reads,
 * so any new column must be added to them too.
 */
package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

public class PxAlbumPage extends PxDBEntity
{
  /*
   * Public methods
   */

  // return true if an album page with the given id exists
  public static boolean exists(Connection db, String strAlbumPageID)
      throws SQLException
  {
    // Delegates to the inherited helper with this table and its key column, so this check matches
    // the one the creator uses.
    return exists(db, "PxAlbumPage", "AlbumPageID", strAlbumPageID);
  }

  /*
   * Class (static) methods
   */
  private static class AlbumPageCreator extends HashedIdentityCreator
  {
    /**
     * Only stores the arguments; the database is touched only in createId.
     */
    public AlbumPageCreator(String strAlbumId,String strPrintPageId,
                            int iSortOrder)
    {
      m_strAlbumId = strAlbumId;
      m_strPrintPageId = strPrintPageId;
      m_iSortOrder = iSortOrder;
    }

    /**
     * Stays null until createId has completed, so read it after nextId returns.
     */
    public PxAlbumPage getAlbumPage()
    {
      return m_cAlbumPage;
    }

    //
    // Implementation of abstract methods follow
    //
    public boolean exists(Connection db, String strId)
        throws SQLException
    {
      return PxAlbumPage.exists(db,strId);
    }

    /**
     * Unlike the album creator, no random part is added, so different candidates for the same
     * album and page depend only on the time and the nonce.
     */
    public String genId(String strNonce)
    {
      m_ts = new Timestamp(System.currentTimeMillis());
      String strBase
          = m_strAlbumId + "-" + m_strPrintPageId
          + m_ts.toString() + strNonce;
      return PxCrypto.GenHashKey(strBase,12);
    }

    public void createId(Connection db, String strId)
        throws SQLException
    {
      PreparedStatement stmt
          = db.prepareStatement("insert into PxAlbumPage"
                                + " (AlbumPageID,PrintPageID,AlbumID,SortOrder) values"
                                + " (?,?,?,?)");
      try {
        stmt.setString(1,strId);
        stmt.setString(2,m_strPrintPageId);
        stmt.setString(3,m_strAlbumId);
        stmt.setInt(4,m_iSortOrder);
        stmt.executeUpdate();
        // The object is built only after executeUpdate returns, so an insert that throws leaves
        // getAlbumPage returning null.
        m_cAlbumPage = new PxAlbumPage(db,strId,
                                       m_strAlbumId,
                                       m_strPrintPageId,
                                       m_iSortOrder);
      }
      finally {
        stmt.close();
      }
    }

    private String m_strAlbumId;
    private String m_strPrintPageId;
    private int m_iSortOrder;
    private Timestamp m_ts;
    private PxAlbumPage m_cAlbumPage;
  }

  // factory method to create a new album page
  public static PxAlbumPage newAlbumPage(Connection db, String strAlbumID,
                                         String strPageID,
                                         int iSortOrder)
    throws SQLException, Exception
  {
    // No existing row for the same album and print page is checked first. Calling this twice for
    // one pair leaves two rows, and getAlbumPage then throws for that pair.
    AlbumPageCreator c = new AlbumPageCreator(strAlbumID,strPageID,iSortOrder);
    PxDBEntity.nextId(db,"PxAlbumPage",c);
    return c.getAlbumPage();
  }

  // factory method to get an album page by its album id and print page id
  public static PxAlbumPage getAlbumPage(Connection db,
                                         String strAlbumID,
                                         String strPageID)
      throws SQLException, Exception
  {
    PxAlbumPage cAlbumPage = null;
    PreparedStatement stmt
        = db.prepareStatement("select AlbumPageID,PrintPageID,AlbumID,SortOrder from PxAlbumPage where"
                              + " (AlbumID=? and PrintPageID=?)");
    try {
      stmt.setString(1,strAlbumID);
      stmt.setString(2,strPageID);
      ResultSet res = stmt.executeQuery();
      try {
        // Returns null when the pair has no row, and throws when more than one row matches.
        if(res.next()) {
          cAlbumPage = new PxAlbumPage(db,res);
          if(res.next()) {
            throw new Exception("Album page not uniquely identified");
          }
        }
      }
      finally {
        res.close();
      }
    }
    finally {
      stmt.close();
    }

    return cAlbumPage;
  }

  // factory method to get all pages filling a album in ascending order
  public static Vector getAlbumPagesByAlbumID(Connection db, String strAlbumID)
      throws SQLException
  {
    // Ties in SortOrder are broken by AlbumPageID, so two pages that both have SortOrder 3 come
    // back in the same order on every call.
    PreparedStatement stmt
        = db.prepareStatement("select AlbumPageID,PrintPageID,AlbumID,SortOrder"
                              + " from PxAlbumPage"
                              + " where AlbumID=?"
                              + " order by SortOrder,AlbumPageID");
    try {
      stmt.setString(1,strAlbumID);
      ResultSet res = stmt.executeQuery();
      try {
        // An album with no pages yields an empty Vector, not null.
        Vector v = new Vector();
        while(res.next()) {
          v.addElement(new PxAlbumPage(db,res));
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

  // delete the association between the specified album and print page.
  static public void deleteAlbumPage(Connection db,
                                     String strAlbumID,
                                     String strPrintPageID)
      throws SQLException
  {
    // Matches on album and print page rather than AlbumPageID, so every row for the pair is
    // removed, including duplicates.
    PreparedStatement stmt
        = db.prepareStatement("delete from PxAlbumPage"
                              + " where ((AlbumID=?) and (PrintPageID=?))");
    try {
      stmt.setString(1,strAlbumID);
      stmt.setString(2,strPrintPageID);
      stmt.executeUpdate();
    }
    finally {
      stmt.close();
    }
  }

  /*
   * Public methods
   */
  // this method is used to update the information in the db for an
  // existing album page
  public void update()
      throws SQLException
  {
    // Keyed on AlbumPageID, so changing m_strAlbumId and calling this moves the page to another
    // album.
    PreparedStatement stmt
        = m_con.prepareStatement("update PxAlbumPage"
                                 + " set AlbumID=?,PrintPageID=?,SortOrder=?"
                                 + " where AlbumPageID=?");
    try {
      stmt.setString(1,m_strAlbumId);
      stmt.setString(2,m_strPrintPageId);
      stmt.setInt(3,m_iSortOrder);
      stmt.setString(4,m_strAlbumPageId);
      stmt.executeUpdate();
    }
    finally {
      stmt.close();
    }
  }

  // this method deletes the album page from the db
  public void delete() throws SQLException
  {
    // Removes this single row by AlbumPageID; other rows for the same album and print page stay.
    PreparedStatement stmt
        = m_con.prepareStatement("delete from PxAlbumPage where AlbumPageID=?");
    try {
      stmt.setString(1,m_strAlbumPageId);
      stmt.executeUpdate();
    }
    finally {
      stmt.close();
    }
  }

  // this methos returns the album page id
  public String getId()
  {
    return m_strAlbumPageId;
  }

  // this method returns the print page associated with this pair.
  public PxPrintPage getPrintPage() throws Exception
  {
    // Loaded on first use and cached. A null result is fetched again next time, and changing
    // m_strPrintPageId later does not refresh the cache.
    if(null == m_cPage) {
      m_cPage = PxPrintPage.getPrintPageByPrintPageID(m_con,
                                                      m_strPrintPageId);
    }
    return m_cPage;
  }

  /*
   * Protected methods
   */
  // constructor that contructs an object for a new album page
  protected PxAlbumPage(Connection db,
                        String strAlbumPageId,
                        String strAlbumId,
                        String strPrintPageId,
                        int iSortOrder)
  {
    // Used by the creator after its insert, with the same values that went into the row.
    super(db);
    m_strAlbumPageId = strAlbumPageId;
    m_strAlbumId = strAlbumId;
    m_strPrintPageId = strPrintPageId;
    m_iSortOrder = iSortOrder;

    m_cPage = null;
  }

  // constructor that contructs an object for an existing album page
  protected PxAlbumPage(Connection db, ResultSet res)
      throws SQLException
  {
    super(db);
    m_strAlbumPageId = res.getString("AlbumPageID");
    m_strAlbumId = res.getString("AlbumID");
    m_strPrintPageId = res.getString("PrintPageID");
    // JDBC getInt turns a SQL NULL SortOrder into 0.
    m_iSortOrder = res.getInt("SortOrder");

    m_cPage = null;
  }

  /*
   * Local Variables
   */
  protected String                          m_strAlbumPageId;
  /**
   * Public fields that update() writes back; set them and then call update() to persist.
   */
  public String                             m_strAlbumId;
  public String                             m_strPrintPageId;
  public int                                m_iSortOrder;
  /**
   * Cache for getPrintPage, reset to null by both constructors.
   */
  protected PxPrintPage                     m_cPage;
}
