/*
 * Callback that turns fired items into column descriptions plus a title and label. Items are told
 * apart by their info:type attribute: none means a column given by unprefixed attributes,
 * "summary" sets title and label, and "data" adds a column from info: attributes that also carries
 * alias and value. Items with any other type are ignored, and columns are added to items in the
 * order they are fired.
 */
package belvomex.rsbops;

import GalteDex.AttributeBag;
import GalteDex.ItemWrapper;
import GalteDex.PathUtil;

import java.util.Vector;

import belvomex.RSBCallback;
import belvomex.RSBItem;

class SchemaCollector implements RSBCallback {
  public Vector items = new Vector();
  public String title = "";
  public String label = "";

  public void fireItem(RSBItem item) {
    AttributeBag bag = ((ItemWrapper)item).getBag();

    if (bag.getValue("info:type") == null) {
      //Structure details are stored without prefix.
      ColumnInfo col = new ColumnInfo();
      // Column names pass through PathUtil.toSafeName; the other fields keep the first value as
      // the bag returns it.
      col.name = PathUtil.toSafeName(bag.firstValue("columnname", false));
      col.dataType = bag.firstValue("datatype", false);
      col.description = bag.firstValue("description", false);
      col.isKey = bag.firstValue("iskey", false);

      items.add(col);
    }
    else if (bag.getValue("info:type").equals("summary")) {
      //Structure details are stored with "info:" prefix.
      title = bag.getValue("info:title");
      label = bag.getValue("info:label");
    }
    else if (bag.getValue("info:type").equals("data")) {
      ColumnInfo col = new ColumnInfo();

      col.name = PathUtil.toSafeName(bag.firstValue("info:name", false));
      col.alias = bag.firstValue("info:alias", false);
      col.dataType = bag.firstValue("info:datatype", false);
      col.description = bag.firstValue("info:description", false);
      col.isKey = bag.firstValue("info:iskey", false);
      col.value = bag.firstValue("info:value", false);

      items.add(col);
    }
  }
}
