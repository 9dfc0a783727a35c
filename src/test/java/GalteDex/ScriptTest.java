/*
 * Runs scripts end to end: each test writes script files into the temporary folder with write,
 * runs them with run, and compares the printed text with what each keyword should produce. message
 * builds on write and run to pull the error text out of the console output, so the
 * keyword-placement and parser tests need only compare one string. Wrap is named by its class
 * inside an expression, to show that a formatter gets the piped value and its own arguments. A few
 * tests drive RSBEngine or ScriptParser directly to reach state that a console run does not
 * expose.
 */
package GalteDex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.RSBEngine;
import belvomex.RSBFormatter;

class ScriptTest {
  /**
   * JUnit makes a new folder for each test method, so files written by one test are not seen by
   * another.
   */
  @TempDir
  Path dir;

  /** Test formatter: args[0] + value + args[1]. */
  public static class Wrap implements RSBFormatter {
    public String info() {
      return "";
    }

    /**
     * Only the first value is used, wrapped between the two arguments: with args "<" and ">" and
     * value Ann it returns <Ann>, as expressionRules expects; fewer than two args throws
     * ArrayIndexOutOfBoundsException.
     */
    public String format(String[] values, String[] args) {
      return args[0] + values[0] + args[1];
    }
  }

  /**
   * Missing parent folders are created first, so names such as site/page.rst work; the file is
   * overwritten as UTF-8 and its path is returned for tests that embed it in a script.
   */
  String write(String name, String text) throws Exception {
    File f = dir.resolve(name).toFile();
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f.getPath();
  }

  /** Runs the file through the engine as the console does and returns what it printed. */
  String run(String file, String... input) throws Exception {
    // Carriage returns are removed so expected strings can use \n alone, whatever line separator
    // the output used.
    return FormatsTest.run(dir, dir.resolve(file).toString(), input).replace("\r", "");
  }

  /** The error the console prints for the file. */
  String message(String file, String text) throws Exception {
    write(file, text);
    String out = run(file);
    assertTrue(out.contains("Error Description: "), out);
    // 19 is the length of "Error Description: ", so the substring starts right after the label;
    // trim drops the surrounding whitespace such as the final newline.
    return out.substring(out.indexOf("Error Description: ") + 19).trim();
  }

  @Test
  void scriptRunsWithItsInputAndShowsItsInfo() throws Exception {
    write("a.txt", "x");
    // The required input name fills [name], and the fileListDir call lists the test folder, which
    // holds a.txt.
    write("my.rsb", "<rsb:info title=Demo desc='Greets someone.'><input name=name desc='Who' required=true/></rsb:info>\n"
        + "Hello [name]!\n<rsb:call op=\"fileListDir?path=" + dir + "&mask=*.txt\"/>\n");
    String out = run("my.rsb", "name", "World");
    assertTrue(out.contains("Hello World!"), out);
    assertTrue(out.contains("a.txt"), out);
    // With @infocon the output carries the info block's description and input names.
    String info = run("my.rsb", "@infocon", "");
    assertTrue(info.contains("Greets someone.") && info.contains("name"), info);
    write("tick.rsb", "<rsb:info><input name=who default=Def/></rsb:info>[_input.who]/[who];");
    // With no input given, the declared default fills both the _input.who form and the bare who
    // form, giving Def/Def;.
    assertEquals("Def/Def;", run("tick.rsb"));
    write("l.rsb", "<rsb:call op=\"fileListDir?path=" + dir + "&mask=*.txt\"/>");
    write("top.rsb", "<rsb:call op=\"tick.rsb?who=now\"/><rsb:call op=tick.rsb who=Ann/>"
        + "<rsb:call op=l.rsb who=Bo>[_input.who],</rsb:call>[_input.who]");
    // Each call passes who in its own way: in the op query string, as an extra attribute, or on a
    // call with a body. The first two run tick.rsb and print now/now; and Ann/Ann;. Inside the
    // l.rsb body, run once for the single a.txt, [_input.who] still reads the caller's input Top
    // rather than Bo, and after the call it is Top again.
    assertEquals("now/now;Ann/Ann;Top,Top", run("top.rsb", "who", "Top"));
  }

  @Test
  void callRunsItsBodyForEachItemThenLast() throws Exception {
    write("a.txt", "x");
    write("b.txt", "y");
    // With a body, the call runs it once per listed file and then runs rsb:last once, where [name]
    // still holds a file name.
    write("c.rsb", "<rsb:call op=fileListDir path='" + dir + "' mask=*.txt>got [name];<rsb:last>last [name]</rsb:last></rsb:call>");
    String out = run("c.rsb");
    assertTrue(out.contains("got a.txt;") && out.contains("got b.txt;"), out);
    // The regex requires "last" to follow the final "got" item and end the output; (?s) lets .*
    // cross newlines.
    assertTrue(out.matches("(?s).*got .\\.txt;last .\\.txt$"), out);
  }

  @Test
  void tryCatchFinallyAndThrow() throws Exception {
    // The throw skips "not here". The first catch does not match code other; the second matches
    // through the wildcard bad.* and prints _code, _message and _details, with [who] already
    // expanded to Ann. Finally runs after the catch.
    write("t.rsb", "<rsb:try><rsb:throw code=bad.input message='no [who]' details=d1/>not here"
        + "<rsb:catch code=other>wrong</rsb:catch><rsb:catch code='bad.*'>[_code]/[_message]/[_details]</rsb:catch>"
        + "<rsb:finally>;finally</rsb:finally></rsb:try>");
    assertEquals("bad.input/no Ann/d1;finally", run("t.rsb", "who", "Ann"));
    // Left uncaught, the throw reaches the console, which prints its message as the description
    // and its code as the Error Code.
    assertEquals("Broken", message("u.rsb", "<rsb:throw code=mine message=Broken details=more/>"));
    assertTrue(run("u.rsb").contains("Error Code: mine"));
  }

  @Test
  void checkWithElseAndEnumWithLast() throws Exception {
    // Trace: with name=Bo the first check prints has Bo. other is absent, so its else prints no
    // other. value=[flag] with false prints nothing, which leaves the empty field before the
    // semicolon. enum splits x|y on the given separator, numbers items from 1 in _index and runs
    // rsb:last once with the final value y.
    write("k.rsb", "<rsb:check attr=name>has [name]<rsb:else>none</rsb:else></rsb:check>,"
        + "<rsb:check attr=other>yes<rsb:else>no other</rsb:else></rsb:check>,"
        + "<rsb:check value=[flag]>flag</rsb:check>;"
        + "<rsb:enum list='x|y' separator='|'>[_index]=[_value] <rsb:last>last [_value]</rsb:last></rsb:enum>");
    assertEquals("has Bo,no other,;1=x 2=y last y", run("k.rsb", "name", "Bo", "flag", "false"));
    // Repeated -tag arguments become tag#1 and tag#2. attr=tag# with item=_input enumerates their
    // values, attr=_input.tag# enumerates their names in _attr, and tag#2 reads the second value
    // directly.
    write("m.rsb", "<rsb:enum attr=tag# item=_input>[_value];</rsb:enum><rsb:enum attr=_input.tag#>[_attr];</rsb:enum>"
        + "<rsb:check attr=tag#2>[tag#2]</rsb:check>");
    assertEquals("red;blue;tag#1;tag#2;blue", FeedCallTest.console(dir + "/m.rsb", "-tag", "red", "-tag", "blue"));
  }

  @Test
  void cacheImportAndPipe() throws Exception {
    write("key.rst", "<rsb:script><rsb:cache key=k1/>v=[v]</rsb:script>");
    assertEquals("v=1", run("key.rst", "v", "1"));
    // The cache key k1 makes the second run print the first run's v=1 even though v is now 2.
    assertEquals("v=1", run("key.rst", "v", "2"));
    write("a.txt", "x");
    String cacheFile = dir.resolve("cache/out.xml").toString();
    String rss = write("rss.xml", "<rss xmlns:dc='http://purl.org/dc/elements/1.1/'><channel><title>c</title>"
        + "<item><title>t1</title><dc:creator>Al</dc:creator></item></channel></rss>");
    String script = write("f.rsb", "<rsb:script><rsb:cache file='" + cacheFile + "' duration=5/>"
        + "<rsb:call op=\"fileListDir?path=" + dir + "&mask=*.txt\"/><rsb:call op=\"feedGet?feed=" + rss + "\"/></rsb:script>");
    // The script's modification time is set a minute in the past, before the first run writes the
    // cache file.
    new File(script).setLastModified(System.currentTimeMillis() - 60000);
    String first = run("f.rsb");
    // Both outputs come out in one listing, and the feed item's dc:creator keeps its namespace
    // prefix.
    assertTrue(first.contains("name                      : a.txt") && first.contains("dc:creator                : Al"), first);
    write("b.txt", "y");
    // Adding b.txt leaves the second run's output unchanged, which shows it came from the file
    // cache; b.txt is then deleted so the later library listings see only a.txt.
    assertEquals(first, run("f.rsb"));
    new File(dir.toFile(), "b.txt").delete();
    // lib.rsb defines a script named hello that lists the folder.
    String lib = write("lib.rsb", "<rsb:script name=hello><rsb:info desc='Says hello.'/>"
        + "<rsb:call op=\"fileListDir?path=" + dir + "&mask=*.txt\"/></rsb:script>");
    write("i.rsb", "<rsb:import lib='" + lib + "' ns='urn:lib' prefix=lib/><rsb:call op='lib:hello'>op [name]</rsb:call>");
    // Imported with a namespace and a prefix, the script is called as lib:hello, and its body runs
    // once for a.txt.
    assertEquals("op a.txt", run("i.rsb"));
    write("j.rsb", "<rsb:import lib=lib.rsb/><rsb:call op='lib.hello'>op [name]</rsb:call>"
        + "<rsb:call op=fileRead file='" + dir + "/a.txt'>;[name][data]</rsb:call>");
    // Imported by a relative file name without a prefix, it is called as lib.hello. In the
    // fileRead body [name] is empty and [data] is the file content x, which gives ;x.
    assertEquals("op a.txt;x", run("j.rsb"));
    // rsb:pipe is refused with a message that names the keyword to use instead.
    assertEquals("The rsb:pipe keyword has been deprecated. Please change the script to use rsb:call.",
        message("p.rsb", "<rsb:pipe op=x/>"));
  }

  @Test
  void templateWithMaster() throws Exception {
    write("site/page.rst", "<p>Hi [who]</p>\n");
    write("site/.rst", "<html>\n<rsb:call op=\"[_master.content]\"/></html>");
    // In a console run the page prints only its own output, without the html of the .rst master
    // beside it.
    assertEquals("<p>Hi Al</p>\n", run("site/page.rst", "who", "Al"));
    RSBEngine engine = new RSBEngine(dir.toString(), dir.toString());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    engine.setTemplateStream(out);
    Hashtable in = new Hashtable();
    in.put("who", "Al");
    engine.setInput(in);
    ((ContextAdapter) engine.getContext()).getContext().getOrCreateInternal("_master").setSingleValue("content", "page.rst");
    // With _master.content set to page.rst by hand, running the master itself calls the page, so
    // the template stream gets the page wrapped in html.
    engine.call(dir.resolve("site/.rst").toString());
    assertEquals("<html>\n<p>Hi Al</p>\n</html>", out.toString());
  }

  @Test
  void keywordsInTheWrongPlace() throws Exception {
    // Each case gives the exact error text for a keyword in a parent where it is not allowed, or
    // with attributes it may not have.
    assertEquals("rsb:last can only be within rsb:call or rsb:enum.", message("l.rsb", "<rsb:try><rsb:last/></rsb:try>"));
    assertEquals("rsb:catch is not allowed as a child of rsb:check.", message("c.rsb", "<rsb:check attr=x><rsb:catch/></rsb:check>"));
    assertEquals("rsb:try should not have any attributes.", message("t.rsb", "<rsb:try x=1></rsb:try>"));
    assertEquals("rsb:else can only be within rsb:check.", message("e.rsb", "<rsb:call op=x><rsb:else/></rsb:call>"));
  }

  @Test
  void parserRules() throws Exception {
    assertEquals("Unknown keyword rsb:nope on line 2.", message("n.rsb", "\n<rsb:nope/>"));
    assertEquals("rsb:call of line 1 is not closed.", message("o.rsb", "<rsb:call op=x>"));
    assertTrue(message("m.rsb", "<rsb:try></rsb:call>").startsWith("The closing tag </rsb:call> on line 1 does not match <rsb:try>"));
    ScriptParser lax = new ScriptParser(write("lax.rsb", "<rsb:nope/>"));
    lax.strict = false;
    // With strict off, the unknown keyword does not raise an error, and the root's info is empty.
    lax.parse();
    assertEquals("", lax.root.info());
    // Unquoted values may hold bracketed expressions with spaces; blank text between tags is dropped.
    ScriptParser p = new ScriptParser(write("q.rsb", "<rsb:check value=[a | b(1, 2)]>\n</rsb:check>\n"));
    p.parse();
    // The check is the root's first child, and its first attribute keeps the whole bracketed text
    // as one value.
    ScriptNode check = (ScriptNode) p.root.getChildren().elementAt(0);
    assertEquals("[a | b(1, 2)]", ((ScriptAttribute) check.attributes.elementAt(0)).getValue());
    assertEquals(0, check.getChildren().size());
  }

  @Test
  void expressionRules() throws Exception {
    write("x.rst", "[name | GalteDex.ScriptTest$Wrap(\"<\", [tag])]|[\"lit\"]|[_input.name]|[missing]|a[b");
    // Trace: name piped through Wrap with "<" and [tag] gives <Ann>. A quoted literal prints lit,
    // _input.name prints Ann and an unknown name prints nothing. a[b, with no closing bracket,
    // stays plain text.
    assertEquals("<Ann>|lit|Ann||a[b", run("x.rst", "name", "Ann", "tag", ">"));
  }
}
