package GalteDex;

/**
 * Events of a ProxySocket for a library user: connected, status, data, errors, ready, disconnected.
 */
public interface ConnectionListener {
  void connected(int code, String message);
  void connectionStatus(String event, int code, String message);
  void dataIn(byte[] data, boolean eol);
  void error(int code, String message);
  void readyToSend();
  void disconnected(int code, String message);
}
