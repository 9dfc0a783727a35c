/*
 * Embeds the engine directly: inputs go in as a Hashtable, operations are called through its
 * context with a callback for each item, and an absent event leaves no result.
 */
package belvomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RSBEngineTest {
  @TempDir
  Path dir;

  @Test
  void embedding() throws Exception {
    File f = dir.resolve("notes.txt").toFile();
    Files.write(f.toPath(), "one note".getBytes("UTF-8"));
    RSBEngine engine = new RSBEngine(dir.toString(), dir.toString());
    Hashtable input = new Hashtable();
    input.put("file", f.getPath());
    // A list value becomes a multi-valued input, which the context counts as 3 under the name
    // tag#.
    input.put("tag", new ArrayList(List.of("a", "b", "c")));
    engine.setInput(input);
    RSBContext ctx = engine.getContext();
    assertEquals(3, ctx.getInputCount("tag#"));
    List<String> got = new ArrayList<>();
    // The callback runs once for each output item; fileRead gives one item whose data attribute is
    // the file text.
    ctx.call("fileRead", ctx.getInputItem(), item -> got.add(item.getAttr("data")));
    assertEquals(List.of("one note"), got);
  }

  @Test
  void missingEventHasNoResult() {
    RSBEngine engine = new RSBEngine(dir.toString(), null);
    engine.callEventSync("profile", engine.createItem());
    // The temporary folder holds no profile event script, so getLastResult stays null.
    assertNull(engine.getLastResult());
  }
}
