/*
 * Calls the console's main with given arguments and captures what it prints, to check the usage
 * text, a table run of fileListDir and the help of an operation.
 */
package belvomex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RSBConsoleTest {
  @TempDir
  Path dir;

  /**
   * System.out is swapped for a UTF-8 buffer only while main runs and is restored in finally, even
   * if main throws; other test classes reuse this helper.
   */
  public static String console(String... args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      RSBConsole.main(args);
    } finally {
      System.setOut(old);
    }
    return out.toString("UTF-8");
  }

  @Test
  void usage() throws Exception {
    assertTrue(console().contains("FeedHub Console Usage"));
    assertTrue(console("-h").contains(" version "));
  }

  @Test
  void runsOperation() throws Exception {
    File f = dir.resolve("a.txt").toFile();
    Files.write(f.toPath(), "hello feeds".getBytes("UTF-8"));
    String table = console("fileListDir", "-path", dir.toString(), "@ctable", "@csize", "12");
    // @csize 12 gives a column width of 12, so the five characters of a.txt follow seven spaces.
    assertTrue(table.contains("       a.txt"), table);
  }

  @Test
  void help() throws Exception {
    String info = console("fileRead", "--help");
    assertTrue(info.contains("Inputs:") && info.contains("encoding") && info.contains("Outputs:"), info);
    // An unknown operation prints a not-found message instead of help.
    assertTrue(console("noSuchOp", "-x", "1").contains("The operation 'noSuchOp' could not be found."));
    // a file:// feed has no remote help to ask for
    String feed = console(dir.resolve("f.xml").toUri().toString(), "--help");
    assertTrue(feed.contains("Inputs:"), feed);
  }
}
