/*
 * Converts between a camel-case name and a dotted ops form. toOpsName turns myTest into myops.Test
 * by splitting before the first capital, and gives null for empty or dotted names, names starting
 * with a capital and names with no capital. toShortName reverses this on the last two segments, so
 * x.myops.Test becomes myTest, but only when the part before ops has two or more characters and
 * starts lower-case. For types 2 to 4 it then cuts up to the matching belvomex package and
 * lower-cases: belvomex.formatters.Csv with type 2 gives csv.
 */
package belvomex.rsbops;

import rsbserver.NamedEntity;

public class NameMapper {
  public static String toOpsName(String name) {
    int lastPeriod = -1;
    if (name == null || name.length() == 0) {
       return null;
    }
    lastPeriod = name.lastIndexOf('.');
    char[] nc = name.toCharArray();
    if (lastPeriod == -1&&(nc[0] < 'A' || nc[0] > 'Z')) {
       int firstUpperCase = -1;
       for(int i=0;i<nc.length;i++) {
         if (nc[i] >= 'A' && nc[i] <= 'Z') {
           firstUpperCase = i;
           break;
         }
       }
       return ((firstUpperCase != -1 && firstUpperCase != 0) ? (new String(nc,0,firstUpperCase))+ "ops." + name.substring(firstUpperCase): null);
    } else {
       return null;
    }
  }
  static String toShortName(String instanceName,int opType) {
    String iName = instanceName;
    String namePrefix = null;
    char[] nc;
    nc = new char[] {'.'};
    String[] segments = iName.split("\\.");
    if(segments.length > 1) {
       int opsIndex = segments[segments.length-2].indexOf("ops");
       if(opsIndex!=-1) {
         nc = segments[segments.length-2].substring(0,opsIndex).toCharArray();
         if(nc.length>1&&nc[0]>='a'&&nc[0]<='z') {
            iName = new String(nc) + segments[segments.length-1];
         }          
       }
    }
    switch(opType) {
      case 2:
        namePrefix = "belvomex.formatters.";
      break;
      case 3:
        namePrefix = "belvomex.itemformatters.";
      break;
      case 4:
        namePrefix = "belvomex.feedformatters.";
      break;
    }
    if (namePrefix != null) {
       int ind = iName.indexOf(namePrefix);
       iName = ind != -1 ? iName.substring(ind + namePrefix.length()).toLowerCase() : iName;
    }
    return iName;
  }
  static String nameOf(NamedEntity entity) {
    return entity.getName();
  }
}
