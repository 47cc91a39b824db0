package com.telvefen.commerce;

import com.telvefen.api.JPxOrder;
import com.telvefen.api.JPxOrderItem;
import com.telvefen.core.PxPartner;
import com.telvefen.core.PxPrintProduct;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The calculator a site uses unless telvefen.commerce.CalculatorClass names another. The price of
 * a copy starts from the product's PxPrintProduct row: SuggestedPrice for PriceType Retail (the
 * default), NetCost for Wholesale. The rest comes from the partner's PxPartnerProperty rows,
 * amounts in dollars, <Cat> being the product's category (ALBUM, CALNDR, CARD):
 *   <Cat>.BasePages, <Cat>.AdditionalPagePrice  each page over BasePages costs AdditionalPagePrice
 *   <Cat>.LaminationPrice, <Cat>.SlipCasePrice  added when Lamination / SlipCase is Yes or 1
 *   <Cat>.LeatherPrice, <Cat>.SoftBoundPrice    added for CoverType Leather / SoftBound
 *   <Cat>.ExtraBookDiscount                     percent off each copy after the first
 *   <Cat>.ShippingWeight                        ounces a copy
 *   <Cat>.PricingTable, <Cat>.MiniCalPrice      shown as they are by the options pages
 *   ShipMethods.<ShipCountry>, else ShipMethods the shipping methods, e.g. STD,EXP
 *   ShippingCost.<method>                       first copy,each further copy
 *   SalesTax.<ship state>                       percent of an order's subtotal
 */
public class PxDefaultCalculator extends PxOrderCalculator
{
  // BasePrice (the retail price of the product) and the partner's <Cat>.* properties
  public Properties getOptionPricing(String strCategory, int iProductId)
      throws Exception
  {
    // The prefix comes from the product's own category, so strCategory has no say in which partner
    // properties are returned.
    PxPrintProduct cProduct = PxPrintProduct.getPrintProductByPrintProductID(m_con,iProductId);
    String strPrefix = cProduct.m_strProductCategory + ".";
    Properties cPartner = getPartnerProperties();
    Properties cPrices = new Properties();
    for(Enumeration e = cPartner.propertyNames(); e.hasMoreElements(); ) {
      String strName = (String)e.nextElement();
      if(strName.startsWith(strPrefix)) {
        // The category prefix is cut off, e.g. ALBUM.LaminationPrice is returned as
        // LaminationPrice.
        cPrices.setProperty(strName.substring(strPrefix.length()),cPartner.getProperty(strName));
      }
    }
    // This is set after the loop, so it replaces any partner property named <Cat>.BasePrice. It is
    // always the retail price, e.g. 12.5 gives 1250 and then "12.50".
    cPrices.setProperty("BasePrice",PriceToString(Math.round(cProduct.m_fSuggestedPrice * 100)));
    return cPrices;
  }

  // the price of Quantity copies in hundredths; with CalculateShipping=YES it also writes
  // ShipMethod0..n, ShippingCost.<method> and ShippingWeight into props
  public int calculateItemPrice(Connection db, Properties props, String strUserId,
                                String strCurrencyCode)
      throws Exception
  {
    // ProductID and Quantity must be present and numeric, otherwise parseInt throws
    // NumberFormatException.
    PxPrintProduct cProduct = PxPrintProduct.getPrintProductByPrintProductID(db,
        Integer.parseInt(props.getProperty("ProductID")));
    String strCat = cProduct.m_strProductCategory + ".";
    Properties cPartner = getPartnerProperties();
    int iQuantity = Integer.parseInt(props.getProperty("Quantity"));
    // Only the exact text Wholesale selects NetCost. A missing or differently cased PriceType
    // prices at retail.
    int iCopy100 = Math.round(100 * ("Wholesale".equals(props.getProperty("PriceType"))
                                     ? cProduct.m_fNetCost : cProduct.m_fSuggestedPrice));
    // A missing BasePages counts as 0, so every page is extra. For example, NumPages 24 with
    // BasePages 20 and AdditionalPagePrice "0.75" adds 4 * 75 = 300.
    int iExtraPages = Integer.parseInt(props.getProperty("NumPages","0"))
        - Integer.parseInt(cPartner.getProperty(strCat + "BasePages","0"));
    // Fewer pages than BasePages gives no credit.
    if(iExtraPages > 0) {
      iCopy100 += iExtraPages * toHundredths(cPartner.getProperty(strCat + "AdditionalPagePrice"));
    }
    if(isYes(props.getProperty("Lamination"))) {
      iCopy100 += toHundredths(cPartner.getProperty(strCat + "LaminationPrice"));
    }
    if(isYes(props.getProperty("SlipCase"))) {
      iCopy100 += toHundredths(cPartner.getProperty(strCat + "SlipCasePrice"));
    }
    // The two cover types exclude each other and are matched case-insensitively. Any other
    // CoverType adds nothing.
    if("Leather".equalsIgnoreCase(props.getProperty("CoverType"))) {
      iCopy100 += toHundredths(cPartner.getProperty(strCat + "LeatherPrice"));
    }
    else if("SoftBound".equalsIgnoreCase(props.getProperty("CoverType"))) {
      iCopy100 += toHundredths(cPartner.getProperty(strCat + "SoftBoundPrice"));
    }
    // Integer division truncates. For example, 2599 with ExtraBookDiscount 10 gives 2599 * 90 /
    // 100 = 2339. A missing discount leaves extra copies at full price.
    int iExtraCopy100 = iCopy100
        * (100 - Integer.parseInt(cPartner.getProperty(strCat + "ExtraBookDiscount","0"))) / 100;

    // Only the exact text YES turns on shipping, and all props writes below happen only then.
    if("YES".equals(props.getProperty("CalculateShipping"))) {
      // The country's list is used first, then ShipMethods, then none. A missing ShipCountry looks
      // up the key "ShipMethods.null".
      String strMethods = cPartner.getProperty("ShipMethods." + props.getProperty("ShipCountry"),
                                               cPartner.getProperty("ShipMethods",""));
      // StringTokenizer skips empty tokens, so "STD,,EXP" gives two methods. Spaces are kept as
      // part of the name.
      StringTokenizer cMethods = new StringTokenizer(strMethods,",");
      for(int i = 0; cMethods.hasMoreTokens(); i++) {
        String strMethod = cMethods.nextToken();
        // Every listed method needs a ShippingCost.<method> property with two comma-separated
        // amounts. Without it this line throws.
        String astrCost[] = cPartner.getProperty("ShippingCost." + strMethod).split(",");
        props.setProperty("ShipMethod" + i,strMethod);
        // For example, "5.00,1.50" with Quantity 3 gives 500 + 2 * 150 = 800.
        props.setProperty("ShippingCost." + strMethod,Integer.toString(
            toHundredths(astrCost[0]) + (iQuantity - 1) * toHundredths(astrCost[1])));
      }
      // The weight is in ounces: the per-copy weight times Quantity, and 0 when unset.
      props.setProperty("ShippingWeight",Integer.toString(
          iQuantity * Integer.parseInt(cPartner.getProperty(strCat + "ShippingWeight","0"))));
    }
    // The first copy is at full price and the rest are discounted. For example, 2599 + 2 * 2339 =
    // 7277.
    return iCopy100 + (iQuantity - 1) * iExtraCopy100;
  }

  // the subtotal of the items' prices (an item without a price gets the one calculated here),
  // the shipping of the order's method (else the first method) and the sales tax of its state
  public void calculateOrderPrices(Connection db, JPxOrder anOrder, String strUserId,
                                   String strCurrencyCode)
      throws Exception
  {
    // A fresh info object, so every total starts at 0 on each call.
    JPxOrder.OrderPriceInfo cInfo = new JPxOrder.OrderPriceInfo();
    Vector vItems = anOrder.getItems();
    for(int i = 0; i < vItems.size(); i++) {
      JPxOrderItem cItem = (JPxOrderItem)vItems.elementAt(i);
      Properties props = cItem.getOptions();
      // This must be set, because the ShippingWeight read below only exists when shipping is
      // calculated; without it parseInt gets null.
      props.setProperty("CalculateShipping","YES");
      // The price is calculated even for an already priced item, since its shipping cost and
      // weight come from this same call.
      int iPrice100 = calculateItemPrice(db,props,strUserId,strCurrencyCode);
      // 0 means unpriced. A stored price is kept over the calculated one.
      if(0 == cItem.getPrice()) {
        cItem.setPrice(iPrice100);
      }
      cInfo.iSubTotal += cItem.getPrice();
      // The order's method is used if this item offers it, else the item's first method, else 0.
      // Each item is charged its own first-copy cost.
      cInfo.iShippingCost += Integer.parseInt(props.getProperty(
          "ShippingCost." + anOrder.getShippingMethod(),
          props.getProperty("ShippingCost." + props.getProperty("ShipMethod0"),"0")));
      cInfo.iShippingWeight += Integer.parseInt(props.getProperty("ShippingWeight"));
    }
    // SalesTax is a percent. For example, "8.25" on 7277 gives 600.3525, which rounds half-up to
    // 600. An unknown state is taxed at 0.
    cInfo.iSalesTax = new BigDecimal(getPartnerProperties().getProperty(
        "SalesTax." + anOrder.getShippingState(),"0")).multiply(new BigDecimal(cInfo.iSubTotal))
        .movePointLeft(2).setScale(0,RoundingMode.HALF_UP).intValue();
    cInfo.iGrandTotal = cInfo.iSubTotal + cInfo.iSalesTax + cInfo.iShippingCost;
    anOrder.setPriceInfo(cInfo);
  }

  /*
   * Protected methods
   */
  // the properties of the calculator's partner (none when it has no rows), read once
  protected Properties getPartnerProperties()
      throws Exception
  {
    // The rows are read only once per calculator, so later changes to the partner's rows are not
    // seen by this object.
    if(null == m_cPartnerProps) {
      m_cPartnerProps = new Properties();
      // This reads through the calculator's own connection, not the db passed to
      // calculateItemPrice. An unknown partner code leaves the properties empty.
      PxPartner cPartner = PxPartner.getPartnerByPartnerCode(m_con,m_strPartnerCode);
      for(Enumeration e = (null == cPartner) ? null : cPartner.enumProperties();
          null != e && e.hasMoreElements(); ) {
        String strName = (String)e.nextElement();
        m_cPartnerProps.setProperty(strName,cPartner.getProperty(strName));
      }
    }
    return m_cPartnerProps;
  }

  // dollars as text, e.g. "12.50", in hundredths; none is 0
  protected static int toHundredths(String strPrice)
  {
    // Digits past the hundredths are dropped, e.g. "1.239" gives 123. Text that is not a number
    // throws NumberFormatException.
    return (null == strPrice) ? 0 : new BigDecimal(strPrice).movePointRight(2).intValue();
  }

  // the options come as Yes/No or 1/0
  protected static boolean isYes(String strValue)
  {
    // null is false. "Yes" is matched in any case, but "1" must match exactly.
    return "Yes".equalsIgnoreCase(strValue) || "1".equals(strValue);
  }

  protected Properties m_cPartnerProps;
}
