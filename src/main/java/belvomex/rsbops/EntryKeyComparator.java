/*
 * Orders Map.Entry objects by key: the first key is cast to Comparable and compared with the
 * second key.
 */
package belvomex.rsbops;

import java.util.Comparator;
import java.util.Map;

class EntryKeyComparator implements Comparator {
    public int compare(java.lang.Object o1, java.lang.Object o2) {
    	Comparable k1 = (Comparable)((Map.Entry)o1).getKey();
    	Object k2 = ((Map.Entry)o2).getKey();    	
      return k1.compareTo(k2);
    }
}
