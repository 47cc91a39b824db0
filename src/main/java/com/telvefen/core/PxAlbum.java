/*
 * Maps rows of the PxAlbum table to objects. Static finders build albums from result rows. The two
 * newAlbum methods pass an AlbumCreator to PxDBEntity.nextId: the creator implements the abstract
 * hooks exists, genId and createId of HashedIdentityCreator, and the caller then reads the album
 * it built. Instance methods write the public fields back to the row or delete it, and the print
 * product is loaded lazily over the connection in m_con. Every statement and result set is closed
 * in a finally block, so each one closes even when a query throws.
 */
package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

public class PxAlbum extends PxDBEntity
{

  /*
   * Public constants
   */
  public static final int STATUS_CREATED = 0;
  /**
   * Status codes are stored unchanged in the Status column through m_iStatus; the shorter newAlbum
   * overload always starts an album at STATUS_CREATED.
   */
  public static final int STATUS_SAVED = 1;
  public static final int STATUS_DELETED = 2;
  public static final int STATUS_IN_CART = 3;

  /**
   * The render values are distinct powers of two, so several can be ORed into m_iRenderOptions and
   * still be told apart: gray cover plus gray last page is 1|4 = 5.
   */
  public static final int RENDER_GRAY_COVER = 1;
  public static final int RENDER_GRAY_PAGES = 2;
  public static final int RENDER_GRAY_LAST_PAGE = 4;

  public static final int PRINT_TWO_SIDED = 1;

  /*
   * Class (static) methods
   */

  // return true if an album with the given id exists
  public static boolean exists(Connection db, String strAlbumID)
      throws SQLException
  {
    // Delegates to the inherited helper with the table and key column, so this check and the
    // creator's uniqueness check test the same thing.
    return exists(db, "PxAlbum", "AlbumID", strAlbumID);
  }

  // factory method to get an album by its id
  public static PxAlbum getAlbumByAlbumID(Connection db, String strAlbumID)
      throws SQLException, Exception
  {
    PreparedStatement stmt
        = db.prepareStatement("select * from PxAlbum where AlbumID=?");
    try {
      stmt.setString(1,strAlbumID);
      ResultSet res = stmt.executeQuery();
      try {
        PxAlbum a = null;
        // Returns null when no row matches, and throws if a second row shares the id instead of
        // picking one of them.
        if(res.next()) {
          a = new PxAlbum(db,res);
          if(res.next()) {
            throw new Exception("Album not uniquely identified by album id");
          }
        }
        return a;
      }
      finally {
        res.close();
      }
    }
    finally {
      stmt.close();
    }
  }

  // factory method to get all albums owned by a given user.
  public static Vector getAlbumsByUserID(Connection db, String strUserID)
      throws SQLException, Exception
  {
    PreparedStatement stmt
        = db.prepareStatement("select * from PxAlbum where UserID=?");
    ResultSet res = null;
    try {
      stmt.setString(1,strUserID);
      res = stmt.executeQuery();
      try {
        Vector v = new Vector();
        // A user who owns no albums yields an empty Vector, not null.
        while(res.next()) {
          v.addElement(new PxAlbum(db,res));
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

  /*
   * Class (static) methods to create new albums
   */
  public static class AlbumCreator extends HashedIdentityCreator
  {
    /**
     * Only captures the arguments; nothing touches the database until createId runs.
     */
    public AlbumCreator( PxUser oUser,
                         int    iProductID,
                         String strDescription,
                         int    iRenderOptions,
                         int    iStatus,
                         int    iPrintOptions)
    {
      m_cUser = oUser;
      m_iProductId = iProductID;
      m_strDescription = strDescription;
      m_iRenderOptions = iRenderOptions;
      m_iPrintOptions = iPrintOptions;
      m_iStatus = iStatus;
    }

    /**
     * Stays null until createId has run, so read it only after nextId returns.
     */
    public PxAlbum getAlbum()
    {
      return m_cAlbum;
    }

    //
    // Implementation of abstract methods follow
    //
    public boolean exists(Connection db, String strId)
        throws SQLException
    {
      return PxAlbum.exists(db,strId);
    }

    /**
     * Joins the partner code, partner user id, current time and nonce, then appends a random
     * double before hashing through PxCrypto.GenHashKey with 12. Two calls with the same nonce in
     * the same millisecond can therefore still give different candidate ids.
     */
    public String genId(String strNonce)
    {
      m_ts = new Timestamp(System.currentTimeMillis());
      String strBase
          = m_cUser.m_strPartnerCode + m_cUser.m_strPartnerUserID
          + m_ts.toString() + strNonce;
      return PxCrypto.GenHashKey(strBase + Double.toString(Math.random()),12);
    }

    /**
     * Builds the in-memory album only and issues no SQL; createId calls it after the insert
     * succeeds.
     */
    public PxAlbum createObject(Connection db, String strId,
                                String strUserId, int iProductID,
                                String strDescription, int iRenderOptions,
                                int iStatus, int iPrintOptions)
        throws SQLException
    {
      return new PxAlbum(db,strId,strUserId,iProductID,
                         strDescription,iRenderOptions,
                         iStatus,iPrintOptions);
    }

    /**
     * Inserts the row first and builds the object afterwards, so an insert that throws leaves
     * getAlbum returning null. The cover type, cover color, lamination, slip case and order item
     * columns are not written here.
     */
    public void createId(Connection db, String strId)
        throws SQLException
    {
      Timestamp ts = new Timestamp(System.currentTimeMillis());
      PreparedStatement stmt
          = db.prepareStatement("insert into PxAlbum"
                                + " (AlbumID,UserID,ProductID,Description,"
                                + "RenderOptions,PrintOptions,"
                                + "MinImageResolution,Status,AccessTime) values"
                                + " (?,?,?,?,?,?,?,?,?)");
      try {
        stmt.setString(1,strId);
        stmt.setInt(2,m_cUser.getId());
        stmt.setInt(3,m_iProductId);
        stmt.setString(4,m_strDescription);
        stmt.setInt(5,m_iRenderOptions);
        stmt.setInt(6,m_iPrintOptions);
        stmt.setInt(7,0); // min image resolution
        stmt.setInt(8,m_iStatus);
        stmt.setTimestamp(9,ts);
        stmt.executeUpdate();
      }
      finally {
        stmt.close();
      }
      // UserID was bound as the user's int id, while the object keeps it as a string, so id 42 is
      // stored in m_strUserID as "42".
      m_cAlbum = createObject(db,strId,Integer.toString(m_cUser.getId()),
                              m_iProductId,m_strDescription,m_iRenderOptions,
                              m_iStatus,m_iPrintOptions);
      // The new-album constructor never sets m_dateAccessed, so this copies the AccessTime just
      // inserted. Without it the object would hold null, and a later update() would pass a null
      // timestamp.
      m_cAlbum.m_dateAccessed = ts;
    }

    private PxUser m_cUser;
    private int m_iProductId;
    private String m_strDescription;
    private int m_iRenderOptions;
    private int m_iStatus;
    private int m_iPrintOptions;
    private Timestamp m_ts;
    private PxAlbum m_cAlbum;
  }

  // factory method to create a new album owned by a given user.
  public static PxAlbum newAlbum(Connection db, int iUserID, int iProductID,
                                 String strDescription, int iRenderOptions)
      throws SQLException, Exception
  {
    // The user is resolved first because genId reads its partner fields and createId reads its
    // numeric id.
    PxUser cUser = PxUser.getUserByUserId(db,iUserID);
    AlbumCreator c = new AlbumCreator(cUser,iProductID,strDescription,
                                      iRenderOptions,STATUS_CREATED,0);
    PxDBEntity.nextId(db,"PxAlbum",c);
    return c.getAlbum();
  }

  // factory method to create a new album owned by a given user (based on user
  // id)
  public static PxAlbum newAlbum(Connection db, int iUserID, int iProductID,
      String strDescription, int iRenderOptions, int iStatus, int iPrintOptions)
      throws SQLException, Exception
  {
    // Same flow as the shorter overload, except that the caller chooses the status and print
    // options instead of STATUS_CREATED and 0.
    PxUser cUser = PxUser.getUserByUserId(db,iUserID);
    AlbumCreator c = new AlbumCreator(cUser,iProductID,strDescription,
                                      iRenderOptions,iStatus,iPrintOptions);
    PxDBEntity.nextId(db,"PxAlbum",c);
    return c.getAlbum();
  }

  /*
   * Public methods
   */
  // this method is used to update the information in the db for an
  // existing album
  public void update()
      throws SQLException
  {
    // Rewrites every mutable column from the public fields, keyed on m_strId, so any field left
    // unset overwrites what the row holds.
    PreparedStatement stmt
        = m_con.prepareStatement("update PxAlbum"
                                 + " set UserID=?,ProductID=?,Description=?,"
                                 + "Status=?,CoverType=?,CoverColor=?,"
                                 + "Lamination=?,SlipCase=?,AccessTime=?,"
                                 + "OrderItemID=?,RenderOptions=?,"
                                 + "PrintOptions=?,MinImageResolution=?"
                                 + " where AlbumID=?");
    try {
      stmt.setString(1,m_strUserID);
      stmt.setInt(2,m_iProductID);
      stmt.setString(3,m_strDescription);
      stmt.setInt(4,m_iStatus);
      stmt.setString(5,m_strCoverType);
      stmt.setString(6,m_strCoverColor);
      stmt.setInt(7,m_iLamination);
      stmt.setInt(8,m_iSlipCase);
      stmt.setTimestamp(9,m_dateAccessed);
      // A missing order item is written as SQL NULL of type VARCHAR rather than as an empty
      // string.
      if(null == m_strOrderItemID) {
        stmt.setNull(10,Types.VARCHAR);
      }
      else {
        stmt.setString(10,m_strOrderItemID);
      }
      stmt.setInt(11,m_iRenderOptions);
      stmt.setInt(12,m_iPrintOptions);
      stmt.setInt(13,m_iMinImageResolution);
      stmt.setString(14,m_strId);
      stmt.executeUpdate();
    }
    finally {
      stmt.close();
    }
  }

  // this method deletes the album from the db
  public void delete() throws SQLException
  {
    // Removes only the PxAlbum row; no statement here touches the PxAlbumPage rows of this album.
    PreparedStatement stmt
        = m_con.prepareStatement("delete from PxAlbum where AlbumID=?");
    try {
      stmt.setString(1,m_strId);
      stmt.executeUpdate();
    }
    finally {
      stmt.close();
    }
  }

  // this methos returns the album id
  public String getId()
  {
    return m_strId;
  }

  // this method returns the print product associated with this album
  public PxPrintProduct getProduct() throws Exception
  {
    // Loaded on the first call and cached. A null result is looked up again on the next call, and
    // changing m_iProductID afterwards does not refresh the cached product.
    if(null == m_cProduct) {
      m_cProduct = PxPrintProduct.getPrintProductByPrintProductID(m_con,
                      m_iProductID);
    }
    return m_cProduct;
  }

  /*
   * Protected methods
   */
  // constructor that creates a new album with given id
  protected PxAlbum(Connection db, String strId, String strUserID,
                    int iProductID, String strDescription,
                    int iRenderOptions,int iStatus, int iPrintOptions)
      throws SQLException
  {
    // Gives a fresh album empty cover strings, zero lamination, slip case and minimum resolution,
    // and no order item. It leaves m_dateAccessed null for the caller to set.
    super(db);
    m_strId = strId;
    m_strUserID = strUserID;
    m_iProductID = iProductID;
    m_strDescription = strDescription;
    m_iStatus = iStatus;
    m_strCoverType = "";
    m_strCoverColor = "";
    m_iLamination = 0;
    m_iSlipCase = 0;
    m_strOrderItemID = null;
    m_iRenderOptions = iRenderOptions;
    m_iPrintOptions = iPrintOptions;
    m_iMinImageResolution = 0;
    m_cProduct = null;
  }

  // constructor that contructs an object for an existing album
  protected PxAlbum(Connection db, ResultSet res)
      throws SQLException
  {
    super(db);
    m_strId = res.getString("AlbumID");
    m_strUserID = res.getString("UserID");
    m_iProductID = res.getInt("ProductID");
    m_strDescription = res.getString("Description");
    m_iStatus = res.getInt("Status");
    m_strCoverType = res.getString("CoverType");
    // Null cover columns become empty strings, matching the new-album constructor, so callers can
    // compare them without null checks.
    if(m_strCoverType == null) {
      m_strCoverType = "";
    }
    m_strCoverColor = res.getString("CoverColor");
    if(m_strCoverColor == null) {
      m_strCoverColor = "";
    }
    // JDBC getInt returns 0 for SQL NULL, so missing numeric columns read as zero.
    m_iLamination = res.getInt("Lamination");
    m_iSlipCase = res.getInt("SlipCase");
    // A SQL NULL in AccessTime does not throw, so m_dateAccessed can still end up null after this
    // block.
    try {
      // fall back to the current time if the column can't be read
      m_dateAccessed = res.getTimestamp("AccessTime");
    } catch(SQLException ex) {
      m_dateAccessed = new Timestamp(System.currentTimeMillis());
    }
    m_strOrderItemID = res.getString("OrderItemID");
    m_iRenderOptions = res.getInt("RenderOptions");
    m_iPrintOptions = res.getInt("PrintOptions");
    m_iMinImageResolution = res.getInt("MinImageResolution");
    m_cProduct = null;
  }

  /*
   * Local Variables
   */
  private String                    m_strId;
  /**
   * These public fields are what update() writes back; change them and then call update() to
   * persist the change.
   */
  public String                     m_strUserID;
  public int                        m_iProductID;
  public String                     m_strDescription;
  public int                        m_iStatus;
  public String                     m_strCoverType;
  public String                     m_strCoverColor;
  public int                        m_iLamination;
  public int                        m_iSlipCase;
  public java.sql.Timestamp         m_dateAccessed;
  public String                     m_strOrderItemID;
  public int                        m_iRenderOptions;
  public int                        m_iPrintOptions;
  public int                        m_iMinImageResolution;
  /**
   * Cache for getProduct, cleared by both constructors.
   */
  protected PxPrintProduct          m_cProduct;
}
