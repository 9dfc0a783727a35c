/*
 * Pairs a class name with the absolute path of the file it came from.
 */
package belvomex.rsbops;

import java.io.File;

class TypeEntry {
  private String name;
  private String path;

  public TypeEntry(String className, File file) {
    this.name = className;
    this.path = file.getAbsolutePath();
  }

  public String getName() {return name;}

  public String getPath() {return path;}

  /**
   * Returns the text before the last dot, e.g. "a.b.C" gives "a.b"; a name with no dot gives
   * "anonymous".
   */
  public static String packageOf(String name) {
    String pkgName = "";
    int pos = name.lastIndexOf(".");

    if (pos != -1) {
      pkgName = name.substring(0, pos);
    }
    else {
      pkgName = "anonymous";
    }

    return pkgName;
  }
}
