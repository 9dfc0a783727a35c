package rsbserver;

/**
 * The credentials for one feed URL: user, password, token, more headers (CRLF-separated), and the
 * scheme: 0 basic, 1 digest, 4 ntlm, -1 whatever the server asks.
 */
public class AuthInfo {
  public String user = null;
  public String password = null;
  public String feedUrl = null;
  public String authToken = null;
  public String httpHeaders = null;
  public int authType = -1;
}
