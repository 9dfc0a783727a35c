package GalteDex;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.rsbops.NameMapper;

/**
 * Static helpers for names, paths, text and restrictions, shared by the engine and the operations.
 */
public class PathUtil {

  // One id per loaded application, so cache keys repeat across requests.
  private static final String APP_ID = UUID.randomUUID().toString().replace("-", "");

  public static BoundOperation bindOperation(ScriptContext ctx, String base, String name) {
    return new BoundOperation(ctx, base, name);
  }

  /** An operation name to its class under belvomex (fileRead -> fileops.Read): NameMapper.toOpsName. */
  public static String resolveRef(String ref) {
    return NameMapper.toOpsName(ref);
  }

  /**
   * Attribute names: [prefix:]name[#[n]]. A ':' after '@' belongs to the name. '*' or '?' in the
   * prefix or name make a wildcard; "#" alone addresses the count (index -1), "#n" the nth value.
   * Null for an empty part or a bad index.
   */
  public static ParseState parseAttribute(String attr) {
    if (attr == null || attr.length() == 0) return null;
    ParseState pa = new ParseState();
    int hash = attr.lastIndexOf('#');
    if (hash != -1) {
      String idx = attr.substring(hash + 1);
      attr = attr.substring(0, hash);
      pa.indexed = true;
      if (idx.length() == 0) {
        pa.index = -1;
      } else {
        try {
          pa.index = Integer.parseInt(idx);
        } catch (NumberFormatException ex) {
          return null;
        }
        if (pa.index < 1) return null;
      }
    }
    int x = attr.indexOf(':');
    int y = attr.indexOf('@');
    if (x != -1 && !(y >= 0 && x > y)) {
      pa.prefix = attr.substring(0, x);
      pa.name = attr.substring(x + 1);
      if (pa.prefix.length() == 0) return null;
    } else {
      pa.name = attr;
    }
    if (pa.name.length() == 0 || pa.name.indexOf('#') != -1) return null;
    pa.wildcard = isWild(pa.name) || (pa.prefix != null && isWild(pa.prefix));
    return pa;
  }

  public static ParseState parseAttributeName(String attr) {
    return parseAttribute(attr);
  }

  public static ParseState parseName(String attr) {
    return parseAttribute(attr);
  }

  private static boolean isWild(String s) {
    return s.indexOf('*') != -1 || s.indexOf('?') != -1;
  }

  /** The prefix of a key, "@" for the '@' flags, null when it has none. */
  public static String namespaceOf(String key) {
    if (key == null) return null;
    if (key.startsWith("@")) return "@";
    ParseState pa = parseAttribute(key);
    return pa == null ? null : pa.prefix;
  }

  /** An item name, trimmed; empty or wildcard/indexed names throw. */
  public static String normalizeName(String name) {
    String n = name == null ? "" : name.trim();
    if (n.length() == 0 || n.indexOf('*') != -1 || n.indexOf('?') != -1 || n.indexOf('#') != -1 || n.indexOf(' ') != -1)
      throw new RSBException("rsb:item", "Invalid item name: '" + name + "'.");
    return n;
  }

  /** A namespace prefix, trimmed and without a trailing ':'; null when nothing is left. */
  public static String normalizePrefix(String prefix) {
    if (prefix == null) return null;
    prefix = prefix.trim();
    if (prefix.endsWith(":")) prefix = prefix.substring(0, prefix.length() - 1);
    return prefix.length() == 0 ? null : prefix;
  }

  /** A lookup key for a path or name: case and separators do not matter. */
  public static String key(String path) {
    return path == null ? "" : path.replace('\\', '/').toLowerCase();
  }

  public static String toKey(String name) {
    return key(name);
  }

  public static boolean isPhoneAgent(String ua) {
    if (ua == null) return false;
    ua = ua.toLowerCase();
    String[] marks = {"iphone", "ipod", "android", "blackberry", "windows ce", "windows phone", "symbian", "opera mini", "mobile"};
    for (int i = 0; i < marks.length; i++) {
      if (ua.indexOf(marks[i]) != -1) return true;
    }
    return false;
  }

  /** Adds the comma-separated format options (@fmtoptions) to the state. */
  public static void setFlag(String flags, RenderState state) {
    if (flags == null) return;
    Vector names = split(flags, ", ");
    for (int i = 0; i < names.size(); i++) {
      state.options.add(((String) names.elementAt(i)).toLowerCase());
    }
  }

  public static boolean hasOption(String flag, RenderState state) {
    return state.options.contains(flag.toLowerCase());
  }

  public static boolean isEmpty(String s) {
    return TextUtil.isEmpty(s);
  }

  public static boolean isNullOrEmpty(String s) {
    return TextUtil.isEmpty(s);
  }

  public static String toSafeName(String s) {
    return TextUtil.toSafeName(s);
  }

  public static int toInt(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (Exception ex) {
      return 0;
    }
  }

  // matching

  /** Glob match ('*', '?', <set>); a null pattern matches everything. */
  public static boolean matches(String text, String pattern) {
    if (pattern == null) return true;
    if (text == null) return false;
    return WildcardMatcher.matches(text, pattern);
  }

  public static boolean globMatches(String text, String pattern) {
    return matches(text, pattern);
  }

  public static boolean matchesPattern(String name, String pattern) {
    return matches(name, pattern);
  }

  /** An error code against a catch pattern; a null pattern catches all. */
  public static boolean matchesCode(String code, String pattern) {
    return matches(code == null ? "" : code, pattern);
  }

  public static boolean regexMatches(String pattern, String text) {
    if (pattern == null || text == null) return false;
    return Pattern.compile(pattern).matcher(text).find();
  }

  /** Tokens of s split at any of delims (" ," when null); empty tokens are dropped. */
  public static Vector split(String s, String delims) {
    Vector result = new Vector();
    if (s == null) return result;
    StringTokenizer st = new StringTokenizer(s, delims == null ? " ," : delims);
    while (st.hasMoreTokens()) result.add(st.nextToken());
    return result;
  }

  public static Vector tokenize(String s, String delims) {
    return split(s, delims);
  }

  /** Puts esc before each of chars (and before esc itself). */
  public static String escape(String s, char[] chars, char esc) {
    if (s == null) return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      boolean special = c == esc;
      for (int j = 0; j < chars.length && !special; j++) special = c == chars[j];
      if (special) sb.append(esc);
      sb.append(c);
    }
    return sb.toString();
  }

  public static String xmlEncode(String s) {
    if (s == null) return "";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** The current time as an Atom date, e.g. 2026-01-31T12:00:00Z. */
  public static String now() {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date());
  }

  public static String stackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  public static String describeError(RSBException ex) {
    String s = "Error " + ex.getCode();
    return ex.getDetails() == null ? s : s + ": " + ex.getDetails();
  }

  public static byte[] decodeBase64(byte[] data) {
    return Base64.getMimeDecoder().decode(data);
  }

  public static String uniqueId() {
    return APP_ID;
  }

  // paths

  public static String combine(String dir, String name) {
    if (dir == null || dir.length() == 0) return name;
    if (dir.endsWith("/") || dir.endsWith(File.separator)) return dir + name;
    return dir + File.separator + name;
  }

  public static String join(String dir, String name) {
    return combine(dir, name);
  }

  /** The part before the last separator, "" when there is none. */
  public static String getDirectory(String path) {
    int x = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    return x == -1 ? "" : path.substring(0, x);
  }

  /** The part after the last separator. */
  public static String getFileName(String path) {
    int x = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    return path.substring(x + 1);
  }

  public static String fileName(String path) {
    return getFileName(path);
  }

  /**
   * URLs, absolute paths and "" stay as they are; "~" is the application root; other paths are
   * relative to the calling script's folder, else to the engine's base dir.
   */
  public static String resolvePath(ScriptContext ctx, String path) {
    if (path.length() == 0 || path.indexOf("://") != -1 || path.startsWith("file:")) return path;
    if (path.startsWith("~")) {
      RequestScope scope = RequestScope.current();
      String root = scope != null ? scope.mapPath("~") : ctx.state.baseDir;
      return new File(root, path.substring(1)).getPath();
    }
    if (new File(path).isAbsolute()) return path;
    String base = (String) ctx.callNames.peek();
    if (base == null || base.indexOf("://") != -1) base = ctx.state.baseDir;
    File b = new File(base == null ? "." : base);
    if (b.isFile()) b = b.getParentFile();
    return new File(b, path).getPath();
  }

  /** The request URL without its query; "" outside a request. */
  public static String currentPath() {
    RequestScope scope = RequestScope.current();
    if (scope == null || scope.getRequest() == null) return "";
    return scope.getRequest().getRequestURL().toString();
  }

  /** The current path with the input's plain (non-'@') values as its query. */
  public static String dataPath(AttributeBag input) {
    StringBuffer q = new StringBuffer();
    Vector names = input.findAllValues("*");
    for (int i = 0; i < names.size(); i++) {
      String n = (String) names.elementAt(i);
      if (n.startsWith("@")) continue;
      q.append(q.length() == 0 ? "?" : "&").append(TextUtil.urlEncode(n)).append('=')
       .append(TextUtil.urlEncode(input.firstValue(n, true)));
    }
    return currentPath() + q;
  }

  /** Drops the context's cached copy of a cache file. */
  public static void removeStale(ScriptContext ctx, String cacheFile) {
    ctx.cache.remove(key(cacheFile));
  }

  public static String readFile(RSBContext ctx, String file) {
    try {
      return new String(Files.readAllBytes(new File(ctx.mapPath(file)).toPath()), StandardCharsets.UTF_8);
    } catch (Exception ex) {
      throw new RSBException("rsb:file", "Could not read the file '" + file + "': " + ex.getMessage());
    }
  }

  private static final Pattern INFO = Pattern.compile("<rsb:info\\b(.*?)>.*?</rsb:info>", Pattern.DOTALL);

  /** Pushes one item about a script file: its title and description from its rsb:info. */
  public static void describeFeed(String path, RSBContext ctx, boolean listInfo) {
    File f = new File(path);
    String info = "";
    try {
      Matcher m = INFO.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
      if (m.find()) info = m.group();
    } catch (Exception ex) {
    }
    ctx.clear("*");
    String name = f.getName();
    String title = infoAttr(info, "title");
    ctx.setOutput("title", title != null ? title : name.substring(0, name.lastIndexOf('.')));
    ctx.setOutput("description", infoAttr(info, "desc"));
    String url = name, site = ctx.getInput("siteurl");
    if (site != null && site.length() > 0) {
      // the complete URL: the site URL and the file's path under the app root
      java.nio.file.Path root = new File(((ContextAdapter) ctx).getContext().state.baseDir).getAbsoluteFile().toPath().normalize();
      java.nio.file.Path file = f.getAbsoluteFile().toPath().normalize();
      url = site.replaceAll("/+$", "") + "/" + (file.startsWith(root) ? root.relativize(file).toString().replace(File.separatorChar, '/') : name);
    }
    ctx.setOutput("url", url);
    ctx.setOutput("infourl", url + "?@info");
    ctx.setOutput("cdate", new Date(f.lastModified()).toString());
    ctx.setOutput("mdate", new Date(f.lastModified()).toString());
    ctx.setOutput("filename", f.getAbsolutePath());
    if (listInfo) ctx.setOutput("infoxml", info);
    ctx.pushItem();
  }

  private static String infoAttr(String info, String attr) {
    Matcher m = Pattern.compile("<rsb:info\\b[^>]*?\\b" + attr + "\\s*=\\s*(['\"])(.*?)\\1").matcher(info);
    return m.find() ? m.group(2) : null;
  }

  // restrictions (a platform without a file system)

  public static boolean runningOnGae() {
    return "google_app_engine".equalsIgnoreCase(RsbEngine.platform);
  }

  public static boolean isRestricted() {
    return runningOnGae();
  }

  public static boolean isRestrictedMode() {
    return runningOnGae();
  }

  /** Each value of the named inputs (default "feed") must be a URL, not a local path. */
  public static void restrictAccess(RSBContext ctx, String[] names) {
    if (names == null) names = new String[] {"feed"};
    for (int i = 0; i < names.length; i++) {
      for (int j = 0; j < ctx.getInputCount(names[i]); j++) {
        String v = ctx.getInput(names[i], j);
        if (v != null && v.indexOf("://") == -1)
          throw new RSBException("rsb:restricted", "Local files cannot be used on this platform: '" + v + "'.");
      }
    }
  }

  public static void validatePaths(RSBContext ctx, String[] names) {
    restrictAccess(ctx, names);
  }

  public static void enforceRestrictions(RSBContext ctx, String[] names) {
    restrictAccess(ctx, names);
  }
}
