/*
 * Drives the file operations through the console entry point on a temp folder, reading results
 * back from disk with UTF-8 helpers. Each test runs a command through RSBConsoleTest.console and
 * checks both the printed output and the files left behind, including the error texts for missing
 * paths, for copying or moving a folder into itself, and for refusing to overwrite or create
 * folders when force is false.
 */
package belvomex.fileops;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.RSBConsoleTest;

/**
 * The file operations from the console, on a temp folder.
 */
public class FileOpsTest {

  @TempDir
  Path dir;

  /**
   * Returns what the console printed, error messages included, so tests can assert on them.
   */
  static String run(String... args) throws Exception {
    return RSBConsoleTest.console(args);
  }

  /**
   * Absolute path under the temp folder for a name relative to it.
   */
  String p(String name) {
    return dir.resolve(name).toString();
  }

  String read(String name) throws Exception {
    return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
  }

  void write(String name, String data) throws Exception {
    // Parent folders are created first, so nested names such as d/sub/three.txt can be written in
    // one call.
    Files.createDirectories(dir.resolve(name).getParent());
    Files.write(dir.resolve(name), data.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void writeAndAppend() throws Exception {
    run("fileWrite", "-file", p("a.txt"), "-data", "hello");
    // Append mode adds to the end; the next write without a mode replaces the whole content.
    run("fileWrite", "-file", p("a.txt"), "-data", " world", "-mode", "append");
    assertEquals("hello world", read("a.txt"));
    run("fileWrite", "-file", p("a.txt"), "-data", "new");
    assertEquals("new", read("a.txt"));
  }

  @Test
  void create() throws Exception {
    // fileCreate makes the missing sub folder itself, and its output names the created file.
    String out = run("fileCreate", "-file", p("sub/c.txt"), "-data", "made");
    assertEquals("made", read("sub/c.txt"));
    assertTrue(out.contains("c.txt"), out);
  }

  @Test
  void readWhole() throws Exception {
    write("r.txt", "line one\nline two");
    String out = run("fileRead", "-file", p("r.txt"));
    assertTrue(out.contains("line one") && out.contains("line two"), out);
  }

  @Test
  void readByLines() throws Exception {
    write("l.txt", "alpha\nbeta\ngamma");
    String out = run("fileReadLine", "-file", p("l.txt"));
    assertTrue(out.contains("alpha") && out.contains("beta") && out.contains("gamma"), out);
    // Lines must come out in file order, not only all be present.
    assertTrue(out.indexOf("alpha") < out.indexOf("beta") && out.indexOf("beta") < out.indexOf("gamma"), out);
  }

  @Test
  void makeDir() throws Exception {
    run("fileMakeDir", "-path", p("x/y/z"));
    assertTrue(Files.isDirectory(dir.resolve("x/y/z")));
  }

  @Test
  void listDirWithMaskAndRecursion() throws Exception {
    write("d/one.txt", "1");
    write("d/two.log", "2");
    write("d/sub/three.txt", "3");
    // Without recurse only the top folder is listed, so three.txt in sub is absent even though it
    // matches the mask.
    String flat = run("fileListDir", "-path", p("d"), "-mask", "*.txt");
    assertTrue(flat.contains("one.txt") && !flat.contains("two.log") && !flat.contains("three.txt"), flat);
    String deep = run("fileListDir", "-path", p("d"), "-mask", "*.txt", "-recurse", "true");
    assertTrue(deep.contains("one.txt") && deep.contains("three.txt") && !deep.contains("two.log"), deep);
  }

  @Test
  void copyFileAndFolder() throws Exception {
    write("s/f.txt", "copied");
    write("s/in/g.txt", "deep");
    run("fileCopy", "-source", p("s/f.txt"), "-destination", p("t/f.txt"));
    assertEquals("copied", read("t/f.txt"));
    // A folder copy with recurse brings the nested in/g.txt along; the next assertion shows the
    // source is kept.
    run("fileCopy", "-source", p("s"), "-destination", p("s2"), "-recurse", "true");
    assertEquals("deep", read("s2/in/g.txt"));
    assertTrue(Files.exists(dir.resolve("s/f.txt")));
    // Copying a folder into its own subfolder is refused with a message, and no nested copy is
    // created.
    String out = run("fileCopy", "-source", p("s"), "-destination", p("s/in"), "-recurse", "true");
    assertTrue(out.contains("inside the source") && !Files.exists(dir.resolve("s/in/in")), out);
  }

  @Test
  void moveFileAndFolder() throws Exception {
    write("m/f.txt", "moved");
    write("m/in/g.txt", "deep");
    run("fileMove", "-source", p("m/f.txt"), "-destination", p("n/f.txt"));
    assertEquals("moved", read("n/f.txt"));
    assertFalse(Files.exists(dir.resolve("m/f.txt")));
    // Moving the whole folder brings nested files along and removes the source folder.
    run("fileMove", "-source", p("m"), "-destination", p("m2"));
    assertEquals("deep", read("m2/in/g.txt"));
    assertFalse(Files.exists(dir.resolve("m")));
    // The refused move leaves the folder's content where it was, as the last assertion checks.
    String out = run("fileMove", "-source", p("m2"), "-destination", p("m2/in"));
    assertTrue(out.contains("inside the source") && !Files.exists(dir.resolve("m2/in/in")), out);
    assertEquals("deep", read("m2/in/g.txt"));
  }

  @Test
  void deleteFileAndFolder() throws Exception {
    write("del/f.txt", "x");
    write("del/in/g.txt", "y");
    run("fileDelete", "-file", p("del/f.txt"));
    assertFalse(Files.exists(dir.resolve("del/f.txt")));
    // A folder that still holds files and a subfolder is removed as a whole.
    run("fileDelete", "-file", p("del"));
    assertFalse(Files.exists(dir.resolve("del")));
  }

  @Test
  void missingFileGivesTheOperationsError() throws Exception {
    String out = run("fileRead", "-file", p("nope.txt"));
    assertTrue(out.contains("nope.txt"), out);
    // The message comes without stack trace lines.
    assertFalse(out.contains("\tat "), out);
    out = run("fileDelete", "-file", p("gone"));
    assertTrue(out.contains("could not be found"), out);
    out = run("fileListDir", "-path", p("gone"));
    assertTrue(out.contains("does not exist"), out);
    // an empty path stays empty, not the working folder
    out = run("fileMakeDir", "-path", "");
    assertTrue(out.contains("invalid path was specified"), out);
  }

  @Test
  void noForceKeepsAnExistingFileAndNeedsTheFolder() throws Exception {
    write("k/f.txt", "new");
    write("k/old.txt", "old");
    // With force false an existing target keeps its content and the output says it cannot
    // overwrite.
    String out = run("fileCopy", "-source", p("k/f.txt"), "-destination", p("k/old.txt"), "-force", "false");
    assertEquals("old", read("k/old.txt"));
    assertTrue(out.contains("Cannot overwrite"), out);
    // With force false a missing parent folder is not created, so nothing is written.
    run("fileCreate", "-file", p("none/c.txt"), "-data", "x", "-force", "false");
    assertFalse(Files.exists(dir.resolve("none")));
  }

  @Test
  void copyWithAMaskInThePathAndWithoutRecursion() throws Exception {
    write("w/a.txt", "a");
    write("w/b.log", "b");
    write("w/in/c.txt", "c");
    // A mask in the last path part picks only matching files, and without recurse the in subfolder
    // is skipped.
    run("fileCopy", "-source", p("w") + File.separator + "*.txt", "-destination", p("w2"));
    assertTrue(Files.exists(dir.resolve("w2/a.txt")));
    assertFalse(Files.exists(dir.resolve("w2/b.log")));
    assertFalse(Files.exists(dir.resolve("w2/in/c.txt")));
  }

  @Test
  void receiveWritesItsDataOutsideARequest() throws Exception {
    // These parameter names are capitalized; the data arrives base64-encoded and the file holds
    // the decoded text.
    run("fileReceive", "-File", p("up.bin"), "-Data", "aGVsbG8=", "-Encoding", "base64");
    assertEquals("hello", read("up.bin"));
    String out = run("fileReceive", "-File", p("up.bin")); // no data: an error, the file stays
    assertTrue(out.contains("File contents must be specified"), out);
    assertEquals("hello", read("up.bin"));
  }
}
