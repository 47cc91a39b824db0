/*
 * Stores print pages as rows of the PxPrintPage table, each holding a layout id, an optional group
 * id and page number, a timestamp and the page's layout XML. New pages are built by a
 * PrintPageCreator handed to nextId, which hashes an id and inserts the row. createPrintPages
 * makes one page per layout id, optionally swapping in a background picture. Reads load only the
 * header columns. The XML is fetched on the first getLayoutXML call and decompressed when it does
 * not start like plain XML. Before XML is written, it is cut after its closing tag, then deflated
 * and armored when the static compression switch is on.
 */
package com.telvefen.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class PxPrintPage extends PxDBEntity {
	protected String m_strId;
	public int m_iLayoutId;
	/**
	 * Null until getLayoutXML loads it for pages read by header; once loaded or set it holds
	 * uncompressed XML.
	 */
	public String m_strLayoutXML;
	public String m_strRefID;				// Allow grouping of pages
	public int m_iRefNum;					// Page number within group
	public Timestamp m_tsLastModified;
	/**
	 * Set by setLayoutXML so update writes the XML and a new timestamp; update and both
	 * constructors clear it.
	 */
	public boolean m_bModified;

   // Layout fetched lazily by getLayoutPath()
   protected PxPrintLayout m_cLayout;

   /**
    * Shared by every page in the process, and only affects writes; getLayoutXML decides from the
    * stored text itself, so rows written with either setting read back.
    */
   private static boolean ms_bCompressPrintPages = false;

   public static void setCompression(boolean bCompress) { ms_bCompressPrintPages = bCompress; }

   // Decompress a print page that has already been read.
   public static String decompressPrintPageXML(String strLayoutXML) throws Exception {

      // The stored text is armored; unarmoring yields the raw deflate stream.
      byte[] baCompressedXML = PxCrypto.UnarmorBytes(strLayoutXML);

      ByteArrayInputStream bais = new ByteArrayInputStream(baCompressedXML);
      InflaterInputStream iis = new InflaterInputStream(bais);

      // Each chunk read grows the result by copying into a fresh array: 2500 bytes read as 1024,
      // 1024 and 452 give arrays of 1024, 2048 and 2500 bytes.
      byte[] baChunk = new byte[1024];
      int nChunkLen;
      byte[] baResult = null;
      int nResultLen = 0;
      do {
         nChunkLen = iis.read(baChunk, 0, baChunk.length);
         if (nChunkLen > 0) {
            byte[] newResult = new byte[nResultLen + nChunkLen];
            if (null != baResult)
               System.arraycopy(baResult, 0, newResult, 0, nResultLen);
            System.arraycopy(baChunk, 0, newResult, nResultLen, nChunkLen);
            baResult = newResult;
            nResultLen += nChunkLen;
         }
      } while (0 != iis.available());

      // Bytes become a String in the platform default charset, matching getBytes in
      // compressPrintPageXML.
      return new String(baResult);
   }

   // Compress XML and armor it as a string
   public static String compressPrintPageXML(String strLayoutXML) throws Exception {

      byte[] baLayoutXML = strLayoutXML.getBytes();

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DeflaterOutputStream dos = new DeflaterOutputStream(baos);
      dos.write(baLayoutXML);
      // finish writes the remaining deflated data into baos, so toByteArray returns the whole
      // stream.
      dos.finish();

      return PxCrypto.ArmorBytes(baos.toByteArray());
   }

	// Drop anything after the closing print page tag, and compress if enabled
	private static String prepareXMLForDB(String strLayoutXML) throws Exception {

      String strPrintTerm = "</PrintPageInfo>";
		int nPrintLen = strPrintTerm.length();
		// Keeps text up to and including the first closing tag, so
		// "<PrintPageInfo>..</PrintPageInfo>xyz" loses "xyz"; with no closing tag the stored text
		// becomes an empty string.
		int posPrintTerm = strLayoutXML.indexOf(strPrintTerm);
		if (-1 == posPrintTerm) {
			strLayoutXML = "";
      } else {
         strLayoutXML = strLayoutXML.substring(0, posPrintTerm+nPrintLen);
      }

      // Compression runs after trimming, so the deflated data never carries trailing text.
      if (ms_bCompressPrintPages) {
         strLayoutXML = compressPrintPageXML(strLayoutXML);
      }

		return strLayoutXML;
	}

   public static boolean exists(Connection con, String strId) throws SQLException {
      return exists(con, "PxPrintPage", "PrintPageID", strId);
   }

   public static class PrintPageCreator extends HashedIdentityCreator {

      private int m_iLayoutId;
      private String m_strLayoutXML;
      private String m_strRefID;
      private int m_iRefNum;
      private Timestamp m_ts;
      private PxPrintPage m_cPrintPage;

      public PrintPageCreator(int iLId, String strLayoutXML, String strRefId, int iRefNum) {
         super(); m_iLayoutId = iLId; m_strLayoutXML = strLayoutXML;
         m_strRefID = strRefId; m_iRefNum = iRefNum;
      }

      public PxPrintPage getPrintPage() { return m_cPrintPage; }

      public boolean exists(Connection con, String strId) throws SQLException {
         return PxPrintPage.exists(con, strId);
      }

      /**
       * Also records m_ts, which createId writes as LastModified, so the stored time is the same
       * one hashed into the id.
       */
      public String genId(String strParentId) {
         m_ts = new Timestamp(System.currentTimeMillis());
         String sId = Integer.toString(m_iLayoutId) + m_ts.toString() + strParentId;
         // The random suffix makes two pages for the same layout, time and parent id get different
         // hashes.
         return PxCrypto.GenHashKey(sId+Double.toString(Math.random()), 12);
      }

      /**
       * Public factory for the in-memory page after the insert, so a subclass can override it to
       * return its own type.
       */
      public PxPrintPage createPage(Connection con, String strId, int iLId, String strLayoutXML, String strRefId, int iRefNum, Timestamp ts) {
         return new PxPrintPage(con, strId, iLId, strLayoutXML, strRefId, iRefNum, ts);
      }

      public void createId(Connection con, String strId) throws Exception {

         PreparedStatement ps = con.prepareStatement(
            "insert into PxPrintPage (PrintPageID,LayoutID,LayoutXML,RefID,RefNum,LastModified)"+
            " values (?,?,?,?,?,?)");
         try {
            int iCol = 1;
            ps.setString(iCol++, strId);
            // Layout id 0 is stored as SQL NULL; getInt reads NULL back as 0, so the convention
            // round-trips.
            if (0 == m_iLayoutId)
               ps.setNull(iCol++, Types.INTEGER);
            else
               ps.setInt(iCol++, m_iLayoutId);
            if (null == m_strLayoutXML)
               ps.setNull(iCol++, Types.VARCHAR);
            else {
               // The column receives the trimmed, possibly compressed text, while the page object
               // built below keeps the original XML.
               String strCompXML = prepareXMLForDB(m_strLayoutXML);
               StringReader sr = new StringReader(strCompXML);
               ps.setCharacterStream(iCol++, sr, strCompXML.length());
            }
            if (null == m_strRefID)
               ps.setNull(iCol++, Types.VARCHAR);
            else
               ps.setString(iCol++, m_strRefID);
            ps.setInt(iCol++, m_iRefNum);
            ps.setTimestamp(iCol++, m_ts);

            ps.executeUpdate();

            // Reached only after executeUpdate succeeds, so getPrintPage stays null if the insert
            // throws.
            m_cPrintPage = createPage(con, strId, m_iLayoutId, m_strLayoutXML, m_strRefID, m_iRefNum, m_ts);
         } catch (SQLException e) {
            System.out.println("SQL Exception in PxPrintPage::newPrintPage: " + e.toString() + "\n" + m_strLayoutXML);
            throw e;
         } finally {
            ps.close();
         }
      }
   }

   public static PxPrintPage newPrintPage(Connection con, int iLayoutId, String strLayoutXML) 
      throws SQLException, Exception {

      // No group: RefID is stored as NULL and RefNum as 0.
      PrintPageCreator pgCr = new PrintPageCreator(iLayoutId, strLayoutXML, null, 0);
      nextId(con, "PxPrintPage", pgCr);
      return pgCr.getPrintPage();
   }

   public static PxPrintPage newPrintPage(Connection con, int iLayoutId, String strLayoutXML, 
      String strRefId, int iRefNum) throws SQLException, Exception {

      PrintPageCreator pgCr = new PrintPageCreator(iLayoutId, strLayoutXML, strRefId, iRefNum);
      nextId(con, "PxPrintPage", pgCr);
      return pgCr.getPrintPage();
   }

   // Access to print header data only
   public static PxPrintPage getPrintPageByPrintPageID(Connection con, String strPrintPageId)
		throws SQLException, Exception {
		PxPrintPage ppp = null;

		PreparedStatement ps = con.prepareStatement(
			"select PrintPageID,LayoutID,RefID,RefNum,LastModified from PxPrintPage where PrintPageID=?");
		try {
			ps.setString(1, strPrintPageId);
			ResultSet rs = ps.executeQuery();
			try {
				// Returns null when no row matches; a second matching row raises an error instead
				// of picking one.
				if (rs.next()) {
					ppp = new PxPrintPage(con, rs);
					if (rs.next()) throw new Exception("PrintPage not uniquely identified by PrintPageID");
				}
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}

		return ppp;
	}

	// Only read headers with RefIDs
	public static Vector getPrintPagesByRefID(Connection con, String strRefId)
		throws SQLException {

		Vector vPages = null;

		// Pages of a group come back ordered by RefNum; an unknown RefID gives an empty Vector,
		// not null.
		PreparedStatement ps = con.prepareStatement(
			"select PrintPageID,LayoutID,RefID,RefNum,LastModified from PxPrintPage where RefID=? order by RefNum");
      try {
         ps.setString(1, strRefId);
         ResultSet rs = ps.executeQuery();
         try {
            vPages = new Vector();
            while (rs.next()) {
               vPages.addElement(new PxPrintPage(con, rs));
            }
         } finally {
            rs.close();
         }
      } finally {
         ps.close();
      }

      return vPages;
   }

   public static Vector createPrintPages(Connection con, Vector vLayoutPairs, PxPathMapper pxmRoot) throws SQLException, Exception {

      Vector vPageIDs = new Vector();

      // vLayoutPairs alternates a layout id string and a picture; a size of 5 gives 2 pairs and
      // the last element is ignored.
      int nTotalLayouts = vLayoutPairs.size()/2;
      for (int iLayout=0; iLayout < nTotalLayouts; iLayout++) {

         try {
            int iLayoutId = Integer.parseInt((String)vLayoutPairs.elementAt(iLayout*2));
            PxPrintLayout ppl = PxPrintLayout.getPrintLayoutByLayoutID(con, iLayoutId);
            if (null == ppl) throw new Exception("Unable to locate print layout "+iLayoutId);
            String strPath = pxmRoot.mapPath("layouts", ppl.m_strPath);
            String strLayoutXML = PxUtility.readWholeFile(strPath);
            if (null == strLayoutXML) throw new Exception("Unable to read layout XML file: "+strPath);
            String strPicture = (String)vLayoutPairs.elementAt(iLayout*2+1);
            // An empty picture leaves the layout as read. Otherwise the first Background
            // attribute's value is replaced, so Background="a.jpg" with picture b.jpg becomes
            // Background="b.jpg".
            if (strPicture.compareTo("") != 0) {
               String strBackgroundTag = "Background=\"";
               int posStart = strLayoutXML.indexOf(strBackgroundTag);
               if (posStart >= 0) {
                  posStart += strBackgroundTag.length();
                  int posEnd = strLayoutXML.indexOf("\"", posStart);
                  if (posEnd >= 0) {
                     String strLayoutXMLNew = strLayoutXML.substring(0, posStart);
                     strLayoutXMLNew += strPicture;
                     strLayoutXMLNew += strLayoutXML.substring(posEnd);
                     strLayoutXML = strLayoutXMLNew;
                  }
               }
            }
            // Each page is inserted on its own, so pages created before a later failure remain in
            // the table.
            PxPrintPage ppp = newPrintPage(con, iLayoutId, strLayoutXML);
            vPageIDs.addElement(ppp.getId());
         } catch (NumberFormatException e) {
            // Only a non-numeric layout id is mapped here; other failures propagate as thrown.
            throw new Exception("Invalid layout ID "+vLayoutPairs.elementAt(iLayout*2));
         }
      }

      return vPageIDs;
   }

	public void update() throws Exception {

      String strQuery;
      // Without a pending XML change, only the header columns are written and LastModified keeps
      // its value.
      if (m_bModified)
         strQuery = "update PxPrintPage set LayoutID=?,RefID=?,RefNum=?,LayoutXML=?,LastModified=? where PrintPageID=?";
      else
         strQuery = "update PxPrintPage set LayoutID=?,RefID=?,RefNum=? where PrintPageID=?";

      PreparedStatement ps = m_con.prepareStatement(strQuery);
      try {
         // Parameters are bound in placeholder order; the XML and timestamp slots exist only in
         // the longer query, and PrintPageID is bound last in both.
         int iCol = 1;
         if (0 == m_iLayoutId)
            ps.setNull(iCol++, Types.INTEGER);
         else
            ps.setInt(iCol++, m_iLayoutId);
         if (null == m_strRefID)
            ps.setNull(iCol++, Types.VARCHAR);
         else
            ps.setString(iCol++, m_strRefID);
         ps.setInt(iCol++, m_iRefNum);
         if (m_bModified) {
            String strCompXML = prepareXMLForDB(m_strLayoutXML);
            StringReader sr = new StringReader(strCompXML);
            ps.setCharacterStream(iCol++, sr, strCompXML.length());
            m_tsLastModified = new Timestamp(System.currentTimeMillis());
            ps.setTimestamp(iCol++, m_tsLastModified);
            // Cleared so a later update without new XML writes only the header columns.
            m_bModified = false;
         }
         ps.setString(iCol++, m_strId);
         ps.executeUpdate();
      } catch (Exception e) {
         System.out.println("SQL Exception in PxPrintPage::update: " + e.toString() + "\n" + m_strLayoutXML);
         throw e;
      } finally {
         ps.close();
      }
	}

	public void delete() throws SQLException {
		PreparedStatement ps = m_con.prepareStatement(
			"delete from PxPrintPage where PrintPageID=?");
		try {
			ps.setString(1, m_strId);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public String getId() { return m_strId; }

   public String getLayoutPath() throws Exception {
      // Cached after the first successful lookup; a missing layout returns an empty path and is
      // looked up again on the next call.
      if (null == m_cLayout)
         m_cLayout = PxPrintLayout.getPrintLayoutByLayoutID(m_con, m_iLayoutId);
      if (null == m_cLayout) return "";
      return m_cLayout.m_strPath;
   }

   // Reads the layout XML once per print page and keeps it
   public String getLayoutXML() throws Exception {
      // Pages read by header start with null XML; if no row matches, the value stays null and the
      // next call queries again.
      if (m_strLayoutXML == null) {
         PreparedStatement ps = m_con.prepareStatement(
            "select LayoutXML from PxPrintPage where PrintPageID=?");
         try {
            ps.setString(1, m_strId);
            ResultSet rs = ps.executeQuery();
            try {
               // Only get first row
               if (rs.next()) {
                  // Read ASCII stream characters until EOF
                  InputStream isLayout = rs.getAsciiStream("LayoutXML");
                  StringBuffer sbLayout = new StringBuffer();
                  int nCharacter;
                  while(-1 != (nCharacter = isLayout.read())) {
                     sbLayout.append((char)nCharacter);
                  }
                  m_strLayoutXML = new String(sbLayout);
               }
            } finally {
               rs.close();
            }
         } finally {
            ps.close();
         }

         // Only decompress if document needs it
         if (m_strLayoutXML != null) {
            // Plain XML has its root tag near the start; if the tag is absent or begins after
            // offset 128, the text is treated as armored compressed data. A tag found at offset 40
            // keeps the text as is, while armored text lacks the tag and is decompressed.
            int nPIPos = m_strLayoutXML.indexOf("<PrintPageInfo");
            if (nPIPos < 0 || nPIPos > 128) {
               m_strLayoutXML = decompressPrintPageXML(m_strLayoutXML);
            }
         }
      }
      return m_strLayoutXML;
   }
   
   // Last modified date for the layout header
   public Timestamp getLastModified() {
      // A page with no stored timestamp gets the current time once and keeps it.
      if (m_tsLastModified == null)
         m_tsLastModified = new Timestamp(System.currentTimeMillis());
      return m_tsLastModified;
   }

   /**
    * Changes memory only; the new XML reaches the table on the next update call.
    */
   public void setLayoutXML(String strLayoutXML) {
      m_strLayoutXML = strLayoutXML;
      m_bModified = true;
   }

   // Only read the headers for this print page. XML may
   // be read using getLayoutXML().
   protected PxPrintPage(Connection con, ResultSet rs) throws SQLException {
      super(con);
      m_strId = rs.getString("PrintPageID");
      // getInt yields 0 for a NULL LayoutID, matching the 0-as-NULL rule used on write.
      m_iLayoutId = rs.getInt("LayoutID");
      m_strLayoutXML = null;
      m_strRefID = rs.getString("RefID");
      m_iRefNum = rs.getInt("RefNum");
      m_tsLastModified = rs.getTimestamp("LastModified");
      m_bModified = false;
   }

   /**
    * Used after an insert, so the values are taken as already stored and the page starts
    * unmodified.
    */
   protected PxPrintPage(Connection con, String strId, int iLId, String strLayoutXML, String strRefId, int iRefNum, Timestamp ts) {
      super(con);
      m_strId = strId;
      m_iLayoutId = iLId;
      m_strLayoutXML = strLayoutXML;
      m_strRefID = strRefId;
      m_iRefNum = iRefNum;
      m_tsLastModified = ts;
      m_bModified = false;
   }
}
