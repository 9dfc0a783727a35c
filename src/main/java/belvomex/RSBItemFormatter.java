package belvomex;

/**
 * Formats a whole item.
 */
public interface RSBItemFormatter {
  public String info();
  public String format(RSBItem item, String[] args);
}
