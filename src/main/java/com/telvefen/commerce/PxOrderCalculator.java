package com.telvefen.commerce;

import com.telvefen.api.JPxOrder;
import com.telvefen.api.JPxOrderCalculator;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Properties;

/**
 * The base of the order calculators. createCalculator makes the class a site names and binds it
 * to a connection and a partner user; the one-argument forms call the JPxOrderCalculator forms
 * with that connection and user, and no currency code.
 */
public abstract class PxOrderCalculator implements JPxOrderCalculator
{
  public static PxOrderCalculator createCalculator(Connection db, String strClassName,
                                                   String strPartnerCode, String strPromoCode,
                                                   String strPartnerUserId)
      throws Exception
  {
    // The named class must have a public no-argument constructor and extend PxOrderCalculator, or
    // this throws.
    PxOrderCalculator c = (PxOrderCalculator)Class.forName(strClassName).newInstance();
    c.m_con = db;
    c.m_strPartnerCode = strPartnerCode;
    c.m_strPromoCode = strPromoCode;
    c.m_strPartnerUserId = strPartnerUserId;
    return c;
  }

  // a price in hundredths as text, e.g. 1250 gives "12.50"
  public static String PriceToString(int iPrice100)
  {
    // The result always has two decimals, e.g. 5 gives "0.05" and -150 gives "-1.50".
    return new BigDecimal(iPrice100).movePointLeft(2).toString();
  }

  public void SetAppProperties(Properties cProps)
  {
    // This keeps the caller's object itself, so later changes to it show through.
    m_cAppProps = cProps;
  }

  public void calculateOrderPrices(JPxOrder anOrder)
      throws Exception
  {
    // The currency code is always null here.
    calculateOrderPrices(m_con,anOrder,m_strPartnerUserId,null);
  }

  public int calculateItemPrice(Properties props)
      throws Exception
  {
    return calculateItemPrice(m_con,props,m_strPartnerUserId,null);
  }

  // the option prices of a product of the given category
  public abstract Properties getOptionPricing(String strCategory, int iProductId)
      throws Exception;

  protected Connection m_con;
  protected String m_strPartnerCode;
  protected String m_strPromoCode;
  protected String m_strPartnerUserId;
  protected Properties m_cAppProps;
}
