/*
 * Contract for a named item holding string attributes by key.
 */
package belvomex;

public interface RSBBasicItem {
  public String getAttr(String key);
  public String setAttr(String key, String value);
  public String[] listAttrs();
  public String getName();
}
