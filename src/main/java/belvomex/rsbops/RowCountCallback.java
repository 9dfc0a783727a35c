package belvomex.rsbops;

import belvomex.RSBCallback;
import belvomex.RSBItem;

/** Captures the row count reported by the last fired item
 */
class RowCountCallback implements RSBCallback {

  public String rowCount = "";

  public void fireItem (RSBItem item) {
    rowCount = item.getAttr("rowcount");
  }
}
