/*
 * Tests the engine's own rsb operations and supplies the shared run helper that the feed tests
 * also use. run builds an RSBEngine over a root folder and its lib folder, sends response and
 * template output into one UTF-8 buffer, turns -name value pairs into a table of lists, marks the
 * call as coming from the console, and returns either the buffer or a thrown RuntimeException's
 * message. The tests cover the listings of operations, formatters, connectors and feeds, info
 * lookup, item files written then read back in several formats, and the profile operations with
 * their event script.
 */
package belvomex.rsbops;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.RSBEngine;

/**
 * The engine's own operations, run through RSBEngine with an app root and a lib dir in a temp folder.
 */
public class RsbOpsTest {

  /**
   * A fresh root per test, so jars, scripts and profile files never carry over.
   */
  @TempDir
  Path dir;

  /**
   * The engine is built with dir/lib as its lib folder, so the folder must exist before any run.
   */
  @BeforeEach
  void libDir() throws Exception {
    Files.createDirectories(dir.resolve("lib"));
  }

  /** Runs op with -name value pairs as the console does; an error gives its message. */
  public static String run(Path root, String op, String... kv) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // One autoflushing stream serves as both response and template stream, so output from both
    // lands in buf in the order it is written.
    PrintStream out = new PrintStream(buf, true, "UTF-8");
    RSBEngine engine = new RSBEngine(root.toString(), root.resolve("lib").toString());
    engine.setResponseStream(out);
    engine.setTemplateStream(out);
    Hashtable input = new Hashtable();
    for (int i = 0; i + 1 < kv.length; i += 2) {
      // Strips the leading dash, so "-feed" becomes the key "feed"; repeated names append to one
      // list, so two -feed pairs give feed = [a, b]. A last name without a value is skipped by the
      // loop bound.
      String name = kv[i].substring(1);
      ArrayList v = (ArrayList)input.get(name);
      if (v == null) input.put(name, v = new ArrayList());
      v.add(kv[i + 1]);
    }
    // Unlike the other entries, @console holds a plain String rather than a list.
    input.put("@console", "console");
    engine.setInput(input);
    try {
      engine.call(op);
    } catch (RuntimeException ex) {
      return ex.getMessage();
    }
    return buf.toString("UTF-8");
  }

  String run(String op, String... kv) throws Exception {
    return run(dir, op, kv);
  }

  @Test
  void listOperationsByMaskAndConnector() throws Exception {
    // The mask is a glob on operation names.
    String out = run("rsbListOperations", "-mask", "feed*");
    assertTrue(out.contains("feedGet") && out.contains("feedJoin") && !out.contains("fileRead"), out);
    // The connector argument keeps only operations from that connector: file operations here, no
    // feed ones.
    out = run("rsbListOperations", "-connector", "file");
    assertTrue(out.contains("fileRead") && !out.contains("feedGet"), out);
  }

  @Test
  void listFormattersByType() throws Exception {
    // The type splits formatters into feed and attribute kinds; all gives both.
    String out = run("rsbListFormatters", "-type", "feed");
    assertTrue(out.contains("belvomex.feedformatters.rss") && !out.contains("belvomex.formatters.tourl"), out);
    out = run("rsbListFormatters", "-type", "attribute");
    assertTrue(out.contains("belvomex.formatters.tourl") && !out.contains("belvomex.feedformatters.rss"), out);
    out = run("rsbListFormatters", "-type", "all");
    assertTrue(out.contains("belvomex.formatters.tourl") && out.contains("belvomex.feedformatters.rss"), out);
  }

  @Test
  void listConnectorsFromTheManifest() throws Exception {
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().putValue("Product", "FeedHub Test");
    mf.getMainAttributes().putValue("Implementation-Version", "9.9");
    mf.getMainAttributes().putValue("Keywords", "feeds");
    // Writes a jar holding the manifest and one operation class copied from the test class path;
    // the listing must show the product, the version and the jar name taken from it.
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("lib/feeds.jar")), mf)) {
      jar.putNextEntry(new JarEntry("belvomex/feedops/Get.class"));
      jar.write(belvomex.feedops.Get.class.getResourceAsStream("Get.class").readAllBytes());
    }
    String out = run("rsbListConnectors", "-connector", "feed");
    assertTrue(out.contains("FeedHub Test") && out.contains("feeds.jar") && out.contains("9.9"), out);
    // the registry's scan and the listing leave the jar closed
    for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles()) {
      assertNotEquals(dir.resolve("lib/feeds.jar").toFile().getCanonicalPath(), fd.getCanonicalPath());
    }
  }

  @Test
  void listingsAndInfoOfAJarInTheLibDir() throws Exception {
    Path src = Files.createDirectories(dir.resolve("src/acme"));
    // The source holds one operation and a nested formatter, each returning an info block with a
    // description to look for in the listings.
    Files.writeString(src.resolve("Weather.java"), "package acme; public class Weather implements belvomex.RSBOperation {"
      + " public String info() { return \"<rsb:info desc='The weather.'><input name='town' desc='Where.'/></rsb:info>\"; }"
      + " public void exec(belvomex.RSBContext rsb) {}"
      + " public static class Loud implements belvomex.RSBFormatter { public String info() { return \"<rsb:info desc='Loudly.'/>\"; }"
      + " public String format(String[] v, String[] a) { return v[0]; } } }");
    // Needs the system compiler, so this runs only on a JDK; the return code is not checked, so a
    // failed compile shows up when the class file is read.
    javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.resolve("src").toString(),
      "-cp", System.getProperty("java.class.path"), src.resolve("Weather.java").toString());
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("lib/acme.jar")), mf)) {
      // Entry names follow the package path, including the $ name of the nested class.
      jar.putNextEntry(new JarEntry("acme/Weather.class"));
      jar.write(Files.readAllBytes(src.resolve("Weather.class")));
      jar.putNextEntry(new JarEntry("acme/Weather$Loud.class"));
      jar.write(Files.readAllBytes(src.resolve("Weather$Loud.class")));
    }
    String out = run("rsbListOperations", "-connector", "acme");
    assertTrue(out.contains("acme.Weather") && out.contains("The weather."), out);
    // -assembly reads the jar through the engine's loader too
    out = run("rsbGetInfo", "-name", "acme.Weather", "-assembly", "acme.jar");
    assertTrue(out.contains("Where."), out);
    assertTrue(run("rsbListFormatters", "-assembly", "acme.jar").contains("Loudly."));
  }

  @Test
  void listFeedsOfAFolder() throws Exception {
    Path feeds = Files.createDirectories(dir.resolve("feeds"));
    // Only the .rsb and .rsd files are listed, each with the desc from its info block; notes.txt
    // is left out.
    Files.writeString(feeds.resolve("news.rsb"), "<rsb:info title='News' desc='The news.'></rsb:info>");
    Files.writeString(feeds.resolve("data.rsd"), "<rsb:info title='Data' desc='Some data.'></rsb:info>");
    Files.writeString(feeds.resolve("notes.txt"), "x");
    String out = run("rsbListFeeds", "-path", feeds.toString());
    assertTrue(out.contains("news.rsb") && out.contains("data.rsd") && out.contains("The news.") && !out.contains("notes.txt"), out);
    // With a site URL, each entry's link is that base plus the file's path under the root,
    // followed by ?@info.
    out = run("rsbListFeeds", "-path", feeds.toString(), "-siteurl", "http://localhost:8080/app/");
    assertTrue(out.contains("http://localhost:8080/app/feeds/news.rsb?@info"), out);
    assertTrue(run("rsbListFeeds", "-path", dir.resolve("none").toString()).contains("is not a readable directory."));
  }

  @Test
  void getInfoOfAnOperationAndAScript() throws Exception {
    // Type input lists only inputs: cachefile is an input of feedGet, so it is absent when the
    // type is output.
    String out = run("rsbGetInfo", "-name", "feedGet", "-type", "input");
    assertTrue(out.contains("cachefile"), out);
    assertFalse(run("rsbGetInfo", "-name", "feedGet", "-type", "output").contains("cachefile"));
    Path script = dir.resolve("weather.rsb");
    Files.writeString(script, "<rsb:info title='Weather' desc='The weather.'><input name=city desc='The city.' required='true'/>"
      + "<output name=temp desc='The temperature.'/></rsb:info>");
    // A script path takes the place of an operation name, and its info block supplies the inputs:
    // city, without the output temp.
    out = run("rsbGetInfo", "-name", script.toString(), "-type", "input");
    assertTrue(out.contains("city") && !out.contains("temperature"), out);
  }

  @Test
  void getInfoOfAnUnknownOperation() throws Exception {
    assertTrue(run("rsbGetInfo", "-name", "rsbNoSuchOp").contains("Operation rsbNoSuchOp was not found"));
  }

  @Test
  void writeThenReadAnItemInEachFormat() throws Exception {
    // Each row gives the format, the prefix, then attribute pairs; Ann and Oslo must survive the
    // round trip in every format.
    String[][] cases = {
      {"XML", "x", "-x:name", "Ann", "-x:city", "Oslo"},
      {"JSON", "x", "-x:name", "Ann", "-x:city", "Oslo"},
      {"RSS", "rss", "-rss:title", "Ann", "-rss:link", "Oslo"},
      {"ATOM", "atom", "-atom:title", "Ann", "-atom:id", "Oslo"},
      {"VCARD", "*", "-fn", "Ann", "-tel", "tel:Oslo", "-cardpropertyonly", "true"}};
    for (String[] c : cases) {
      String file = dir.resolve("item." + c[0].toLowerCase()).toString();
      // The fixed arguments come first, then the row's pairs from index 2.
      ArrayList args = new ArrayList(java.util.List.of("-file", file, "-format", c[0], "-prefix", c[1]));
      for (int i = 2; i < c.length; i++) args.add(c[i]);
      String out = run("rsbWriteItem", (String[])args.toArray(new String[0]));
      assertTrue(Files.exists(Path.of(file)), c[0] + ": " + out);
      out = run("rsbReadItem", "-file", file, "-format", c[0]);
      assertTrue(out.contains("Ann") && out.contains("Oslo"), c[0] + ": " + out);
    }
    // an Atom link given by its attributes alone is written, a missing category is not
    Path atom = dir.resolve("link.atom");
    // The link is given only by its href attribute, through the name@attribute form.
    run("rsbWriteItem", "-file", atom.toString(), "-format", "ATOM", "-prefix", "atom", "-atom:title", "Ann", "-atom:link@href", "http://x/1");
    String entry = Files.readString(atom);
    assertTrue(entry.contains("<link href=\"http://x/1\" ></link>") && !entry.contains("category") && !entry.contains("null"), entry);
  }

  @Test
  void profileGetAndUpdateThroughTheProfileEvent() throws Exception {
    // The profile file in the root supplies region=north.
    Files.writeString(dir.resolve("profile.properties"), "region=north\n");
    Files.writeString(dir.resolve("color.json"), "{\"profile:color\":\"blue\"}");
    Files.createDirectories(dir.resolve("events"));
    // The profile event script reads color.json, whose profile:color value joins the stored region
    // in both outputs.
    Files.writeString(dir.resolve("events/profile.rsb"),
      "<rsb:script><rsb:call op='rsbReadItem?format=JSON&file=" + dir.resolve("color.json") + "'/></rsb:script>");
    String out = run("rsbProfile", "-action", "update");
    assertTrue(out.contains("blue") && out.contains("north"), out);
    out = run("rsbProfile", "-action", "get");
    assertTrue(out.contains("blue") && out.contains("north"), out);
  }

  @Test
  void profileUpdateGivesItsValuesToTheEvent() throws Exception {
    Path store = dir.resolve("store.xml");
    Files.createDirectories(dir.resolve("events"));
    // The event writes the profile:* attributes to store.xml only when profile:color is set, then
    // reads store.xml back, so the given color must reach both the output and the file.
    Files.writeString(dir.resolve("events/profile.rsb"), "<rsb:check attr='profile:color'><rsb:call op='rsbWriteItem' file='" + store
      + "' prefix='profile:*'/></rsb:check><rsb:call op='rsbReadItem' file='" + store + "'/>");
    assertTrue(run("rsbProfile", "-action", "update", "-profile:color", "green").contains("green"));
    assertTrue(Files.readString(store).contains("green"));
  }

  @Test
  void getProfileSetAndMissing() throws Exception {
    Files.writeString(dir.resolve("profile.properties"), "region=north\n");
    String out = run("rsbGetProfile");
    assertTrue(out.contains("region") && out.contains("north"), out);
    // A source that does not exist yields none of the stored values.
    assertFalse(run("rsbGetProfile", "-source", "missing").contains("north"));
  }

  // the item formats' rules

  @Test
  void xmlAndJsonKeepMarkupAndQuotes() throws Exception {
    for (String format : new String[] {"XML", "JSON"}) {
      String file = dir.resolve("esc." + format).toString();
      // The less-than sign, ampersand and quotes must be written so that reading back restores the
      // exact text in both formats.
      run("rsbWriteItem", "-file", file, "-format", format, "-prefix", "x", "-x:text", "a<b & \"c\"");
      String out = run("rsbReadItem", "-file", file, "-format", format);
      assertTrue(out.contains("a<b & \"c\""), format + ": " + out);
    }
  }

  @Test
  void vcardWritesEachValueAndItsParameters() throws Exception {
    String file = dir.resolve("card.vcf").toString();
    // Repeated -tel and -params:tel@type pair up by position: the first number with WORK, the
    // second with HOME; each line ends in CRLF.
    run("rsbWriteItem", "-file", file, "-format", "VCARD", "-prefix", "*:*", "-cardpropertyonly", "true",
      "-fn", "Ann", "-tel", "tel:+111", "-tel", "tel:+222", "-params:tel@type", "WORK", "-params:tel@type", "HOME");
    String card = Files.readString(Path.of(file));
    assertTrue(card.contains("TEL;TYPE=WORK:tel:+111\r\n") && card.contains("TEL;TYPE=HOME:tel:+222\r\n"), card);
    String out = run("rsbReadItem", "-file", file, "-format", "VCARD");
    assertTrue(out.contains("+111") && out.contains("+222") && out.contains("HOME"), out);
    // a quoted parameter value keeps its backslash
    run("rsbWriteItem", "-file", file, "-format", "VCARD", "-prefix", "*:*", "-cardpropertyonly", "true", "-fn", "Ann", "-params:fn@label", "C:\\dir,2");
    out = run("rsbReadItem", "-file", file, "-format", "VCARD");
    assertTrue(out.contains("C:\\dir,2"), out);
  }

  @Test
  void vcardKeepsParametersOnTheirPropertyAndGeoCoordinates() throws Exception {
    String file = dir.resolve("geo.vcf").toString();
    run("rsbWriteItem", "-file", file, "-format", "VCARD", "-prefix", "*:*", "-cardpropertyonly", "true",
      "-n", "Doe;Ann", "-nickname", "Annie", "-params:nickname@type", "HOME", "-geo", "geo:59.91,10.75");
    String card = Files.readString(Path.of(file));
    assertTrue(card.contains("\r\nN:Doe;Ann\r\n") && card.contains("\r\nNICKNAME;TYPE=HOME:Annie\r\n"), card);
    String out = run("rsbReadItem", "-file", file, "-format", "VCARD");
    assertTrue(out.contains("59.91,10.75"), out);
  }

  @Test
  void xmlReadsIndentedTextAndAStartTag() throws Exception {
    Path file = dir.resolve("start.xml");
    // The reader drops elements ahead of starttag, so old is skipped while the indented name is
    // read.
    Files.writeString(file, "<rsb:item>\n  <old>stale</old>\n  <starttag/>\n  <name>Ann</name>\n</rsb:item>\n");
    String out = run("rsbReadItem", "-file", file.toString(), "-format", "XML");
    assertTrue(out.contains("Ann") && !out.contains("stale"), out);
  }

  @Test
  void anUnknownFormatIsRefused() throws Exception {
    // YAML is not a supported format, and the error comes back as the output.
    assertTrue(run("rsbWriteItem", "-file", dir.resolve("x").toString(), "-format", "YAML")
      .contains("The format of the file is not supported."));
  }

  @Test
  void readingAMissingFileFails() throws Exception {
    // No format is given here; a missing file fails with this message.
    assertTrue(run("rsbReadItem", "-file", dir.resolve("none.xml").toString()).contains("Unable to find the file specified."));
  }
}
