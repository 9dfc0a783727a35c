package belvomex;

/**
 * A compiled operation.
 */
public interface RSBOperation {
  public void exec(RSBContext ctx);
  public String info();
}
