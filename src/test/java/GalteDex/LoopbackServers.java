package GalteDex;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Test helpers on loopback: a feed server, a CONNECT/plain HTTP proxy, a SOCKS5 proxy and a test
 * certificate.
 */
class LoopbackServers {
  /**
   * Two items; only the first has dc:creator, and the guids are g1 and g2.
   */
  static final String RSS = "<?xml version='1.0' encoding='UTF-8'?><rss version='2.0' xmlns:dc='http://purl.org/dc/elements/1.1/'>"
      + "<channel><title>Loop News</title><link>http://127.0.0.1/</link><description>Local</description>"
      + "<item><title>First story</title><link>http://127.0.0.1/1</link><guid>g1</guid><dc:creator>Ann</dc:creator></item>"
      + "<item><title>Second story</title><link>http://127.0.0.1/2</link><guid>g2</guid></item></channel></rss>";
  static final String ATOM = "<feed xmlns='http://www.w3.org/2005/Atom'><title>Atom Loop</title>"
      + "<entry><title>Atom entry</title><link href='http://127.0.0.1/a1'/><id>urn:a1</id><summary>Sum</summary>"
      + "<author><name>Bob</name></author></entry></feed>";

  static void send(HttpExchange ex, int status, String body) {
    try {
      byte[] b = body.getBytes(StandardCharsets.UTF_8);
      // HttpExchange takes -1 as "no body", while 0 would mean chunked, so empty replies map to
      // -1.
      ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
      ex.getResponseBody().write(b);
    } catch (Exception e) {
    }
    ex.close();
  }

  /** /feed.xml, /atom.xml, /basic.xml (ann:pw), /digest.xml (ann:pw), /moved, /chunked (2000 chunks) and /missing. */
  static HttpServer feeds(HttpServer s) {
    s.createContext("/feed.xml", ex -> send(ex, 200, RSS));
    s.createContext("/atom.xml", ex -> send(ex, 200, ATOM));
    s.createContext("/moved", ex -> {
      // A relative Location, resolved by the client against the request URL.
      ex.getResponseHeaders().add("Location", "/feed.xml");
      send(ex, 302, "");
    });
    s.createContext("/chunked", ex -> {
      try {
        // Length 0 makes the response chunked, and each flush sends one chunk, 2000 in all.
        ex.sendResponseHeaders(200, 0);
        OutputStream o = ex.getResponseBody();
        for (int i = 0; i < 2000; i++) {
          o.write(("part" + i + ";").getBytes());
          o.flush();
        }
      } catch (Exception e) {
      }
      ex.close();
    });
    s.createContext("/basic.xml", ex -> {
      String a = ex.getRequestHeaders().getFirst("Authorization");
      // The header must match exactly; anything else gets a 401 with a Basic challenge.
      if (("Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes())).equals(a)) {
        send(ex, 200, RSS);
      } else {
        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"loop\"");
        send(ex, 401, "");
      }
    });
    s.createContext("/digest.xml", ex -> {
      String a = ex.getRequestHeaders().getFirst("Authorization");
      if (a != null && a.startsWith("Digest ") && digestOk(a.substring(7), "ann", "pw")) {
        send(ex, 200, RSS);
      } else {
        // The realm and nonce here must equal the ones digestOk hard-codes.
        ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"loop\", qop=\"auth\", nonce=\"n0nce\", opaque=\"op\"");
        send(ex, 401, "");
      }
    });
    s.createContext("/missing", ex -> send(ex, 404, "no"));
    // Contexts are registered before start, so no request can miss them.
    s.start();
    return s;
  }

  static HttpServer http() throws Exception {
    return feeds(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
  }

  static HttpsServer https(File keyStore) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new FileInputStream(keyStore), "changeit".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    // Only key managers are set; the server does not check client certificates.
    ctx.init(kmf.getKeyManagers(), null, null);
    HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(ctx));
    feeds(s);
    return s;
  }

  /** A PKCS12 store (password changeit) with a self-signed certificate for 127.0.0.1. */
  static File certificate(File dir) throws Exception {
    File f = new File(dir, "test.p12");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test",
        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", "changeit")
        .redirectErrorStream(true).start();
    // The merged output is drained before waitFor so keytool cannot block on a full pipe.
    p.getInputStream().readAllBytes();
    p.waitFor();
    return f;
  }

  static boolean digestOk(String header, String user, String pw) {
    Map<String, String> m = new HashMap<>();
    for (String part : header.split(",\\s*")) {
      int eq = part.indexOf('=');
      // Each key=value pair is stored with its quotes removed.
      m.put(part.substring(0, eq).trim(), part.substring(eq + 1).replace("\"", ""));
    }
    // As in RFC 2617 with qop=auth: HA1 = MD5(user:realm:password), HA2 = MD5(method:uri) and
    // response = MD5(HA1:nonce:nc:cnonce:auth:HA2), with method GET, realm loop and nonce n0nce
    // fixed.
    String ha1 = md5(user + ":loop:" + pw), ha2 = md5("GET:" + m.get("uri"));
    return user.equals(m.get("username")) && md5(ha1 + ":n0nce:" + m.get("nc") + ":" + m.get("cnonce") + ":auth:" + ha2).equals(m.get("response"));
  }

  static String md5(String s) {
    try {
      StringBuilder sb = new StringBuilder();
      // %02x gives two lower-case hex digits per byte, 32 characters for MD5.
      for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** A proxy on loopback; uses counts the connections it carried. */
  abstract static class Proxy extends Thread {
    final ServerSocket server;
    volatile int uses = 0;

    Proxy() throws Exception {
      // Backlog 5, bound to the loopback address only.
      server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
      setDaemon(true);
      // The thread is a daemon, so it never keeps the JVM alive after the tests, and it starts
      // accepting as soon as it is built.
      start();
    }

    int port() {
      return server.getLocalPort();
    }

    /**
     * The loop ends only when accept throws, for example once the server socket is closed.
     */
    public void run() {
      while (true) {
        try {
          Socket c = server.accept();
          new Thread(() -> {
            try {
              Socket t = handshake(c, c.getInputStream(), c.getOutputStream());
              if (t != null) {
                // Only a completed handshake counts as a use, so refused logins and 502 answers
                // are not counted.
                uses++;
                pipe(c, t);
              }
            } catch (Exception e) {
            }
          }).start();
        } catch (Exception e) {
          return;
        }
      }
    }

    abstract Socket handshake(Socket c, InputStream in, OutputStream out) throws Exception;

    static void pipe(Socket a, Socket b) throws Exception {
      // One direction runs on a new thread and the other on this one; both sockets close only
      // after both copies end.
      Thread t = new Thread(() -> copy(b, a));
      t.start();
      copy(a, b);
      t.join();
      a.close();
      b.close();
    }

    static void copy(Socket from, Socket to) {
      try {
        from.getInputStream().transferTo(to.getOutputStream());
        // shutdownOutput passes end-of-stream on while the other direction keeps running.
        to.shutdownOutput();
      } catch (Exception e) {
      }
    }

    static String line(InputStream in) throws Exception {
      StringBuilder sb = new StringBuilder();
      int c;
      while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') sb.append((char) c);
      return sb.toString();
    }
  }

  /** CONNECT tunnels and plain "GET http://..." requests; these with scheme set must log in as pu:pp. */
  static class HttpProxy extends Proxy {
    // "Digest" or "NTLM" (any Type 3 message after the fixed Type 2 challenge passes)
    String scheme = null;

    HttpProxy() throws Exception {
    }

    Socket handshake(Socket c, InputStream in, OutputStream out) throws Exception {
      String first = line(in);
      StringBuilder head = new StringBuilder();
      // Headers up to the blank line are rejoined with CRLF, which the regex and the forwarded
      // plain request both rely on.
      for (String h; (h = line(in)).length() > 0;) head.append(h).append("\r\n");
      String[] parts = first.split(" ");
      // The pattern needs the trailing \r that each stored header line carries.
      java.util.regex.Matcher pa = java.util.regex.Pattern.compile("Proxy-Authorization: (\\w+) (.*)\r").matcher(head);
      boolean sent = pa.find() && pa.group(1).equals(scheme);
      // For NTLM the decoded byte 8 follows the 8-byte signature and holds the message type, and
      // only Type 3 passes; Digest must pass digestOk with pu:pp.
      if (scheme != null && !(sent && (scheme.equals("NTLM") ? Base64.getDecoder().decode(pa.group(2))[8] == 3 : digestOk(pa.group(2), "pu", "pp")))) {
        out.write(("HTTP/1.1 407 Login\r\nContent-Length: 0\r\nProxy-Authenticate: " + (scheme.equals("NTLM")
            ? "NTLM TlRMTVNTUAACAAAAAAAAADAAAAAFAomiMTIzNDU2NzgAAAAAAAAAAAAAAAAAAAAA" : "Digest realm=\"loop\", qop=\"auth\", nonce=\"n0nce\"") + "\r\n\r\n").getBytes());
        // If the client sent this scheme, the next request is read on the same connection;
        // otherwise the proxy gives up after the 407.
        return sent ? handshake(c, in, out) : null;
      }
      if (parts[0].equals("CONNECT")) {
        String[] hp = parts[1].split(":");
        Socket t;
        try {
          t = new Socket(hp[0], Integer.parseInt(hp[1]));
        } catch (java.io.IOException e) {
          // the connection stays open, as a keep-alive proxy leaves it
          out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
          return null;
        }
        // After this reply the caller pipes raw bytes between client and target.
        out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
        return t;
      }
      java.net.URI u = java.net.URI.create(parts[1]);
      Socket t = new Socket(u.getHost(), u.getPort());
      // A plain proxy request is sent on with its request line rewritten to the path, and the
      // headers are passed on unchanged.
      t.getOutputStream().write((parts[0] + " " + u.getRawPath() + " " + parts[2] + "\r\n" + head + "\r\n").getBytes());
      return t;
    }
  }

  /** SOCKS5 with user and password (RFC 1928/1929); IPv4 and domain addresses. */
  static class Socks5Proxy extends Proxy {
    final String user, password;

    Socks5Proxy(String user, String password) throws Exception {
      this.user = user;
      this.password = password;
    }

    Socket handshake(Socket c, InputStream in, OutputStream out) throws Exception {
      // The greeting's version and method list are skipped, and method 2 (user and password) is
      // always chosen.
      in.read();
      in.readNBytes(in.read());
      out.write(new byte[] { 5, 2 });
      // After the sub-negotiation version byte come a length-prefixed user name and then a
      // length-prefixed password.
      in.read();
      String u = new String(in.readNBytes(in.read()));
      String p = new String(in.readNBytes(in.read()));
      boolean ok = u.equals(user) && p.equals(password);
      // Status 0 accepts the login; 1 refuses it, and the connection then carries nothing.
      out.write(new byte[] { 1, (byte) (ok ? 0 : 1) });
      if (!ok) return null;
      byte[] req = in.readNBytes(4);
      // The request holds version, command, reserved and address type; type 1 reads four IPv4
      // bytes, and any other type is read as a length-prefixed domain name.
      String host = req[3] == 1 ? java.net.InetAddress.getByAddress(in.readNBytes(4)).getHostAddress()
          : new String(in.readNBytes(in.read()));
      byte[] port = in.readNBytes(2);
      // The port is big-endian: bytes 0x1F and 0x90 give 8080.
      Socket t = new Socket(host, ((port[0] & 0xFF) << 8) | (port[1] & 0xFF));
      // A success reply with a zero IPv4 bound address and port.
      out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
      return t;
    }
  }
}
