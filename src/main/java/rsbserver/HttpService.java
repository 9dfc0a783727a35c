package rsbserver;

/**
 * The HTTP request and response of the current call (javax.servlet objects, null outside a request).
 */
public abstract class HttpService {
  public abstract Object getRequest();
  public abstract Object getResponse();
}
