/*
 * Callback that gathers .rsd file names from fired items into filesByName, keyed by PathUtil.toKey
 * of the name without its extension.
 */
package belvomex.rsbops;

import GalteDex.AttributeBag;
import GalteDex.ItemWrapper;
import GalteDex.PathUtil;

import java.util.Hashtable;

import belvomex.RSBCallback;
import belvomex.RSBItem;

class RsdFileCollector implements RSBCallback {
  public Hashtable filesByName = new Hashtable();
  public String lastName = "";

  public void fireItem(RSBItem item) {
    AttributeBag bag = ((ItemWrapper)item).getBag();
    String filename = bag.getValue("name");
    
    // An item whose name equals lastName is skipped.
    if (filename.equals(lastName)) {
      return;
    }

    int index = filename.lastIndexOf('.');
    
    if (index != -1) {
      // The extension check ignores case, so "Orders.RSD" counts; the first file for a key is kept
      // and later ones are ignored.
      if (filename.substring(index).toLowerCase().equals(".rsd")) {
        String key = PathUtil.toKey(filename.substring(0, index));

        if (!filesByName.containsKey(key)) {
          filesByName.put(key, filename);
        }
      }
    }
  }
}
