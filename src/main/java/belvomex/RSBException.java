package belvomex;

/**
 * The error an operation, script or the engine raises: a code, a message and details.
 */
public class RSBException extends RuntimeException {
  private final String code;
  protected String details;

  public RSBException(String code, String message) {
    this(code, message, null);
  }

  public RSBException(String code, String message, String details) {
    super(message);
    this.code = code;
    this.details = details;
  }

  public String getCode() {
    return code;
  }

  public String getDetails() {
    return details;
  }
}
