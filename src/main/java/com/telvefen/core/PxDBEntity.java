/*
 * Abstract base for database-backed entities, each holding the Connection it was built with. All
 * entities share one static PxCrypto and a flags value set by Init. New numeric ids come from a
 * PxIdentity table through a cached identity connection obtained from a factory and replaced after
 * a minute. nextId does the increment-and-read under a class-wide lock, commits, and then hands
 * the id to an optional callback that creates the row on the caller's connection.
 */
package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class PxDBEntity {
    /**
     * Stays null until Init runs; isInitialized reports exactly that.
     */
    static protected PxCrypto sm_crypt;
    static protected long sm_liFlags;
    public static boolean isInitialized()
    {
        return null != sm_crypt;
    }
    /**
     * sm_crypt is assigned before parsing, so a non-hex string leaves the crypto set and the flags
     * unchanged. A null string also leaves the flags as they were, 0 at first; "1F" gives 31.
     */
    public static void Init(PxCrypto crypt, String initString)
        throws NumberFormatException
    {
        sm_crypt = crypt;
        if (null != initString)
            sm_liFlags = Long.parseLong(initString, 16);
    }
    protected PxDBEntity(Connection con) {
        m_con  = con;
    }
    protected PxDBEntity(PxDBEntity idem) {
        // Reuses the other entity's connection instead of taking a new one.
        m_con = idem.m_con;
    }
    
    public static final int DB_KEY_SIZE = 12;
    /** Identity DB handlers */
    private static PxUtility.DBConnectionFactory sm_cFactory    = null;
    /**
     * Obtained from sm_cFactory rather than an entity's m_con, so nextId's commit and rollback
     * apply only to the identity update.
     */
    private static Connection          sm_cIdConnection   = null;
    private static long                sm_liConnectionExpireTime  = 0;
    private static final long ConnectionLifetime   = 1 * 60 * 1000 /* one minute, in milliseconds */;

    public static void setIdentityConnectionFactory(PxUtility.DBConnectionFactory cFactory)
        {sm_cFactory = cFactory;}
    public static PxUtility.DBConnectionFactory getIdentityConnectionFactory()
        {return(sm_cFactory);}
    /**
     * sm_cFactory must be set first, or the first call throws a NullPointerException. A connection
     * created at time 1,000,000 expires at 1,060,000; a call at 1,060,001 closes it, ignoring
     * errors, and opens a new one. It is called only inside nextId's class lock, which keeps the
     * cached fields consistent.
     */
    private static Connection getConnection()  throws SQLException {
        long liNow = System.currentTimeMillis();
        if(null != sm_cIdConnection){
            if(sm_cIdConnection.isClosed())
                sm_cIdConnection = null;                
            else if(sm_liConnectionExpireTime < liNow){
                try {sm_cIdConnection.close();}catch(SQLException e) {}
                sm_cIdConnection = null;
            }
        }
        if(null == sm_cIdConnection){
            sm_cIdConnection = sm_cFactory.getNewConnection();
            sm_liConnectionExpireTime = liNow + ConnectionLifetime;
            // A failure here is ignored; nextId checks getAutoCommit before it commits or rolls
            // back, so it works in either mode.
            try{sm_cIdConnection.setAutoCommit(false);}catch(SQLException e) {}
        }
        return(sm_cIdConnection);
    }
    public interface IdentityCreationCallback {
        public void createId(Connection con, int parentID) throws Exception;    
    }

    public static abstract class HashedIdentityCreator implements IdentityCreationCallback {
        public abstract String genId(String parentId);
        public abstract boolean exists(Connection con, String id) throws Exception;
        public abstract void createId(Connection con, String id) throws Exception;
        /**
         * Makes up to three attempts. After each SQLException a random double is appended to the
         * source so genId gets new input, for example "42" then "420.7318…". The third failure
         * rethrows that SQLException, and exceptions that are not SQLExceptions propagate at once.
         */
        public void createId(Connection con, int parentId) throws Exception {
            String src = Integer.toString(parentId);
            int count = 0;
            boolean success = false;
            while (!success && count < 3) {
                String hashedId = genId(src);
                try {
                    createId(con, hashedId);
                    success = true;
                } catch (SQLException ex) {
                    src += Double.toString(Math.random());
                    count++;
                    if (count >= 3)
                        throw ex;
                }
            }
            if (!success)
                throw new Exception("Unable to generate row after 3 attempts");
        }
    }

    protected static int nextId(Connection con, String tableName, IdentityCreationCallback callback)
        throws Exception
    {
        int iNextId;
        synchronized(PxDBEntity.class){
            /*--- get a connection ---*/
            Connection idCon = getConnection();

            /*--- get a new id ---*/
            boolean bCommitOnFail = true;
            try{
                /*--- update ---*/
                PreparedStatement sql = idCon.prepareStatement("update PxIdentity set NextIdent=NextIdent+IdentIncrement where TableName=?");
                try{
                    sql.setString(1, tableName);
                    sql.executeUpdate();
                }finally{
                    sql.close();
                }
        
                /*--- read ---*/
                sql = idCon.prepareStatement("select NextIdent from PxIdentity where TableName=?");
                try{
                    sql.setString(1, tableName);
                    ResultSet rs = sql.executeQuery();
                    try{
                        if(!rs.next())
                            throw new Exception("Unable to read identity row for table " + tableName);
                        // If NextIdent is 100 and IdentIncrement is 1, the update stores 101 and
                        // 101 is returned.
                        iNextId = rs.getInt(1);
                    }finally{
                        rs.close();
                    }
                }finally{
                    sql.close();
                }
        
                if(!idCon.getAutoCommit())
                    idCon.commit();
                bCommitOnFail = false;
            }finally{
                if(bCommitOnFail && !idCon.getAutoCommit())
                    idCon.rollback();
            }
        }
        // Runs after the lock is released and the increment is committed, so a failing callback
        // does not give the id back.
        if (null != callback)
            callback.createId(con, iNextId);
        return(iNextId);
    }

    protected static int nextId(Connection con, String tableName)
        throws Exception
    {
        return(nextId(con, tableName, null));
    }
    public static boolean exists(Connection con, String tableName, String idFieldName, String idValue)
        throws SQLException
    {
        boolean bExists = false;
        /*---*/
        PreparedStatement sql = con.prepareStatement("select count(" + idFieldName + ") from " + tableName + " where " + idFieldName + "=?");
        try{
            sql.setString(1, idValue);
            ResultSet rs = sql.executeQuery();
            try{
                if(rs.next())
                    bExists = rs.getInt(1) != 0;
            }finally{
                rs.close();
            }
        }finally{
            sql.close();
        }
        return(bExists);
    }
    
    /**
     * Connection given at construction or copied from another entity; nextId's callback receives
     * the caller's connection, not this one.
     */
    protected Connection m_con;
}
