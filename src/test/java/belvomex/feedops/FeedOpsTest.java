/*
 * Exercises the feed operations end to end: a fixture writes small RSS files into a temp folder,
 * and each test runs an operation through RsbOpsTest.run, then checks the returned output by
 * substring presence, counts and order. Feed A holds three items, and feed B repeats A's Banana
 * bread item exactly and adds Date cake, so union, common, diff and join have a known overlap of
 * one item. The later tests build items in memory with ItemWrapper and check ItemComparator and
 * JoinCondition directly.
 */
package belvomex.feedops;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import GalteDex.ItemWrapper;
import GalteDex.ScriptItem;
import belvomex.RSBItem;
import belvomex.rsbops.RsbOpsTest;

/**
 * The feed operations on RSS files in a temp folder, run through RSBEngine; then the rules they rest on.
 */
public class FeedOpsTest {

  /**
   * JUnit gives each test a fresh folder, which also serves as the engine's app root, so cache
   * files and saved feeds never carry over between tests.
   */
  @TempDir
  Path dir;
  /**
   * Paths of the two fixture feeds, set anew before each test.
   */
  String a;
  String b;

  /**
   * Runs before every test; the lib folder must exist because RsbOpsTest.run gives the engine
   * dir/lib as its lib dir.
   */
  @BeforeEach
  void feeds() throws Exception {
    Files.createDirectories(dir.resolve("lib"));
    // The fourth field is a numeric category: by value the order is Banana (9), Apple (10), Cherry
    // (100); by date it is Apple (Jan), Cherry (Feb), Banana (Mar).
    a = feed("a.xml", "Feed A",
      "Apple pie|g1|Mon, 01 Jan 2024 10:00:00 GMT|10",
      "Banana bread|g2|Fri, 01 Mar 2024 10:00:00 GMT|9",
      "Cherry tart|g3|Thu, 01 Feb 2024 10:00:00 GMT|100");
    // Banana bread has the same title, guid, date and category as in A, so B overlaps A by exactly
    // one item.
    b = feed("b.xml", "Feed B",
      "Banana bread|g2|Fri, 01 Mar 2024 10:00:00 GMT|9",
      "Date cake|g4|Sat, 01 Jun 2024 10:00:00 GMT|7");
  }

  /** Writes an RSS file; each item is title|guid|pubDate[|category]. */
  String feed(String name, String title, String... items) throws Exception {
    // Titles and fields are appended without escaping, so callers pass text free of markup
    // characters.
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
      .append(title).append("</title><link>http://feeds.example/").append(name).append("</link><description>")
      .append(title).append(" items</description>\n");
    for (String item : items) {
      // split takes a regex, hence the escaped pipe; "Ann|m1|date" gives three fields, so no
      // category element is written for it.
      String[] f = item.split("\\|");
      sb.append("<item><title>").append(f[0]).append("</title><guid>").append(f[1]).append("</guid><pubDate>")
        .append(f[2]).append("</pubDate>").append(f.length > 3 ? "<category>" + f[3] + "</category>" : "").append("</item>\n");
    }
    Path p = dir.resolve(name);
    Files.writeString(p, sb.append("</channel></rss>\n").toString());
    return p.toString();
  }

  /**
   * Shares the engine runner with RsbOpsTest, so both suites pass -name value pairs the same way
   * and get an error's message back as the output.
   */
  String run(String op, String... kv) throws Exception {
    return RsbOpsTest.run(dir, op, kv);
  }

  /**
   * Splitting with limit -1 keeps trailing empty strings, so the piece count minus one is the
   * number of occurrences: "xax" split on "x" gives ["", "a", ""], so count is 2. Pattern.quote
   * makes part literal, so ": Item A" needs no escaping.
   */
  static int count(String text, String part) {
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  /**
   * Each part's first occurrence must lie strictly after the previous part's; a missing part gives
   * -1, which is never above at, so the check fails. For first indexes 5, 20, 40 it returns true;
   * for 5, 40, 20 false.
   */
  static boolean inOrder(String text, String... parts) {
    int at = -1;
    for (String p : parts) {
      int i = text.indexOf(p);
      if (i <= at) return false;
      at = i;
    }
    return true;
  }

  @Test
  void getWithACacheFile() throws Exception {
    String cache = dir.resolve("a.cache").toString();
    // "-push all" emits every item and writes the cache file; the second run with "new" must leave
    // out items already recorded there.
    String out = run("feedGet", "-feed", a, "-cachefile", cache, "-push", "all");
    assertTrue(out.contains(": Apple pie") && out.contains(": Cherry tart") && Files.exists(Path.of(cache)), out);
    out = run("feedGet", "-feed", a, "-cachefile", cache, "-push", "new");
    assertFalse(out.contains(": Apple pie"), out);
  }

  @Test
  void rangeFromTo() throws Exception {
    // Index 1 with first and last both 1 selects only the second item of A, Banana bread.
    String out = run("feedRange", "-feed", a, "-first", "1", "-last", "1");
    assertTrue(out.contains(": Banana bread") && !out.contains("Apple pie") && !out.contains("Cherry tart"), out);
  }

  @Test
  void randomKeepsEveryItemInAnotherOrder() throws Exception {
    String[] items = new String[12], titles = new String[12];
    for (int i = 0; i < 12; i++) {
      titles[i] = ": Item " + (char) ('A' + i);
      items[i] = "Item " + (char) ('A' + i) + "|g" + i + "|Mon, 01 Jan 2024 10:00:00 GMT|1";
    }
    String out = run("feedRandom", "-feed", feed("r.xml", "Feed R", items));
    // Exactly once per title shows the shuffle neither drops nor duplicates an item.
    for (String t : titles) assertEquals(1, count(out, t), out);
    assertFalse(inOrder(out, titles), out); // 12 items keep their order once in 12! runs
  }

  @Test
  void sortByDateDescendingAndByNumber() throws Exception {
    // The leading minus on the attribute reverses the order, so newest first gives Mar, Feb, Jan.
    String out = run("feedSort", "-feed", a, "-sort", "-rss:pubDate", "-type", "date");
    assertTrue(inOrder(out, "Banana bread", "Cherry tart", "Apple pie"), out);
    // Numeric type compares 9, 10, 100 as numbers; compared as text, "10" and "100" would come
    // before "9".
    out = run("feedSort", "-feed", a, "-sort", "rss:category", "-type", "numeric");
    assertTrue(inOrder(out, "Banana bread", "Apple pie", "Cherry tart"), out);
  }

  @Test
  void searchAndFilter() throws Exception {
    // The default scheme ignores case, so "apple" matches "Apple pie".
    String out = run("feedSearch", "-feed", a, "-query", "apple");
    assertTrue(out.contains(": Apple pie") && !out.contains("Banana bread"), out);
    // feedFilter is the inverse of feedSearch: it drops the matching items and keeps the rest.
    out = run("feedFilter", "-feed", a, "-query", "apple");
    assertTrue(!out.contains("Apple pie") && out.contains(": Banana bread") && out.contains(": Cherry tart"), out);
    out = run("feedFilter", "-feed", a, "-query", " apple  banana"); // extra spaces separate only
    assertTrue(!out.contains("Apple pie") && !out.contains("Banana bread") && out.contains(": Cherry tart"), out);
  }

  @Test
  void saveWritesAnRssFile() throws Exception {
    String file = dir.resolve("saved.xml").toString();
    // The saved file is read back through feedGet, which shows it parses as a feed and holds the
    // items.
    run("feedSave", "-feed", a, "-file", file);
    assertTrue(Files.readString(Path.of(file)).contains("<rss"));
    String out = run("feedGet", "-feed", file);
    assertTrue(out.contains(": Apple pie") && out.contains(": Cherry tart"), out);
  }

  @Test
  void concatInTurnAndInParallel() throws Exception {
    // Both modes must give the same result; concat keeps duplicates, so the shared Banana bread
    // appears twice.
    for (String parallel : new String[] {"false", "true"}) {
      String out = run("feedConcat", "-feed", a, "-feed", b, "-parallel", parallel);
      assertTrue(out.contains(": Apple pie") && out.contains(": Date cake") && count(out, "Banana bread") == 2, out);
      // The output also carries the second feed's channel title.
      assertTrue(out.contains(": Feed B"), out);
    }
  }

  @Test
  void aScriptOperationFetchedInParallel() throws Exception {
    // The library script wraps feedGet on B as the script operation hello; the main script imports
    // it under prefix lib and uses lib:hello as one feed of a parallel concat.
    Files.writeString(dir.resolve("lib.rsb"), "<rsb:script name=hello><rsb:call op=\"feedGet?feed=" + b + "\"/></rsb:script>");
    Files.writeString(dir.resolve("k.rsb"), "<rsb:import lib='" + dir.resolve("lib.rsb") + "' ns='urn:lib' prefix=lib/>"
      + "<rsb:call op=\"feedConcat?feed#1=lib:hello&feed#2=" + a + "&parallel=true\"/>");
    // The script path stands in the place of an operation name, with no further pairs.
    String out = run(dir.resolve("k.rsb").toString());
    assertTrue(out.contains(": Date cake") && out.contains(": Apple pie"), out);
  }

  @Test
  void unionAndCommonInTurnAndInParallel() throws Exception {
    for (String parallel : new String[] {"false", "true"}) {
      String out = run("feedUnion", "-feed", a, "-feed", b, "-parallel", parallel);
      // Union keeps one copy of items that are equal under its default comparison, so the shared
      // Banana bread appears once.
      assertTrue(out.contains(": Apple pie") && out.contains(": Date cake") && count(out, "Banana bread") == 1, out);
      out = run("feedCommon", "-feed", a, "-feed", b, "-parallel", parallel);
      assertTrue(out.contains(": Banana bread") && !out.contains("Apple pie") && !out.contains("Date cake"), out);
    }
    // items without the filter attribute (no link) are each unique, also across feeds
    String out = run("feedUnion", "-feed", a, "-feed", b, "-filter", "rss:link");
    assertTrue(count(out, ": Banana bread") == 2 && out.contains(": Date cake"), out);
  }

  @Test
  void diffOfFeedAndBase() throws Exception {
    for (String parallel : new String[] {"false", "true"}) {
      // Diff keeps the items of -feed that are not in -base: Apple and Cherry stay, Banana bread
      // is dropped.
      String out = run("feedDiff", "-feed", a, "-base", b, "-parallel", parallel);
      assertTrue(out.contains(": Apple pie") && out.contains(": Cherry tart") && !out.contains("Banana bread"), out);
    }
    String out = run("feedDiff", "-feed", a, "-base", b, "-filter", "rss:link"); // no item has a link
    // Since no item has a link, none matches anything in the base and all three items of A stay.
    assertTrue(out.contains(": Apple pie") && out.contains(": Banana bread") && out.contains(": Cherry tart"), out);
  }

  @Test
  void parallelDiffKeepsTheCredentialsOfEachFeed() throws Exception {
    // a loopback server that gives /a.xml to ann:pa and /b.xml to ann:pb
    com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    // The first character of the requested file name picks the password: /a.xml needs ann:pa,
    // /b.xml needs ann:pb; any other header gets 401 and no body.
    server.createContext("/", ex -> {
      String name = ex.getRequestURI().getPath().substring(1);
      String pass = "Basic " + java.util.Base64.getEncoder().encodeToString(("ann:p" + name.charAt(0)).getBytes());
      byte[] body = pass.equals(ex.getRequestHeaders().getFirst("Authorization")) ? Files.readAllBytes(dir.resolve(name)) : new byte[0];
      // A length of -1 tells HttpServer the response has no body.
      ex.sendResponseHeaders(body.length > 0 ? 200 : 401, body.length > 0 ? body.length : -1);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      // Each feed gets its own -name:user, -name:password and -name:auth; a request carrying the
      // other feed's password gets 401, so the expected diff only comes out when each fetch uses
      // its own credentials.
      String out = run("feedDiff", "-feed", url + "a.xml", "-feed:user", "ann", "-feed:password", "pa", "-feed:auth", "basic",
        "-base", url + "b.xml", "-base:user", "ann", "-base:password", "pb", "-base:auth", "basic", "-parallel", "true");
      assertTrue(out.contains(": Apple pie") && !out.contains("Banana bread"), out);
    } finally {
      // Stopping with delay 0 frees the port even when the assertion fails.
      server.stop(0);
    }
  }

  @Test
  void joinOnACondition() throws Exception {
    // Inner join on equal guids: only g2 is in both feeds.
    String out = run("feedJoin", "-master", a, "-detail", b, "-jointype", "Inner Join",
      "-master:attr", "rss:guid", "-conditionop", "=", "-detail:attr", "rss:guid", "-parallel", "true");
    assertTrue(out.contains(": Banana bread") && !out.contains("Apple pie") && !out.contains("Date cake"), out);
    // Banana bread matches both details, Date cake none: it still comes out of a left outer join
    String d = feed("d.xml", "Feed D", "One|d1|Mon, 01 Jan 2024 10:00:00 GMT|9", "Two|d2|Mon, 01 Jan 2024 10:00:00 GMT|9");
    out = run("feedJoin", "-master", b, "-detail", d, "-jointype", "Left Outer Join",
      "-master:attr", "rss:category", "-detail:attr", "rss:category");
    assertTrue(count(out, ": Banana bread") == 2 && out.contains(": Date cake"), out);
    // the first master item has no category, the second keeps its own next to the detail's
    String m = feed("m.xml", "Feed M", "Ann|m1|Mon, 01 Jan 2024 10:00:00 GMT", "Bob|m2|Mon, 01 Jan 2024 10:00:00 GMT|555");
    // Cross join pairs 2 masters with 2 details, giving 4 rows; B's categories are 9 and 7, so the
    // 2 rows showing 555 are Bob's.
    out = run("feedJoin", "-master", m, "-detail", b, "-jointype", "Cross Join");
    assertEquals(2, count(out, ": 555"), out);
  }

  @Test
  void aFeedThatCannotBeReadGivesTheError() throws Exception {
    String missing = dir.resolve("none.xml").toString();
    // A missing feed ends the run, and run returns the exception's message as the output.
    assertTrue(run("feedGet", "-feed", missing).contains("none.xml' could not be found"));
    String out = run("feedConcat", "-feed", missing, "-feed", a, "-parallel", "true");
    // Run in parallel, the error still names the operation and the unreadable file.
    assertTrue(out.contains("feed:concat") && out.contains("none.xml"), out);
  }

  // the rules

  @Test
  void searchSchemes() throws Exception {
    // Under CASE-SENSITIVE, "apple" no longer matches "Apple pie".
    assertFalse(run("feedSearch", "-feed", a, "-query", "apple", "-scheme", "CASE-SENSITIVE").contains(": Apple pie"));
    assertTrue(run("feedSearch", "-feed", a, "-query", "Ch.rry", "-scheme", "REGEX").contains(": Cherry tart"));
    // In GLOB, * spans any run of characters, so "B*bread" matches Banana bread and not Cherry
    // tart.
    String out = run("feedSearch", "-feed", a, "-query", "B*bread", "-scheme", "GLOB");
    assertTrue(out.contains(": Banana bread") && !out.contains("Cherry tart"), out);
    // + requires a term and - excludes one: only Cherry tart has "tart" and lacks "apple".
    out = run("feedSearch", "-feed", a, "-query", "+tart -apple");
    assertTrue(out.contains(": Cherry tart") && !out.contains("Apple pie") && !out.contains("Banana bread"), out);
  }

  /**
   * Builds a writable in-memory item from name/value pairs; the i + 1 < length bound skips an odd
   * trailing name.
   */
  static RSBItem item(String... kv) {
    ItemWrapper w = new ItemWrapper(new ScriptItem());
    w.setWritable(true);
    for (int i = 0; i + 1 < kv.length; i += 2) w.setAttr(kv[i], kv[i + 1]);
    return w;
  }

  @Test
  void itemComparatorOrdersDatesNumbersAndMissingValues() {
    RSBItem jan = item("d", "Mon, 01 Jan 2024 10:00:00 GMT", "n", "10");
    RSBItem feb = item("d", "2024-02-01T10:00:00Z", "n", "9");
    RSBItem none = item();
    RSBItem[] items = {feb, none, jan};
    // The assertion shows the item without d sorting ahead of both, and Jan ahead of Feb although
    // one date is in RFC 822 form and the other in ISO 8601.
    Arrays.sort(items, new ItemComparator(new String[] {"d"}, new boolean[] {true}, new int[] {1}));
    assertArrayEquals(new RSBItem[] {none, jan, feb}, items);
    // With the flag false, 10 is placed before 9; compared as text, "10" also precedes "9" because
    // '1' sorts before '9', so both comparators put jan first by different routes.
    ItemComparator numeric = new ItemComparator(new String[] {"n"}, new boolean[] {false}, new int[] {4});
    assertTrue(numeric.compare(jan, feb) < 0);
    ItemComparator text = new ItemComparator(new String[] {"n"}, new boolean[] {true}, new int[] {2});
    assertTrue(text.compare(jan, feb) < 0);
  }

  @Test
  void joinConditionComparesMasterWithDetail() {
    // One cache table is passed into each matches call and reused across the three conditions.
    Hashtable cache = new Hashtable();
    RSBItem m = item("v", "3");
    RSBItem d = item("w", "5");
    assertTrue(new JoinCondition("v", "w", ">").matches(m, d, cache));
    assertFalse(new JoinCondition("v", "w", "=").matches(m, d, cache));
    assertTrue(new JoinCondition("v", "w", "<>").matches(m, d, cache));
    // An unknown operator such as "==" fails already in the constructor with this exact message,
    // and an empty master attribute is refused there too.
    assertEquals("Invalid operator.", assertThrows(RuntimeException.class, () -> new JoinCondition("v", "w", "==")).getMessage());
    assertThrows(RuntimeException.class, () -> new JoinCondition("", "w", "="));
  }
}
