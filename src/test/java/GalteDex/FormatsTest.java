/*
 * Writes a small text file whose content needs escaping in XML, JSON and CSV, reads it through
 * fileRead in each output format, and parses the result with a real parser, so a wrong escape
 * fails the test. run drives RSBEngine as the console does and sends the response and the template
 * to one buffer, which it decodes as UTF-8. read puts the file argument in front of the given
 * flags. json uses the engine's JsonReader in DOM mode, and text takes the first element with a
 * given local name in any namespace.
 */
package GalteDex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import belvomex.RSBEngine;

/**
 * Each output format and info mode through the engine, as the console calls it (fileRead of a
 * file whose text needs escaping), parsed as what it claims; then the writers' rules.
 */
class FormatsTest {
  /**
   * TEXT holds <, &, double quotes, a newline and a slash, and each of them needs escaping in at
   * least one format.
   */
  static final String TEXT = "a<b & \"c\"\nline/2";
  @TempDir
  Path dir;
  String file;

  @BeforeEach
  void setUp() throws Exception {
    file = dir.resolve("notes.txt").toString();
    // The bytes are written as UTF-8 to match the decoding in run.
    Files.write(dir.resolve("notes.txt"), TEXT.getBytes("UTF-8"));
  }

  /**
   * Runs an operation or script in root as the console does (@console plus the given name/value
   * pairs); returns the output.
   */
  static String run(Path root, String op, String... kv) throws Exception {
    RSBEngine engine = new RSBEngine(root.toString(), root.toString());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Response and template share one buffer, so text from both ends up in one string in the order
    // it is written.
    engine.setResponseStream(out);
    engine.setTemplateStream(out);
    Hashtable input = new Hashtable();
    input.put("@console", "console");
    // kv is read in name/value pairs, so flags without a value pass "" as the value; an odd count
    // would throw at kv[i + 1].
    for (int i = 0; i < kv.length; i += 2)
      input.put(kv[i], kv[i + 1]);
    engine.setInput(input);
    engine.call(op);
    return out.toString("UTF-8");
  }

  String read(String... flags) throws Exception {
    // For read("@rss", "") kv becomes {"file", path, "@rss", ""}.
    String[] kv = new String[flags.length + 2];
    kv[0] = "file";
    kv[1] = file;
    System.arraycopy(flags, 0, kv, 2, flags.length);
    return run(dir, "fileRead", kv);
  }

  static Document xml(String s) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes("UTF-8")));
  }

  /** Parses JSON with the engine's strict reader; a syntax error throws. */
  static JsonNode json(String s) {
    JsonReader r = new JsonReader(null, new Object());
    // DOM mode lets select("/") return the root node, whose children the tests inspect.
    r.setBuildDom(true);
    r.parse(s);
    return r.select("/");
  }

  static String text(Document d, String tag) {
    // "*" matches any namespace; if the tag is absent, item(0) is null and the call throws,
    // failing the test.
    return d.getElementsByTagNameNS("*", tag).item(0).getTextContent();
  }

  @Test
  void json() throws Exception {
    String s = read("@json", "");
    // With no callback @json wraps the object in parentheses, which are stripped before parsing.
    assertTrue(s.startsWith("(") && s.endsWith(")"), s);
    JsonNode item = (JsonNode) json(s.substring(1, s.length() - 1)).getChildren().get(0);
    assertEquals("items", item.getName());
    // Expected escapes: a quote becomes \", the newline \n and the slash \/, while < and & stay as
    // they are.
    assertTrue(s.contains("\"data\":\"a<b & \\\"c\\\"\\nline\\/2\""), s);
  }

  @Test
  void scriptItems() throws Exception {
    Path script = dir.resolve("notes.rsb");
    // The script declares one file input in its info block and then calls fileRead, so its items
    // are those of fileRead.
    Files.writeString(script, "<rsb:info title='Notes' desc='The notes.'><input name=file desc='The file.'/></rsb:info>"
      + "<rsb:call op='fileRead'/>");
    // The script's path is passed as the operation name.
    Document d = xml(run(dir, script.toString(), "file", file, "@rss", ""));
    assertEquals(TEXT, text(d, "data"));
    // @infoxml returns the info block, with desc as an attribute of the root.
    Document info = xml(run(dir, script.toString(), "@infoxml", ""));
    assertEquals("The notes.", info.getDocumentElement().getAttribute("desc"));
  }

  @Test
  void jsonpWrapsInTheCallback() throws Exception {
    String s = read("@jsonp", "cb");
    assertTrue(s.startsWith("cb(") && s.endsWith(")"), s);
    // substring(3, ...) drops "cb(" and the closing parenthesis.
    json(s.substring(3, s.length() - 1));
  }

  @Test
  void rss() throws Exception {
    Document d = xml(read("@rss", ""));
    assertEquals("rss", d.getDocumentElement().getNodeName());
    assertEquals(TEXT, text(d, "data"));
  }

  @Test
  void formatParamIsTheFlag() throws Exception {
    assertEquals(read("@rss", ""), read("@format", "rss"));
  }

  @Test
  void atom() throws Exception {
    Document d = xml(read("@atom", ""));
    assertEquals("http://www.w3.org/2005/Atom", d.getDocumentElement().getNamespaceURI());
    assertEquals(1, d.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "entry").getLength());
    assertEquals(TEXT, text(d, "data"));
  }

  @Test
  void html() throws Exception {
    Document d = xml(read("@html", ""));
    // The single item is expected to give two table rows.
    assertEquals(2, d.getElementsByTagName("tr").getLength());
    assertTrue(d.getDocumentElement().getTextContent().contains(TEXT));
  }

  @Test
  void phone() throws Exception {
    Document d = xml(read("@phone", ""));
    assertTrue(d.getElementsByTagName("p").item(0).getTextContent().contains(TEXT));
  }

  @Test
  void csvAndTsv() throws Exception {
    String csv = read("@csv-x", "");
    // In CSV the field is quoted because it holds quotes and a newline; inner quotes are doubled,
    // the newline stays inside the quotes, and lines end in CRLF.
    assertEquals("data\r\n\"a<b & \"\"c\"\"\nline/2\"\r\n", csv);
    String tsv = read("@tsv", "");
    // TSV turns the newline into a space, so the output splits into two CRLF lines: the header and
    // one row.
    assertTrue(tsv.contains("a<b & \"c\" line/2"), tsv);
    assertEquals(2, tsv.split("\r\n").length);
  }

  @Test
  void soap() throws Exception {
    Document d = xml(read("@soap", ""));
    assertEquals(1, d.getElementsByTagName("fileReadResponse").getLength());
    assertTrue(d.getDocumentElement().getTextContent().contains(TEXT));
  }

  @Test
  void odata() throws Exception {
    Document d = xml(read("@odata", ""));
    assertEquals("feed", d.getDocumentElement().getLocalName());
    // The value sits in the dataservices namespace, not in Atom's.
    assertEquals(TEXT, d.getElementsByTagNameNS("http://schemas.microsoft.com/ado/2007/08/dataservices", "data").item(0).getTextContent());
  }

  @Test
  void odataJson() throws Exception {
    String s = read("@odataj", "");
    JsonNode d = (JsonNode) json(s).getChildren().get(0);
    assertEquals("d", d.getName());
  }

  @Test
  void infoModes() throws Exception {
    Document info = xml(run(dir, "fileRead", "@infoxml", ""));
    assertEquals("file", info.getElementsByTagName("input").item(0).getAttributes().getNamedItem("name").getNodeValue());
    Document wsdl = xml(run(dir, "fileRead", "@wsdl", ""));
    assertEquals("http://schemas.xmlsoap.org/wsdl/", wsdl.getDocumentElement().getNamespaceURI());
    Document gadget = xml(run(dir, "fileRead", "@igoogle", "info"));
    assertEquals(2, gadget.getElementsByTagName("UserPref").getLength());
    Document form = xml(run(dir, "fileRead", "@phoneinfo", ""));
    assertEquals(4, form.getElementsByTagName("input").getLength());
    // @xls output begins with fixed lines and then a URL back to fileRead with @html and the input
    // name.
    assertTrue(run(dir, "fileRead", "@xls", "").startsWith("WEB\r\n1\r\nfileRead?@html&file=[\"file\""));
  }

  @Test
  void errorsComeInTheFormatsOwnForm() throws Exception {
    String missing = dir.resolve("none.txt").toString();
    // The error is still written as JSON; exparen drops the parentheses, so the whole text parses.
    String s = run(dir, "fileRead", "file", missing, "@json", "", "@fmtoptions", "exparen");
    assertTrue(s.contains("\"rsb:ecode\":\"file:read\""), s);
    json(s);
    Document d = xml(run(dir, "fileRead", "file", missing, "@soap", ""));
    assertEquals(1, d.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault").getLength());
    // No "\tat " in the faultstring means no stack-trace lines are included.
    assertFalse(text(d, "faultstring").contains("\tat "), text(d, "faultstring"));
    s = run(dir, "fileRead", "file", missing, "@odata", "");
    assertTrue(s.contains("<code>file:read</code>"), s);
    // With no format flag the error comes as plain text.
    assertTrue(run(dir, "fileRead", "file", missing).startsWith("Error Code: file:read"));
  }

  @Test
  void exNonRssLeavesRssAttributesOut() throws Exception {
    assertTrue(read("@json", "").contains("rss:title"));
    // The -x suffix leaves the rss: attributes out of the JSON.
    assertFalse(read("@json-x", "").contains("rss:title"));
  }

  @Test
  void exparenGivesPlainJson() throws Exception {
    String s = read("@json", "", "@fmtoptions", "exparen");
    assertTrue(s.startsWith("{\"items\":["), s);
    json(s);
  }

  @Test
  void formatAsEntryWritesOneEntry() throws Exception {
    Document d = xml(read("@odata", "", "@fmtoptions", "FormatAsEntry"));
    assertEquals("entry", d.getDocumentElement().getLocalName());
    // a second item answers the error document alone
    Files.write(dir.resolve("more.txt"), new byte[0]);
    d = xml(run(dir, "fileListDir", "path", dir.toString(), "@odata", "", "@fmtoptions", "FormatAsEntry"));
    assertEquals("error", d.getDocumentElement().getLocalName());
  }

  @Test
  void prefixedNamesAreDeclaredOnTheirElements() throws Exception {
    Document d = xml(run(dir, "rsbListOperations", "mask", "fileRead", "@rss", ""));
    assertEquals("fileRead", text(d, "shortname"));
    // The element keeps its rsb prefix and is declared in the operations namespace.
    assertEquals("rsb:shortname", d.getElementsByTagNameNS("http://www.belvomex.com/ns?RsbOps/v2/", "shortname").item(0).getNodeName());
  }
}
