package GalteDex;

import java.net.Socket;
import java.net.SocketException;

/**
 * Base of the connection classes: the lock, the pending error and the name=value configuration.
 */
public class ConnectionBase {
  static final byte[] EMPTY_BYTES = new byte[0];
  static final byte[] CRLF = { 13, 10 };
  static final byte[] LF = { 10 };
  static final SocketOptions socketOptions = new SocketOptions();
  // KeyStoreEntry opens every store type as the default store when set
  static boolean forceDefaultStore = false;

  /** Limits of a connection; a response line may not pass getMaxResponseSize bytes. */
  static class Options {
    int getMaxResponseSize() { return 65536; }
  }

  /** The buffer sizes of a socket. */
  static class SocketOptions {
    void setReceiveBufferSize(Socket s, int size) throws SocketException { s.setReceiveBufferSize(size); }
    void setSendBufferSize(Socket s, int size) throws SocketException { s.setSendBufferSize(size); }
  }

  final Options options = new Options();
  // the owner given at construction, or this; a TcpConnection takes its parent's
  Object lock;
  ConnectionException lastError = null;
  Object waitingCall = null;
  boolean finished = true;
  boolean sslDisabled = false;
  boolean threadPushed = false;
  int bytesSent = 0;

  ConnectionBase(Object owner) {
    lock = owner != null ? owner : this;
  }

  /**
   * Applies "name=value", or returns the value of "name". Names are matched without case.
   */
  public String setConfig(String config) {
    int eq = config.indexOf('=');
    if (eq < 0) return accessAttribute(new AttributeRequest(config.trim(), null));
    return accessAttribute(new AttributeRequest(config.substring(0, eq).trim(), config.substring(eq + 1)));
  }

  protected String accessAttribute(AttributeRequest attr) {
    return accessAttribute((AttributeAccess) attr);
  }

  protected String accessAttribute(AttributeAccess attr) {
    throw new ConnectionException(0, "Unknown configuration setting: " + attr.name + ".");
  }

  public void interruptIfNeeded(boolean getting) {
  }

  public void setGuiAvailable(boolean value) {
  }

  public void onStatus(int code, String message) {
  }

  void setException(Exception e) {
    lastError = e == null || e instanceof ConnectionException ? (ConnectionException) e : new ConnectionException(e);
  }

  void throwPendingError() {
    if (lastError != null) throw lastError;
  }

  void setBytesSent(int count) {
    bytesSent = count;
  }
}
