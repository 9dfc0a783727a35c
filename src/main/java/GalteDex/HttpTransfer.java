package GalteDex;

/**
 * HttpConnection under the name its callers create.
 */
public class HttpTransfer extends HttpConnection {
  public HttpTransfer(Object target, Object owner) {
    super(target, owner);
  }
}
