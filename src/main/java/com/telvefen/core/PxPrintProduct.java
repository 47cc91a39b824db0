/*
 * Reads print product rows from the PxPrintProduct table into objects whose public fields mirror
 * the columns. The three lookups (by category, by id and by code) each select whole rows, build
 * objects through the ResultSet constructor, and close the result set and statement in finally
 * blocks. Nothing here writes to the table.
 */
package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class PxPrintProduct extends PxDBEntity {
	protected int m_iId;
	public String m_strPrintFulfiller;
	public String m_strProductCode;
	public String m_strProductCategory;
	public String m_strDescription;
	public float m_fSuggestedPrice;
	public float m_fNetCost;
	public float m_fPrintWidth;
	public float m_fPrintHeight;
	public int m_iMinResolution;
	public String m_strRenderFormat;
	public String m_strProductSubCategory;
	public String m_strPreviewImage;
   public int m_iCanRotate;

	public static Vector getPrintProducts(Connection con, String strProductCategory)
		throws SQLException {
		Vector vProducts = null;

		String strQuery = "select * from PxPrintProduct";
		// A null or empty category selects every product; the same test guards the bind, so the
		// placeholder is set only when it was added.
		if (null != strProductCategory && !strProductCategory.equals(""))
			strQuery += " where ProductCategory=?";
		PreparedStatement ps = con.prepareStatement(strQuery);
		try {
			if (null != strProductCategory && !strProductCategory.equals(""))
				ps.setString(1, strProductCategory);
			ResultSet rs = ps.executeQuery();
			try {
				vProducts = new Vector();
				while (rs.next()) {
					vProducts.addElement(new PxPrintProduct(con, rs));
				}
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}

		// Returns an empty Vector, not null, when no rows match.
		return vProducts;
	}

	public static PxPrintProduct getPrintProductByPrintProductID(Connection con, int iProductId)
		throws SQLException, Exception {
		PxPrintProduct ppp = null;

		PreparedStatement ps = con.prepareStatement(
			"select * from PxPrintProduct where ProductID=?");
		try {
			ps.setInt(1, iProductId);
			ResultSet rs = ps.executeQuery();
			try {
				if (rs.next()) {
					ppp = new PxPrintProduct(con, rs);
					// A duplicate id raises an error, while the lookup by code below takes the
					// first matching row without checking for more.
					if (rs.next()) throw new Exception("Print product not uniquely identified by PrintProductID");
				}
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}

		return ppp;
	}

	public static PxPrintProduct getPrintProductByPrintProductCode(Connection con, String strProductCode)
		throws SQLException, Exception {
		PxPrintProduct ppp = null;

		PreparedStatement ps = con.prepareStatement(
			"select * from PxPrintProduct where ProductCode=?");
		try {
			ps.setString(1, strProductCode);
			ResultSet rs = ps.executeQuery();
			try {
				if (rs.next()) {
					ppp = new PxPrintProduct(con, rs);
				}
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}

		return ppp;
	}

	public int getId() { return m_iId; }

	/**
	 * Reads each column by name, so the query must return all of them; numeric columns holding
	 * NULL come back as 0.
	 */
	protected PxPrintProduct(Connection con, ResultSet rs) throws SQLException {
		super(con);
		m_iId = rs.getInt("ProductID");
		m_strPrintFulfiller = rs.getString("PrintFulfillerID");
		m_strProductCode = rs.getString("ProductCode");
		m_strDescription = rs.getString("ProductDescription");
		m_strProductCategory = rs.getString("ProductCategory");
		m_fSuggestedPrice = rs.getFloat("SuggestedPrice");
		m_fNetCost = rs.getFloat("NetCost");
		m_fPrintWidth = rs.getFloat("PrintWidth");
		m_fPrintHeight = rs.getFloat("PrintHeight");
		m_iMinResolution = rs.getInt("MinimumResolution");
		m_strRenderFormat = rs.getString("RenderFileFormat");
		m_strProductSubCategory = rs.getString("ProductSubCategory");
		m_strPreviewImage = rs.getString("PreviewImage");
      m_iCanRotate = rs.getInt("CanRotate");
	}
}
