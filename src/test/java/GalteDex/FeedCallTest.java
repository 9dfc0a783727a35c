/*
 * Runs the console entry point against a loopback feed server started fresh for each test and
 * checks the printed text for the two RSS item titles or for the expected error text. Proxy tests
 * create one of the LoopbackServers proxies and pass its port through console flags; afterwards
 * the proxy's uses count shows how many connections it carried. Tests that set system properties
 * for the proxy or the trust store clear them in a finally block, so later tests start without
 * them.
 */
package GalteDex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import belvomex.RSBConsoleTest;

/**
 * Feeds from loopback servers read through the console as a user runs it; then the feed rules.
 */
class FeedCallTest {
  @TempDir
  Path dir;
  HttpServer server;
  String base;

  @BeforeEach
  void start() throws Exception {
    // Each test gets its own server on an ephemeral port, and base is built from the port actually
    // bound.
    server = LoopbackServers.http();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterEach
  void stop() {
    // stop(0) closes at once without waiting for exchanges, freeing the port before the next test
    // starts its own server.
    server.stop(0);
  }

  static String console(String... args) throws Exception {
    return RSBConsoleTest.console(args);
  }

  static void assertItems(String out) {
    // Both titles must appear, which shows that both items of the RSS document reached the output;
    // the full output is the failure message.
    assertTrue(out.contains("First story") && out.contains("Second story"), out);
  }

  @Test
  void readsRssAndAtomFeeds() throws Exception {
    assertItems(console(base + "/feed.xml"));
    String atom = console(base + "/atom.xml");
    // (?s) lets .* cross newlines, so the author line may sit anywhere, and \s* allows padding
    // before the colon.
    assertTrue(atom.contains("Atom entry") && atom.matches("(?s).*rss:author\\s*: Bob.*"), atom);
    // an operation with a URL in its query runs as the operation
    String range = console("feedSort", "-feed", "feedRange?first=1&feed=" + base + "/feed.xml");
    // With first=1 the range drops the first story and keeps the second, and feedSort still has
    // that item to print.
    assertTrue(range.contains("Second story") && !range.contains("First story"), range);
  }

  @Test
  void readsThroughProxiesWithCredentials() throws Exception {
    LoopbackServers.HttpProxy http = new LoopbackServers.HttpProxy();
    LoopbackServers.Socks5Proxy socks = new LoopbackServers.Socks5Proxy("pu", "pp");
    // The feed server accepts only the exact Basic header for ann:pw, so the items appear only if
    // the credentials were sent to the origin through the HTTP proxy.
    assertItems(console(base + "/basic.xml", "-proxy_server", "127.0.0.1", "-proxy_port", "" + http.port(),
        "-user", "ann", "-password", "pw", "-auth", "basic"));
    // The SOCKS5 proxy was built with pu:pp, so the proxy login flags must match those values for
    // any connection to pass.
    assertItems(console(base + "/digest.xml", "-proxy_server", "127.0.0.1", "-proxy_port", "" + socks.port(),
        "-proxy_type", "SOCKS5", "-proxy_user", "pu", "-proxy_password", "pp", "-user", "ann", "-password", "pw", "-auth", "digest"));
    // basic goes at once; digest answers the 401 on a second connection
    assertEquals(1, http.uses);
    assertEquals(2, socks.uses);
  }

  @Test
  void answersHttpProxyDigestAndNtlmChallenges() throws Exception {
    LoopbackServers.HttpProxy proxy = new LoopbackServers.HttpProxy();
    // One proxy is reused: changing scheme between runs makes it demand that login, and the flag
    // takes the upper-case name.
    for (String scheme : new String[] { "Digest", "NTLM" }) {
      proxy.scheme = scheme;
      assertItems(console(base + "/feed.xml", "-proxy_server", "127.0.0.1", "-proxy_port", "" + proxy.port(),
          "-proxy_user", "pu", "-proxy_password", "pp", "-proxy_authscheme", scheme.toUpperCase()));
    }
  }

  @Test
  void proxyAutoTakesThePlatformProxy() throws Exception {
    LoopbackServers.HttpProxy proxy = new LoopbackServers.HttpProxy();
    String[] keys = { "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" };
    String[] values = { "127.0.0.1", "" + proxy.port(), "" };
    try {
      for (int i = 0; i < 3; i++) System.setProperty(keys[i], values[i]);
      assertItems(console(base + "/feed.xml", "-proxy_auto", "TRUE"));
      // Exactly one connection through the proxy shows the feed went through the platform setting,
      // not directly.
      assertEquals(1, proxy.uses);
    } finally {
      for (int i = 0; i < 3; i++) System.clearProperty(keys[i]);
    }
  }

  @Test
  void readsHttpsFeedWithTestCertificate() throws Exception {
    File store = LoopbackServers.certificate(dir.toFile());
    HttpsServer tls = LoopbackServers.https(store);
    // The trust store is the same PKCS12 file the server uses, so its self-signed certificate is
    // trusted; changeit matches the password certificate() gives it.
    System.setProperty("javax.net.ssl.trustStore", store.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    try {
      assertItems(console("https://127.0.0.1:" + tls.getAddress().getPort() + "/feed.xml"));
    } finally {
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");
      tls.stop(0);
    }
  }

  @Test
  void fileReadOfHttpPath() throws Exception {
    String out = console("fileRead", "-file", base + "/feed.xml");
    // fileRead returns the body as text, so the raw XML tag appears rather than parsed items.
    assertTrue(out.contains("<title>First story</title>"), out);
  }

  @Test
  void missingFeedAndRefusedHostGiveTheMessage() throws Exception {
    assertTrue(console(base + "/missing").contains("HTTP protocol error. 404 Not Found"));
    // The ftp scheme is refused, and the test expects the code 32007 in the printed message.
    assertTrue(console("ftp://127.0.0.1/feed.xml").contains("32007"));
    // Binding port 0 and closing at once yields a port with nothing listening, so the connection
    // is refused.
    java.net.ServerSocket s = new java.net.ServerSocket(0);
    int closed = s.getLocalPort();
    s.close();
    assertTrue(console("http://127.0.0.1:" + closed + "/feed.xml").contains("Could not connect to 127.0.0.1:" + closed));
  }

  @Test
  void parsesChannelItemsAndNamespaces() throws Exception {
    // The engine is built with the temp folder for both arguments, and getFeed is called directly
    // rather than through the console.
    belvomex.RSBContext ctx = new belvomex.RSBEngine(dir.toString(), dir.toString()).getContext();
    belvomex.RSBItem[] items = ctx.getFeed(base + "/feed.xml", null);
    assertEquals(2, items.length);
    // Channel fields land on the meta item, not on the items.
    assertEquals("Loop News", ctx.getMetaItem().getAttr("rss:title"));
    assertEquals("Ann", items[0].getAttr("dc:creator"));
    assertEquals("g1", items[0].getAttr("rss:guid"));
    assertEquals("http://127.0.0.1/2", items[1].getAttr("rss:link"));
    String rss = console(base + "/feed.xml", "@rss");
    // In @rss output each prefixed element carries its own namespace declaration.
    assertTrue(rss.contains("<dc:creator xmlns:dc=\"http://purl.org/dc/elements/1.1/\">Ann</dc:creator>"), rss);
  }
}
