package GalteDex;

/**
 * The proxy a ProxySocket goes through: type (0 none, 1 HTTP CONNECT, 2 SOCKS4, 3 SOCKS5,
 * 4 NTLM CONNECT, 5 Negotiate CONNECT, 6 SOCKS4a), host, port and credentials.
 */
public class FirewallSettings implements Cloneable {
  private boolean autoDetect = false;
  private int type = 0;
  private String host = "";
  private int port = 0;
  private String user = "";
  private String password = "";
  private String authorization = "";
  private boolean connected = false;

  public boolean isAutoDetect() { return autoDetect; }
  public void setAutoDetect(boolean value) { autoDetect = value; }
  public int getType() { return type; }
  public void setType(int value) { type = value; }
  public String getHost() { return host; }
  public void setHost(String value) { host = value == null ? "" : value; }
  public int getPort() { return port; }
  public void setPort(int value) { port = value; }
  public String getUser() { return user; }
  public void setUser(String value) { user = value == null ? "" : value; }
  public String getPassword() { return password; }
  public void setPassword(String value) { password = value == null ? "" : value; }
  void setConnected(boolean value) { connected = value; }

  /**
   * The Basic credentials sent to an HTTP proxy: the value set, else base64 of user:password.
   */
  public String getAuthorization() {
    if (authorization.length() > 0 || user.length() == 0) return authorization;
    return ByteStrings.toText(ByteStrings.encodeBase64(ByteStrings.toBytes(user + ":" + password)));
  }

  public void setAuthorization(String value) { authorization = value == null ? "" : value; }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
