/*
 * Describes one operation class found by the registry: its name, package, short id, library, kind
 * and the loaded Class.
 */
package belvomex.rsbops;

class OperationInfo {
  private String className;
  private String id;
  private String packageName;
  private String library;
  private int kind;
  private Class type;

  public OperationInfo(Class type, String library, int opKind) {
    this.className = type.getName();
    this.packageName = TypeEntry.packageOf(className);
    // The short id comes from NameMapper using the class name and kind; toString returns it.
    this.id = NameMapper.toShortName(className, opKind);
    this.kind = opKind;
    this.type = type;
    this.library = library;
  }

  public String getClassName() {
    return className;
  }

  public String getId() {
    return id;
  }

  public String getLibrary() {
    return library;
  }

  /** The class as the registry loaded it, so lib dir classes need no second lookup. */
  public Class getType() {
    return type;
  }

  public int getKind() {
    return kind;
  }

  public String getKindName() {
    // Kinds 2, 3 and 4 name attribute, item and feed operations; any other kind, including 0 and
    // 1, reads as "Operation".
    switch (kind) {
      case 2 : return "Attribute";
      case 3 : return "Item";
      case 4 : return "Feed";
      default : return "Operation";
    }
  }

  public String getPackageName() {
    return packageName;
  }

  @Override
  public String toString() {
    return getId();
  }
}
