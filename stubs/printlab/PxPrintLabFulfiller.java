// Stand-in for the print lab, the outside fulfiller that prints and ships the products whose
// PrintFulfillerID is printlab (site property telvefen.site.fulfiller.printlab). It adds no pages
// and has no news of any order.
package printlab;

import com.telvefen.core.PxPrintProduct;
import com.telvefen.core.PxUtility;
import com.telvefen.fulfiller.JPxFulfiller2;
import java.sql.Connection;
import java.util.Properties;

public class PxPrintLabFulfiller implements JPxFulfiller2
{
  public void init(Connection dbConn, PxUtility.FilenameMapper cMapper, PxUtility.Logger cLogger,
                   String strPropName, Properties cSiteProps)
  {
  }

  public int getExtraProductPageCount(PxPrintProduct cProduct, String strPartner)
  {
    return 0;
  }

  // the items of the order keep the status they have
  public void updateOrderStatus(String strOrderId)
  {
  }
}
