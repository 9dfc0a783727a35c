package belvomex.rsbops;

/**
 * A column of an entity's schema, as rsbGetInfo describes it.
 */
class ColumnInfo {
  public String name = "";
  public String alias = "";
  public String dataType = "";
  public String description = "";
  public String isKey = "";
  public String value = "";
}
