package belvomex;

/**
 * An item: named attributes, each with one or more values (indexes are 0-based).
 */
public interface RSBItem extends RSBBasicItem {
  public String getAttr(String key, int index);
  public int getAttrCount(String key);
  public String setAttr(String key, String value, int index);
  public String[] listAttrs(String pattern);
  public void copyFrom(RSBItem item);
  public void clearAttrs(String pattern);
}
