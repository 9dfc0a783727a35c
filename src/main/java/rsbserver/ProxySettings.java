package rsbserver;

/**
 * The proxy a feed request goes through: server, port, credentials, type, auto-detect, auth scheme, ssl.
 */
public class ProxySettings {
  public String server = null;
  public String port = null;
  public String user = null;
  public String password = null;
  public String type = null;
  public String auto = null;
  public String authScheme = null;
  public String ssl = null;
}
