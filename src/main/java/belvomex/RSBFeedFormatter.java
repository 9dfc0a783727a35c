package belvomex;

/**
 * Writes a feed in a format of its own: a start from the meta item, each item, an end.
 */
public interface RSBFeedFormatter {
  public String info();
  public String feedStart(RSBItem meta, String[] args);
  public String formatItem(RSBItem item);
  public String feedEnd();
}
