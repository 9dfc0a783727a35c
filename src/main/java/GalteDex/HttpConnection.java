/*
 * Runs HTTP GET over the ProxySocket base, looping on one URL until it gets a final answer. Each
 * pass connects if needed, writes the request, and reads the status line and headers. It then
 * answers an auth challenge, follows a redirect, throws on an error status, or reads the body.
 * Body bytes arrive through fireData, which readBytes waits on through bodyMode and the lock. auth
 * and proxyAuth carry over between passes, so an NTLM handshake can finish on a kept-alive
 * connection.
 */
package GalteDex;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP/1.1 GET on ProxySocket: redirects (mode 1 follows them), Basic, Digest and NTLM
 * credentials (authType 0, 1, 4; -1 answers what the server asks), HTTP, tunnel and SOCKS proxies,
 * https through the socket's TLS. The body goes to the TransferListener; a status of 400 or more
 * throws.
 */
public class HttpConnection extends ProxySocket {
  // set by configureListeners, which the ProxySocket constructor calls: no initializer here
  private TransferListener transfer;
  private String userAgent = "FeedHub";
  /**
   * Only 1 makes get follow 3xx redirects; with any other value the redirect response's body is
   * delivered as the result.
   */
  private int mode = 0;
  public String user = "";
  public String password = "";
  /**
   * -1 chooses from the server's challenge; 0 sends Basic and 4 an NTLM negotiation on the first
   * request; 1 (Digest) is sent only after a 401.
   */
  public int authType = -1;
  public String authToken = "";
  // more request headers, separated by CRLF
  public String otherHeaders = "";
  // HTTP (the default), TUNNEL, SOCKS4 or SOCKS5
  public String proxyType = "HTTP";
  public String proxyHost = "";
  public int proxyPort = 0;
  public String proxyUser = "";
  public String proxyPassword = "";
  public String proxyAuthScheme = "";
  int statusCode = 0;
  String statusText = "";
  private Hashtable headers = new Hashtable();
  /**
   * Challenges from WWW-Authenticate and Proxy-Authenticate, kept in order, because the headers
   * table holds only the last value per name.
   */
  private Vector challenges = new Vector();
  /**
   * Body state shared between readBytes on the calling side and fireData on the receiving side.
   */
  private boolean bodyMode = false;
  private boolean bodyDeliver = false;
  private long bodyLeft = 0;
  private long bodyCount = 0;
  /**
   * -1 when the response has no Content-Length; fireData then reports the percentage as -1.
   */
  private long bodyTotal = -1;

  public HttpConnection(Object target, Object owner) {
    super(target, owner);
    setTimeoutCount(60);
  }

  @Override
  public void configureListeners(Object target) {
    // The base class handles its own listeners first.
    super.configureListeners(target);
    if (target instanceof TransferListener) {
      transfer = (TransferListener) target;
    }
  }

  @Override
  protected String accessAttribute(AttributeRequest attr) {
    if (attr.named("UserAgent")) {
      if (attr.isQuery()) {
        return userAgent;
      }
      userAgent = attr.rawValue();
      return "";
    }
    return super.accessAttribute(attr);
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  void confirmServerCertificate(byte[] cert, String algorithm, String subject, String issuer, boolean[] accept) {
    dispatchData(cert, subject, issuer, algorithm, accept);
  }

  /**
   * Fetches url; the body arrives through TransferListener.onData.
   */
  public void get(String url) {
    // The answered flags allow one reply per challenge, so a rejected credential ends in the 400+
    // error instead of an endless loop.
    String auth = null, proxyAuth = null;
    boolean answered = false, proxyAnswered = false;
    boolean keepAlive = false;
    // hops counts only redirects; auth retries go round without counting.
    for (int hops = 0;;) {
      URI u = URI.create(url.trim());
      boolean https = "https".equalsIgnoreCase(u.getScheme());
      if (!https && !"http".equalsIgnoreCase(u.getScheme())) {
        throw new ConnectionException(32007, "Unsupported URL: " + url);
      }
      String host = u.getHost();
      int port = u.getPort() < 0 ? (https ? 443 : 80) : u.getPort();
      String path = u.getRawPath() == null || u.getRawPath().length() == 0 ? "/" : u.getRawPath();
      if (u.getRawQuery() != null) path += "?" + u.getRawQuery();
      String type = proxyType == null ? "HTTP" : proxyType.toUpperCase();
      // A plain-http request through an HTTP proxy goes directly to the proxy with an absolute
      // URL; https or a SOCKS or TUNNEL proxy goes through FirewallSettings instead.
      boolean viaProxy = proxyHost.length() > 0 && !https && type.equals("HTTP");
      // A connection kept alive for an NTLM round is reused rather than reopened.
      if (!isConnected()) {
        FirewallSettings fw = new FirewallSettings();
        if (proxyHost.length() > 0 && !viaProxy) {
          // SOCKS4 gives 2 and SOCKS5 3; any other type becomes a CONNECT tunnel, 4 when the proxy
          // scheme is NTLM, else 1. For example, "TUNNEL" with scheme "Basic" gives 1.
          fw.setType(type.equals("SOCKS4") ? 2 : type.equals("SOCKS5") ? 3
              : "NTLM".equalsIgnoreCase(proxyAuthScheme) ? 4 : 1);
          fw.setHost(proxyHost);
          // With no port set, SOCKS proxies default to 1080 and others to 80.
          fw.setPort(proxyPort > 0 ? proxyPort : type.startsWith("SOCKS") ? 1080 : 80);
          fw.setUser(proxyUser);
          fw.setPassword(proxyPassword);
        }
        setFirewall(fw);
        setConnectionMode(https ? 1 : 3);
        setRemoteHost(viaProxy ? proxyHost : host);
        setRemotePort(viaProxy ? (proxyPort > 0 ? proxyPort : 80) : port);
        setReadEnabled(false);
        connect(true);
        if (!isConnected()) {
          // The base class's recorded error is thrown when there is one, else a generic 32000.
          throw lastError != null ? lastError : new ConnectionException(32000, "Could not establish connection.");
        }
      }
      markTimeStart();
      // The null test keeps a value computed by answer on an earlier pass.
      if (auth == null && user.length() > 0 && authType == 0) auth = basic(user, password);
      if (auth == null && user.length() > 0 && authType == 4) {
        // An empty challenge starts the NTLM handshake; it needs the same connection for the
        // server's reply, hence keep-alive.
        auth = "NTLM " + ntlmAuthenticate("NTLM", user, password, "", "");
        keepAlive = true;
      }
      // Basic or an NTLM negotiation goes at once; Digest waits for the proxy's 407
      if (proxyAuth == null && viaProxy && proxyUser.length() > 0 && schemeOf(proxyAuthScheme) != 1) {
        keepAlive |= schemeOf(proxyAuthScheme) == 4;
        proxyAuth = schemeOf(proxyAuthScheme) == 4 ? "NTLM " + ntlmAuthenticate("NTLM", proxyUser, proxyPassword, "", "")
            : basic(proxyUser, proxyPassword);
      }
      // Through an HTTP proxy the request-target is the full URL, otherwise the path with its
      // query.
      StringBuffer req = new StringBuffer("GET " + (viaProxy ? u.toString() : path) + " HTTP/1.1\r\n");
      req.append("Host: " + host + (u.getPort() < 0 ? "" : ":" + port) + "\r\n");
      req.append("User-Agent: " + userAgent + "\r\n");
      // Connections stay open only while an NTLM round needs them.
      req.append("Connection: " + (keepAlive ? "Keep-Alive" : "close") + "\r\n");
      if (auth != null) {
        req.append("Authorization: " + auth + "\r\n");
      } else if (authToken.length() > 0) {
        req.append("Authorization: " + authToken + "\r\n");
      }
      if (proxyAuth != null) {
        req.append("Proxy-Authorization: " + proxyAuth + "\r\n");
      }
      // Splitting on LF or CRLF and dropping blank lines keeps a trailing newline from ending the
      // header block early.
      String[] more = otherHeaders.split("\r?\n");
      for (int i = 0; i < more.length; i++) {
        if (more[i].trim().length() > 0) req.append(more[i].trim() + "\r\n");
      }
      req.append("\r\n");
      sendBytes(ByteStrings.toBytes(req.toString()), 1);
      String version = readHead();
      if (transfer != null) transfer.onReplyReceived(version, statusCode, statusText);

      // a 407 from an HTTP proxy is answered as a 401, with the proxy's credentials and scheme
      boolean toProxy = statusCode == 407 && viaProxy && proxyUser.length() > 0 && !proxyAnswered;
      if (toProxy || (statusCode == 401 && user.length() > 0 && !answered)) {
        String sent = toProxy ? proxyAuth : auth;
        // The Digest uri is what the request line carried: the full URL for the proxy, the path
        // for the server.
        String next = toProxy ? answer(u.toString(), sent, schemeOf(proxyAuthScheme), proxyUser, proxyPassword)
            : answer(path, sent, authType, user, password);
        // The challenge response's body is read and discarded so the connection is positioned at
        // the next response.
        readBody(false);
        // A reply is final unless it opens NTLM. With authType -1, the first 401 offers NTLM and
        // sent is null, so done is false and the negotiation goes next. The second 401 carries the
        // server's challenge, and the answer to it is final.
        boolean done = !next.startsWith("NTLM ") || (sent != null && sent.startsWith("NTLM "));
        if (!done) keepAlive = true;
        if (toProxy) {
          proxyAuth = next;
          proxyAnswered = done;
        } else {
          auth = next;
          answered = done;
        }
        // Otherwise the next pass reconnects at the isConnected test.
        if (!keepAlive || "close".equalsIgnoreCase(header("connection"))) close();
        continue;
      }
      String location = header("location");
      // The listener may refuse the redirect by setting accept[0] to false; the 3xx is then read
      // as the final response.
      if (statusCode >= 300 && statusCode < 400 && location != null && mode == 1) {
        boolean[] accept = { true };
        if (transfer != null) transfer.onCompletion(location, accept);
        if (accept[0]) {
          close();
          // The count rises before the test, so the 21st redirect throws.
          if (++hops > 20) throw new ConnectionException(32008, "Too many redirects.");
          url = u.resolve(location.trim()).toString();
          // Server credentials start over for the new URL; proxyAuth is kept because the proxy is
          // the same.
          auth = null;
          answered = false;
          continue;
        }
      }
      // On an error status the body is not read.
      if (statusCode >= 400) {
        close();
        throw new ConnectionException(statusCode, "HTTP protocol error. " + statusCode + " " + statusText);
      }
      readBody(true);
      close();
      return;
    }
  }

  String header(String name) {
    // readHead stores names in lower case, so lookups ignore case; a repeated header yields its
    // last value.
    return (String) headers.get(name.toLowerCase());
  }

  private static String basic(String user, String password) {
    return "Basic " + ByteStrings.toText(ByteStrings.encodeBase64(ByteStrings.toBytes(user + ":" + password)));
  }

  // An auth scheme name as an authType: BASIC 0, DIGEST 1, NTLM 4, else (or none) -1
  static int schemeOf(String scheme) {
    String s = scheme == null ? "" : scheme.toUpperCase();
    return s.equals("BASIC") ? 0 : s.equals("DIGEST") ? 1 : s.equals("NTLM") ? 4 : -1;
  }

  // The Authorization value that answers the server's (or proxy's) challenges.
  private String answer(String uri, String sent, int authType, String user, String password) {
    // For each scheme the last challenge offered wins.
    String digest = null, basic = null, ntlm = null;
    for (int i = 0; i < challenges.size(); i++) {
      String c = ((String) challenges.elementAt(i)).trim();
      String scheme = c.split("\\s+")[0];
      if (scheme.equalsIgnoreCase("Digest")) digest = c;
      else if (scheme.equalsIgnoreCase("Basic")) basic = c;
      else if (scheme.equalsIgnoreCase("NTLM")) ntlm = c;
    }
    // NTLM is used when forced, or in auto mode when neither Digest nor Basic is offered.
    if (ntlm != null && (authType == 4 || (authType == -1 && digest == null && basic == null))) {
      // The server's NTLM message is passed on only after we have sent one; otherwise the reply is
      // an opening message.
      String challenge = ntlm.length() > 5 && sent != null && sent.startsWith("NTLM ") ? ntlm.substring(5).trim() : "";
      return "NTLM " + ntlmAuthenticate("NTLM", user, password, "", challenge);
    }
    // Digest, when offered, is used for any authType but 0; everything else falls back to Basic.
    if (digest != null && authType != 0) return digest(digest, uri, user, password);
    return basic(user, password);
  }

  private String digest(String challenge, String uri, String user, String password) {
    Hashtable p = new Hashtable();
    // substring(6) skips "Digest". Group 3 is a quoted value without its quotes, group 2 a bare
    // token, so 'realm="a b", qop=auth' gives realm "a b" and qop "auth".
    Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)").matcher(challenge.substring(6));
    while (m.find()) p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
    String realm = (String) p.get("realm"), nonce = (String) p.get("nonce");
    String qop = (String) p.get("qop"), opaque = (String) p.get("opaque");
    String cnonce = ByteStrings.describe(RandomBytes.next(8)).toLowerCase();
    String ha1 = md5(user + ":" + realm + ":" + password);
    String ha2 = md5("GET:" + uri);
    // A substring test, so "auth,auth-int" also selects qop=auth; the nonce count is always
    // 00000001 because each challenge is answered once.
    boolean withQop = qop != null && qop.indexOf("auth") >= 0;
    String response = withQop ? md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) : md5(ha1 + ":" + nonce + ":" + ha2);
    String h = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
        + "\", response=\"" + response + "\"";
    if (opaque != null) h += ", opaque=\"" + opaque + "\"";
    if (withQop) h += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"";
    return h;
  }

  private static String md5(String s) {
    return CryptoUtil.fingerprint("MD5", s.getBytes(StandardCharsets.UTF_8)).toLowerCase();
  }

  private String readLine() {
    // Lines end at LF and a trailing CR is removed below, so both CRLF and bare LF work.
    channel.setEol(LF);
    channel.setMaxPacketSize(getMaxLineLength());
    String line = awaitResponseLine();
    return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
  }

  // Reads the status line and the headers; returns the HTTP version.
  private String readHead() {
    String line = readLine();
    // A limit of 3 keeps spaces in the reason: "HTTP/1.1 404 Not Found" gives "HTTP/1.1", "404",
    // "Not Found".
    String[] parts = line.split(" ", 3);
    try {
      // A missing or non-numeric code becomes error 32009.
      statusCode = Integer.parseInt(parts[1]);
    } catch (Exception e) {
      throw new ConnectionException(32009, "Invalid HTTP response: " + line);
    }
    statusText = parts.length > 2 ? parts[2] : "";
    // Reset for each response, so a 401's headers and challenges don't carry into the next.
    headers.clear();
    challenges.clear();
    while ((line = readLine()).length() > 0) {
      String name = HttpHeaders.nameOf(line).toLowerCase();
      String value = HttpHeaders.valueOf(line);
      if (name.equals("www-authenticate") || name.equals("proxy-authenticate")) challenges.addElement(value);
      headers.put(name, value);
    }
    return parts[0];
  }

  private void readBody(boolean deliver) {
    // 1xx, 204 and 304 responses carry no body.
    if (statusCode == 204 || statusCode == 304 || statusCode < 200) return;
    String te = header("transfer-encoding");
    String cl = header("content-length");
    bodyCount = 0;
    bodyTotal = cl == null ? -1 : Long.parseLong(cl.trim());
    // Chunked encoding takes precedence over Content-Length.
    if (te != null && te.toLowerCase().indexOf("chunked") >= 0) {
      while (true) {
        String line = readLine();
        // A blank line is the CRLF that ends the previous chunk's data.
        if (line.trim().length() == 0) line = readLine();
        int semi = line.indexOf(';');
        // The size is hex, with any extension after ';' ignored: "1a;x=y" gives 26.
        long n = Long.parseLong((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
        if (n == 0) {
          // Trailer lines are read and dropped up to the empty line.
          while (readLine().length() > 0) {
          }
          return;
        }
        readBytes(n, deliver);
      }
    }
    readBytes(bodyTotal, deliver);
  }

  // Reads n bytes of body, or to the end of the connection for n < 0.
  private void readBytes(long n, boolean deliver) {
    if (n == 0) return;
    // Set under the lock because fireData reads this state as data arrives.
    synchronized (lock) {
      bodyLeft = n;
      bodyDeliver = deliver;
      bodyMode = true;
      channel.setEol(EMPTY_BYTES);
      // Capping reads at the remaining count keeps a read from taking bytes past the body on a
      // kept-alive connection.
      channel.setMaxPacketSize(packetSize(n));
      setReadEnabled(true);
    }
    while (bodyMode) {
      if (!isConnected()) {
        bodyMode = false;
        // For a read-to-close body (n < 0) the connection closing is the normal end; for a known
        // length it is an error.
        if (n < 0) return;
        throw lastError != null ? lastError : new ConnectionException(32000, "Connection closed.");
      }
      computeRemainingTimeout();
    }
  }

  private static int packetSize(long n) {
    // packetSize(100) is 100; packetSize(-1) and packetSize(100000) are 65536.
    return n < 0 || n > 65536 ? 65536 : (int) n;
  }

  @Override
  public void fireData(byte[] data, boolean isEol) {
    if (bodyMode) {
      bodyCount += data.length;
      if (bodyDeliver && transfer != null) {
        // For example, 500 of a 2000-byte body reports 25; with no known total it reports -1.
        transfer.onData(1, bodyCount, bodyTotal > 0 ? (int) (bodyCount * 100 / bodyTotal) : -1, data);
      }
      // A read-to-close body has a negative bodyLeft and never counts down; it ends when the
      // connection closes.
      if (bodyLeft > 0) {
        bodyLeft -= data.length;
        if (bodyLeft <= 0) {
          bodyMode = false;
          setReadEnabled(false);
          Notifier.wakeAll(lock);
        } else {
          channel.setMaxPacketSize(packetSize(bodyLeft));
        }
      }
    }
    // Base listeners still receive every chunk, body or not.
    super.fireData(data, isEol);
  }

  private void close() {
    try {
      // Errors from disconnecting are dropped.
      connect(false);
    } catch (ConnectionException e) {
    }
  }
}
