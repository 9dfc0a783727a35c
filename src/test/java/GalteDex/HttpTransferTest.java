/*
 * Drives HttpTransfer directly against a fresh loopback feed server in each test; a Collector
 * listener records status lines and redirect locations and gathers the body bytes. fetch calls get
 * and then returns whatever the collector has gathered, decoded as UTF-8; the body is never
 * cleared, so a followed redirect leaves only the final body (the 302 has none). Proxy and failure
 * tests set public fields on HttpTransfer and expect a ConnectionException carrying a code or a
 * message.
 */
package GalteDex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * HttpTransfer from Java against loopback servers; then its rules: chunked bodies, redirects,
 * a refused Digest login, the CONNECT tunnel, a refused SOCKS5 login and the server certificate check.
 */
class HttpTransferTest {
  HttpServer server;
  String base;

  @BeforeEach
  void start() throws Exception {
    server = LoopbackServers.http();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  /** Collects the body and the events of a transfer. */
  static class Collector implements TransferListener {
    /**
     * Every onData chunk is appended here, across all requests of a transfer.
     */
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    final Vector events = new Vector();

    /**
     * Only the status code is recorded; the version and description are ignored.
     */
    public void onReplyReceived(String version, int status, String description) {
      events.add("status " + status);
    }

    public void onData(int direction, long bytesSoFar, int percentDone, byte[] data) {
      // The whole array is written; bytesSoFar and percentDone are ignored.
      body.write(data, 0, data.length);
    }

    /**
     * The accept array is left unchanged, so the transfer decides by its own mode whether to
     * follow.
     */
    public void onCompletion(String location, boolean[] accept) {
      events.add("redirect " + location);
    }
  }

  static String fetch(HttpTransfer t, Collector c, String url) throws Exception {
    t.get(url);
    return c.body.toString("UTF-8");
  }

  @Test
  void fetchesFromJava() throws Exception {
    Collector c = new Collector();
    HttpTransfer t = new HttpTransfer(c, new Object());
    t.setConfig("UserAgent=Loop Test");
    assertEquals(LoopbackServers.RSS, fetch(t, c, base + "/feed.xml"));
    // setConfig with a key alone returns the current value; the key's case differs from the one
    // set, and the value still comes back.
    assertEquals("Loop Test", t.setConfig("useragent"));
    // One status event and no redirect event: the feed came in a single exchange.
    assertEquals("[status 200]", c.events.toString());
  }

  @Test
  void chunkedBody() throws Exception {
    Collector c = new Collector();
    HttpTransfer t = new HttpTransfer(c, null);
    // each chunk must wake the reader: waiting out 20 ms slices passes the 10 s
    t.setTimeoutCount(10);
    String body = fetch(t, c, base + "/chunked");
    // The server writes part0; through part1999;, so both ends show that all 2000 chunks arrived
    // in order.
    assertTrue(body.startsWith("part0;part1;") && body.endsWith(";part1999;"), body);
  }

  @Test
  void redirectsFollowedInMode1Only() throws Exception {
    Collector c = new Collector();
    HttpTransfer t = new HttpTransfer(c, null);
    t.setMode(1);
    assertEquals(LoopbackServers.RSS, fetch(t, c, base + "/moved"));
    // In mode 1 the redirect is reported between the 302 and the 200 of the followed request.
    assertEquals("[status 302, redirect /feed.xml, status 200]", c.events.toString());
    Collector d = new Collector();
    // In the default mode the 302 ends the transfer, with an empty body and no redirect event.
    assertEquals("", fetch(new HttpTransfer(d, null), d, base + "/moved"));
    assertEquals("[status 302]", d.events.toString());
  }

  @Test
  void wrongDigestPasswordGives401() throws Exception {
    HttpTransfer wrong = new HttpTransfer(new Collector(), null);
    wrong.user = "ann";
    wrong.password = "bad";
    // The server answers 401 for a wrong digest, and get surfaces that status as the exception
    // code.
    ConnectionException e = assertThrows(ConnectionException.class, () -> wrong.get(base + "/digest.xml"));
    assertEquals(401, e.getCode());
  }

  @Test
  void goesThroughProxies() throws Exception {
    LoopbackServers.HttpProxy http = new LoopbackServers.HttpProxy();
    LoopbackServers.Socks5Proxy socks = new LoopbackServers.Socks5Proxy("pu", "pp");
    Collector c = new Collector();
    HttpTransfer t = new HttpTransfer(c, null);
    t.proxyHost = "127.0.0.1";
    t.proxyPort = http.port();
    // TUNNEL goes through CONNECT; the proxy's scheme is null, so it asks no login and the
    // credentials go unused.
    t.proxyType = "TUNNEL";
    t.proxyUser = "pu";
    t.proxyPassword = "pp";
    assertEquals(LoopbackServers.RSS, fetch(t, c, base + "/feed.xml"));
    assertEquals(1, http.uses);
    HttpTransfer refused = new HttpTransfer(null, null);
    refused.proxyHost = "127.0.0.1";
    refused.proxyPort = socks.port();
    refused.proxyType = "SOCKS5";
    refused.proxyUser = "pu";
    refused.proxyPassword = "wrong";
    // The SOCKS5 proxy answers the wrong password with a failure status and carries nothing, so
    // get throws.
    assertThrows(ConnectionException.class, () -> refused.get(base + "/feed.xml"));
  }

  @Test
  void tunnelWithNtlmProxyLoginAndRefusedTunnel() throws Exception {
    LoopbackServers.HttpProxy proxy = new LoopbackServers.HttpProxy();
    // a proxy that asks no login, then one that asks with an empty 407 body
    for (String scheme : new String[] { null, "NTLM" }) {
      proxy.scheme = scheme;
      Collector c = new Collector();
      HttpTransfer t = new HttpTransfer(c, null);
      t.setTimeoutCount(5);
      t.proxyHost = "127.0.0.1";
      t.proxyPort = proxy.port();
      t.proxyType = "TUNNEL";
      t.proxyUser = "pu";
      t.proxyPassword = "pp";
      // NTLM is set in both rounds; in the first no challenge arrives, and the transfer must still
      // succeed.
      t.proxyAuthScheme = "NTLM";
      assertEquals(LoopbackServers.RSS, fetch(t, c, base + "/feed.xml"));
    }
    // the proxy cannot reach the host and answers 502
    proxy.scheme = null;
    java.net.ServerSocket s = new java.net.ServerSocket(0);
    int closed = s.getLocalPort();
    s.close();
    HttpTransfer refused = new HttpTransfer(null, null);
    refused.setTimeoutCount(5);
    refused.proxyHost = "127.0.0.1";
    refused.proxyPort = proxy.port();
    refused.proxyType = "TUNNEL";
    ConnectionException e = assertThrows(ConnectionException.class, () -> refused.get("http://127.0.0.1:" + closed + "/feed.xml"));
    // The tunnel is refused with 502, and the test expects code 118 with the proxy's status line
    // in the message.
    assertEquals(118, e.getCode());
    assertTrue(e.getMessage().contains("502 Bad Gateway"), e.getMessage());
  }

  @Test
  void untrustedCertificateRefusedUnlessAccepted(@TempDir Path dir) throws Exception {
    com.sun.net.httpserver.HttpsServer tls = LoopbackServers.https(LoopbackServers.certificate(dir.toFile()));
    try {
      String url = "https://127.0.0.1:" + tls.getAddress().getPort() + "/feed.xml";
      ConnectionException e = assertThrows(ConnectionException.class, () -> new HttpTransfer(null, null).get(url));
      // Without a trust setting the self-signed certificate is refused, and the message names the
      // certificate.
      assertTrue(e.getMessage().contains("certificate"), e.getMessage());
      Collector c = new Collector();
      HttpTransfer t = new HttpTransfer(c, null);
      // AcceptAnyServerCert lets the same URL succeed with no trust store.
      t.setConfig("AcceptAnyServerCert=true");
      assertEquals(LoopbackServers.RSS, fetch(t, c, url));
    } finally {
      tls.stop(0);
    }
  }
}
