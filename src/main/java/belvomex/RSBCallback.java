package belvomex;

/**
 * Receives the items of a call.
 */
public interface RSBCallback {
  public void fireItem(RSBItem item);
}
