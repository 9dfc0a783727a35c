/*
 * Tests the timer operations from the console, all in one JVM, so a timer started by one call is
 * seen by later list, get and stop calls. Timers run a script made by script, which calls
 * fileWrite to put ran in a marker file. The tests poll with waitFor for the marker, or for
 * Success or Timeout. in a log, instead of sleeping for a fixed time. The cases cover a repeating
 * timer, a run count of one, a request to a server that never answers, and a zero interval.
 */
package belvomex.timerops;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.RSBConsoleTest;

/**
 * The timer operations from the console, in one JVM: a started timer really runs its script.
 */
public class TimerTest {

  @TempDir
  Path dir;

  static String run(String... args) throws Exception {
    return RSBConsoleTest.console(args);
  }

  // A script that writes "ran" to the marker file through fileWrite.
  public static String script(Path s, Path marker) throws Exception {
    // Single quotes around op let the attribute hold the query string, whose arguments are the
    // marker path and data=ran.
    Files.write(s, ("<rsb:script><rsb:call op='fileWrite?file=" + marker + "&data=ran'/></rsb:script>").getBytes(StandardCharsets.UTF_8));
    return s.toString();
  }

  // Waits up to 10 s for the file to hold the text.
  public static void waitFor(Path p, String text) throws Exception {
    // 100 tries 100 ms apart make the 10 s; on running out it returns quietly and leaves the
    // caller's assertions to fail.
    for (int i = 0; i < 100 && !(Files.exists(p) && new String(Files.readAllBytes(p), StandardCharsets.UTF_8).contains(text)); i++)
      Thread.sleep(100);
  }

  @Test
  void startListGetStop() throws Exception {
    Path marker = dir.resolve("tick.txt");
    String url = script(dir.resolve("tick.rsb"), marker);
    // 0.02 minutes: every 1.2 seconds.
    assertTrue(run("timerStart", "-url", url, "-interval", "0.02", "-logfile", dir.resolve("t.log").toString()).contains("True"));
    assertTrue(run("timerList").contains(url));
    String got = run("timerGet", "-url", url);
    assertTrue(got.contains("0.02") && got.contains(url), got);
    waitFor(dir.resolve("t.log"), "Success");
    run("timerStop", "-url", url);
    assertFalse(run("timerList").contains(url));
    assertEquals("ran", new String(Files.readAllBytes(marker), StandardCharsets.UTF_8));
    assertTrue(new String(Files.readAllBytes(dir.resolve("t.log")), StandardCharsets.UTF_8).contains("Success"));
  }

  @Test
  void runCountStopsTheTimer() throws Exception {
    Path marker = dir.resolve("once.txt");
    String url = script(dir.resolve("once.rsb"), marker);
    // 0.01 minutes is 0.6 s. With -runcount 1 the timer is expected to remove itself after one
    // run, so the loop polls timerList for up to 5 s.
    run("timerStart", "-url", url, "-interval", "0.01", "-runcount", "1");
    waitFor(marker, "ran");
    for (int i = 0; i < 50 && run("timerList").contains(url); i++)
      Thread.sleep(100);
    assertTrue(Files.exists(marker));
    assertFalse(run("timerList").contains(url));
  }

  @Test
  void timeoutEndsASlowRequest() throws Exception {
    // A loopback server that takes the connection and never answers.
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Path log = dir.resolve("slow.log");
      run("timerStart", "-url", "http://127.0.0.1:" + server.getLocalPort() + "/feed.xml", "-interval", "0.01",
          "-timeout", "1", "-runcount", "1", "-logfile", log.toString());
      waitFor(log, "Timeout.");
      assertTrue(Files.exists(log) && new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("Timeout."));
    }
  }

  @Test
  void badIntervalGivesItsError() throws Exception {
    // A zero interval is refused at start, so nothing for x.rsb gets listed; the script file is
    // never written.
    String out = run("timerStart", "-url", dir.resolve("x.rsb").toString(), "-interval", "0");
    assertTrue(out.contains("Interval should be greater than zero."), out);
    assertFalse(run("timerList").contains("x.rsb"));
  }
}
