package core;

/**
 * Receives the events of a ContentParser: a member starts, its raw token, the member ends, errors.
 */
public interface ParserHandler {
  public void startTag(String name);
  public void appendBytes(byte[] data);
  public void setOutput(String name);
  public void endTag(String name);
  public void setError(int code, String message);
}
