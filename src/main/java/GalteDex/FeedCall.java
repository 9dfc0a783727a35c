/*
 * Collects a feed into a list of script items: element 0 describes the channel and each further
 * element is one item or entry. execute picks the source. A remote URL is downloaded through
 * fetch, whose onData callbacks fill body; a local file is parsed; anything else runs as a script
 * whose pushed items are copied in. Parsed bytes may then be filtered against the cache file and
 * written to it.
 */
package GalteDex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import belvomex.RSBException;
import rsbserver.AuthInfo;
import rsbserver.ProxySettings;

/**
 * Reads a feed: an http(s) URL through HttpTransfer, a local file, or a script or operation run
 * for its items. RSS and Atom become a meta item (the channel) and one item each; results()
 * holds the meta item first. With cachePath the feed is saved there, and NEW_MODE keeps only the
 * items (by guid, else link) the saved feed lacked. In FEED mode a failure throws; otherwise it is
 * put on the meta item as rsb:ecode and rsb:emessage.
 */
public class FeedCall implements TransferListener {
  /**
   * DEFAULT_MODE and ALL_MODE are both 0; mode is only compared with FEED, and pushMode only with
   * NEW_MODE.
   */
  public static final int DEFAULT_MODE = 0;
  public static final int FEED = 1;
  public static final int ALL_MODE = 0;
  public static final int NEW_MODE = 1;
  /**
   * Elements in this namespace are treated as Atom by nameOf and by the link handling in
   * FeedReader.
   */
  private static final String ATOM = "http://www.w3.org/2005/Atom";

  public int mode = DEFAULT_MODE;
  public int pushMode = ALL_MODE;
  /**
   * When false, the script is run with a new empty input item; when true, it is run with null in
   * that place.
   */
  public boolean hasInput = false;
  public String cachePath = null;
  protected final String base;
  protected final String feed;
  protected Vector results = new Vector();
  private ByteArrayOutputStream body;

  public FeedCall(String base, String feed) {
    this.base = base;
    this.feed = feed;
  }

  public Vector results() {
    return results;
  }

  public void execute(ScriptContext sc) {
    ScriptItem meta = new ScriptItem();
    results = new Vector();
    results.addElement(meta);
    try {
      byte[] data;
      String lower = feed.toLowerCase();
      if (BoundOperation.isUrl(feed) && !lower.startsWith("file://")) {
        // HttpConnection answers a scheme other than http(s) with 32007 "Unsupported URL".
        data = fetch(sc);
      } else {
        File f = lower.startsWith("file://") ? new File(java.net.URI.create(feed))
            : BoundOperation.find(feed, base, sc.state.baseDir);
        // A name that finds no file, or a script file, is run instead; its results are the meta
        // item plus the pushed items, and the cache and NEW_MODE steps are skipped.
        if (f == null || lower.endsWith(".rsb") || lower.endsWith(".rsd") || lower.endsWith(".rst")) {
          run(sc, meta);
          return;
        }
        data = Files.readAllBytes(f.toPath());
      }
      // The parsed list replaces the one started above, so its own channel item becomes element 0.
      results = read(data);
      if (cachePath != null && cachePath.length() > 0) {
        File cache = new File(cachePath);
        // The old cache is read before it is overwritten below; element 0 of each list is the
        // channel item and takes no part in the match.
        if (pushMode == NEW_MODE && cache.isFile()) {
          Vector old = read(Files.readAllBytes(cache.toPath()));
          Hashtable seen = new Hashtable();
          for (int i = 1; i < old.size(); i++) seen.put(keyOf((ScriptItem) old.elementAt(i)), "");
          // Walking backwards keeps the indices of unvisited items stable as matches are removed,
          // and stopping above 0 keeps the channel item.
          for (int i = results.size() - 1; i > 0; i--) {
            if (seen.containsKey(keyOf((ScriptItem) results.elementAt(i)))) results.removeElementAt(i);
          }
        }
        // The whole downloaded feed is saved, not the filtered list, so the next NEW_MODE run
        // compares against everything seen this time.
        FileOutputStream out = new FileOutputStream(cache);
        out.write(data);
        out.close();
      }
    } catch (RuntimeException | IOException e) {
      // For example, a ConnectionException with code 32007 gives http:32007, and any other non-RSB
      // failure, such as an IOException, gives feed:read.
      String code = e instanceof RSBException ? ((RSBException) e).getCode()
          : e instanceof ConnectionException ? "http:" + ((ConnectionException) e).getCode() : "feed:read";
      String message = ConnectionException.describe(e);
      if (mode == FEED) {
        throw e instanceof RSBException ? (RSBException) e : new RSBException(code, message);
      }
      ScriptItem failed = new ScriptItem();
      failed.assign("rsb:ecode", code);
      failed.assign("rsb:emessage", message);
      // The error item replaces the whole list, so it stands at element 0 in place of the channel
      // item.
      results = new Vector();
      results.addElement(failed);
    }
  }

  private static String keyOf(ScriptItem item) {
    String key = item.getValue("rss:guid");
    // An item with neither guid nor link gets the key "null", so all such items count as the same
    // item in NEW_MODE.
    return key != null ? key : String.valueOf(item.getValue("rss:link"));
  }

  // Runs a script or an operation and keeps the items it pushes.
  private void run(ScriptContext sc, ScriptItem meta) {
    // Each item the script writes is copied into a new ScriptItem and appended, so results grows
    // while the script runs.
    sc.execute(feed, hasInput ? null : new ScriptItem(), new Operation() {
      public void write(ScriptContext c, AttributeBag item) {
        ScriptItem copy = new ScriptItem();
        copy.mergeFrom(item, true);
        results.addElement(copy);
      }
    }, new ScriptItem(), meta);
  }

  // The registered credentials of the URL, else the user, auth and proxy_* inputs, else the
  // context's proxy; a timeout input (seconds) replaces the default 60.
  byte[] fetch(ScriptContext sc) {
    HttpTransfer http = new HttpTransfer(this, this);
    http.setMode(1);
    ScriptItem in = sc.peekInput();
    // A registry entry keyed by the feed URL takes precedence; when it has no user, the input
    // values are written into that same registered object.
    Object registered = sc.registry.get(PathUtil.key(feed));
    AuthInfo auth = registered instanceof AuthInfo ? (AuthInfo) registered : new AuthInfo();
    if (auth.user == null && in != null) {
      auth.user = in.getValue("user");
      auth.password = in.getValue("password");
      auth.authToken = in.getValue("authtoken");
      auth.httpHeaders = in.getValue("http_headers");
      String type = in.getValue("auth");
      if (type != null)
        auth.authType = HttpConnection.schemeOf(type);
    }
    http.user = auth.user == null ? "" : auth.user;
    http.password = auth.password == null ? "" : auth.password;
    http.authToken = auth.authToken == null ? "" : auth.authToken;
    http.otherHeaders = auth.httpHeaders == null ? "" : auth.httpHeaders;
    http.authType = auth.authType;
    if (in != null && in.getValue("timeout") != null)
      http.setTimeoutCount((int) belvomex.RSBUtils.getAsLong(in.getValue("timeout")));
    ProxySettings ps = sc.getState();
    // A proxy_server input replaces the context's proxy settings wholesale, so its port and other
    // fields come only from the inputs.
    if (in != null && in.getValue("proxy_server") != null) {
      ps = new ProxySettings();
      ps.server = in.getValue("proxy_server");
      ps.port = in.getValue("proxy_port");
      ps.type = in.getValue("proxy_type");
      ps.user = in.getValue("proxy_user");
      ps.password = in.getValue("proxy_password");
      ps.authScheme = in.getValue("proxy_authscheme");
      ps.ssl = in.getValue("proxy_ssl");
    }
    if (ps.server != null && ps.server.length() > 0) {
      http.proxyHost = ps.server;
      // A port that is not a number throws NumberFormatException here, which execute reports as
      // feed:read.
      http.proxyPort = ps.port == null ? 0 : Integer.parseInt(ps.port.trim());
      http.proxyType = "TUNNEL".equalsIgnoreCase(ps.ssl) ? "TUNNEL" : ps.type;
      http.proxyUser = ps.user == null ? "" : ps.user;
      http.proxyPassword = ps.password == null ? "" : ps.password;
      http.proxyAuthScheme = ps.authScheme == null ? "" : ps.authScheme;
    } else if (belvomex.RSBUtils.getAsBool(in != null && in.getValue("proxy_auto") != null ? in.getValue("proxy_auto") : ps.auto)) {
      // no proxy given: the one the platform's ProxySelector reports for the URL (-Dhttp.proxyHost...)
      java.net.Proxy p = java.net.ProxySelector.getDefault().select(java.net.URI.create(feed.trim())).get(0);
      // A DIRECT answer leaves the transfer without a proxy; SOCKS maps to SOCKS5, and every other
      // type maps to HTTP.
      if (p.type() != java.net.Proxy.Type.DIRECT) {
        http.proxyHost = ((java.net.InetSocketAddress) p.address()).getHostString();
        http.proxyPort = ((java.net.InetSocketAddress) p.address()).getPort();
        http.proxyType = p.type() == java.net.Proxy.Type.SOCKS ? "SOCKS5" : "HTTP";
      }
    }
    body = new ByteArrayOutputStream();
    http.get(feed);
    return body.toByteArray();
  }

  public void onReplyReceived(String version, int status, String description) {
  }

  public void onData(int direction, long bytesSoFar, int percentDone, byte[] data) {
    body.write(data, 0, data.length);
  }

  public void onCompletion(String location, boolean[] accept) {
  }

  // Parses RSS (0.9x, 1.0, 2.0) or Atom: element 0 the channel, then the items.
  static Vector read(byte[] data) {
    FeedReader reader = new FeedReader();
    XmlParser parser = new XmlParser(reader, null);
    // The reader needs the parser before parsing starts, because startElement asks it for the
    // current element's attributes.
    reader.parser = parser;
    parser.parse(new ByteArrayInputStream(data));
    return reader.results;
  }

  /**
   * Puts the text of each child of the channel (or Atom feed) on the meta item and of each child
   * of an item (or entry) on its item, as rss:name, or prefix:name for other namespaces; Atom's
   * title, link, id, summary, updated and author name become the rss names. An attribute of a
   * child is name_attribute.
   */
  static class FeedReader implements RecordWriter {
    XmlParser parser;
    final Vector results = new Vector();
    private final Stack names = new Stack();
    private ScriptItem meta = new ScriptItem();
    private ScriptItem current = null;
    private int itemDepth = 0;
    private StringBuffer text = new StringBuffer();

    FeedReader() {
      results.addElement(meta);
    }

    /**
     * The stack ends with the current element, so the entry before it is the parent: for
     * rss/channel/title the parent is channel, so the value goes to the meta item. Inside an item,
     * only direct children of the item or entry are kept.
     */
    private ScriptItem target() {
      if (names.size() < 2) return null;
      String parent = (String) names.elementAt(names.size() - 2);
      if (current != null) return parent.equals("item") || parent.equals("entry") ? current : null;
      return parent.equals("channel") || (names.size() == 2 && parent.equals("feed")) ? meta : null;
    }

    private static String nameOf(String ns, String local, String qname) {
      if (ATOM.equals(ns)) {
        // Pairs of an Atom name and its rss name; an Atom link has no text, so it is taken from
        // its href attribute instead.
        String[] map = { "title", "title", "link", "link", "id", "guid", "summary", "description",
            "subtitle", "description", "updated", "pubDate" };
        for (int i = 0; i < map.length; i += 2) {
          if (map[i].equals(local)) return "rss:" + map[i + 1];
        }
        return "atom:" + local;
      }
      int colon = qname.indexOf(':');
      // An element with no namespace, or in a default namespace without a prefix, becomes
      // rss:local, so an RSS 1.0 title gives rss:title while dc:creator stays dc:creator.
      return ns.length() == 0 || colon < 0 ? "rss:" + local : qname.substring(0, colon) + ":" + local;
    }

    public void startElement(String ns, String local, String qname, boolean empty) {
      names.push(local);
      text = new StringBuffer();
      if (current == null && (local.equals("item") || local.equals("entry"))) {
        current = new ScriptItem();
        itemDepth = names.size();
        results.addElement(current);
        return;
      }
      ScriptItem t = target();
      if (t == null) return;
      Vector entries = parser.getEntries();
      String name = nameOf(ns, local, qname);
      if (!name.startsWith("rss:")) t.putNamespace(name.substring(0, name.indexOf(':')), ns);
      for (int i = 0; i < entries.size(); i++) {
        ParsedEntry e = (ParsedEntry) entries.elementAt(i);
        // Of an Atom link only href is kept, and only when rel is absent or alternate; its other
        // attributes are dropped.
        if (ATOM.equals(ns) && local.equals("link")) {
          String rel = attribute(entries, "rel");
          if (e.getName().equals("href") && (rel == null || rel.equals("alternate"))) t.tryAssign("rss:link#", e.getValue());
        } else {
          t.tryAssign(name + "_" + e.getName() + "#", e.getValue());
        }
      }
    }

    private static String attribute(Vector entries, String name) {
      for (int i = 0; i < entries.size(); i++) {
        if (((ParsedEntry) entries.elementAt(i)).getName().equals(name)) return ((ParsedEntry) entries.elementAt(i)).getValue();
      }
      return null;
    }

    public void endElement(String ns, String local, String qname, boolean empty) {
      ScriptItem t = target();
      String value = text.toString().trim();
      // Atom entry/author/name is redirected to the item as rss:author, since setting ns to empty
      // makes nameOf give rss:local; for example, a name of Ann under an entry's author gives
      // rss:author Ann.
      if (current != null && names.size() >= 3 && local.equals("name") && ATOM.equals(ns)
          && names.elementAt(names.size() - 2).equals("author")) {
        t = current;
        qname = "author";
        local = "author";
        ns = "";
      }
      // Whitespace-only text is not stored; text holds only what arrived since the last start or
      // end tag.
      if (t != null && value.length() > 0) t.tryAssign(nameOf(ns, local, qname) + "#", value);
      // Leaving the element at itemDepth closes the item, so later siblings fall back to the
      // channel rules.
      if (names.size() == itemDepth) current = null;
      names.pop();
      text = new StringBuffer();
    }

    public void writeBytes(byte[] data) {
      text.append(new String(data, java.nio.charset.StandardCharsets.UTF_8));
    }

    public void parseError(int code, String message) {
    }

    public void moveFile(String oldFile, String newFile) {
    }

    public void renameFile(String oldFile, String newFile) {
    }

    public void removeFile(String file) {
    }

    public void makeDirectory(String file) {
    }

    public void writeLines(String eol, String[] lines) {
    }

    public void touchFile(String file) {
    }

    public void closeFile(String file) {
    }

    public void flushFile(String file) {
    }
  }
}
