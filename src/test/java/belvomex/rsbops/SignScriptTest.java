/*
 * Checks script signing end to end: openssl makes an RSA key and a self-signed certificate in a
 * temporary directory, the engine signs a small script with the key, and the signed text is
 * verified with the certificate both as signed and after one word is changed. Each operation goes
 * through a helper that builds an input item from name/value pairs and keeps a copy of the first
 * item the operation pushes.
 */
package belvomex.rsbops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.RSBContext;
import belvomex.RSBEngine;
import belvomex.RSBItem;

/** rsbSignScript then rsbVerifyScript through the engine, with a key and certificate made by openssl. */
class SignScriptTest {

  @TempDir
  Path dir;

  /**
   * Pairs are read two at a time, so kv needs an even length, since an odd count throws on kv[i +
   * 1]. The callback copies each pushed item into a fresh one instead of keeping the item it is
   * handed, and got.get(0) throws if the operation pushes nothing.
   */
  RSBItem call(RSBContext ctx, String op, String... kv) {
    RSBItem in = ctx.createItem();
    for (int i = 0; i < kv.length; i += 2) {
      in.setAttr(kv[i], kv[i + 1]);
    }
    List<RSBItem> got = new ArrayList<>();
    ctx.call(op, in, item -> { RSBItem copy = ctx.createItem(); copy.copyFrom(item); got.add(copy); });
    return got.get(0);
  }

  @Test
  void signedScriptVerifiesAndATamperedOneFails() throws Exception {
    Process p = new ProcessBuilder("sh", "-c", "openssl genrsa -traditional -out key.pem 2048 && openssl req -x509 -key key.pem"
        + " -out cert.pem -days 2 -subj /CN=signer").directory(dir.toFile()).redirectErrorStream(true).start();
    // Reading all the merged output before waitFor drains the pipe, so openssl cannot block on a
    // full buffer and hang the test.
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    Files.write(dir.resolve("my.rsb"), "<rsb:set attr=\"greeting\" value=\"hello\"/>\n".getBytes("UTF-8"));
    RSBContext ctx = new RSBEngine(dir.toString(), dir.toString()).getContext();

    RSBItem signed = call(ctx, "rsbSignScript", "key", dir.resolve("key.pem").toString(),
        "file", dir.resolve("my.rsb").toString(), "other", "v1");
    assertTrue(signed.getAttr("data").contains("<!--rsb:signature "));
    assertEquals(64, signed.getAttr("hash").length());
    Files.write(dir.resolve("signed.rsb"), signed.getAttr("data").getBytes("UTF-8"));

    String cert = dir.resolve("cert.pem").toString();
    RSBItem ok = call(ctx, "rsbVerifyScript", "certificate", cert, "file", dir.resolve("signed.rsb").toString());
    assertEquals("SUCCESS", ok.getAttr("result"));
    // The verify call passes no other input, so the v1 that comes back must have been carried
    // inside the signed text.
    assertEquals("v1", ok.getAttr("other"));

    RSBItem bad = call(ctx, "rsbVerifyScript", "certificate", cert,
        "data", signed.getAttr("data").replace("hello", "howdy"));
    assertEquals("FAILURE", bad.getAttr("result"));
    assertEquals("The signature does not match the script.", bad.getAttr("reason"));
  }
}
