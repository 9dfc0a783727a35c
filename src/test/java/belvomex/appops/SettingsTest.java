/*
 * Drives the appSetSettings, appGetSettings and appDeleteSettings operations through the console
 * against database files in the temporary folder. The tests check that settings are stored, read
 * back, replaced and deleted, kept apart by app and by the -other value, and refused when -app or
 * -conn is missing. Each test uses its own database file.
 */
package belvomex.appops;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.RSBConsoleTest;

/**
 * Application settings in a SQLite file, from the console.
 */
public class SettingsTest {

  @TempDir
  Path dir;

  static String run(String... args) throws Exception {
    return RSBConsoleTest.console(args);
  }

  @Test
  void setGetAndDelete() throws Exception {
    String conn = "jdbc:sqlite:" + dir.resolve("s.db");
    // The -rec: prefix marks each setting as a name and value; here the connection is a full
    // jdbc:sqlite URL.
    run("appSetSettings", "-app", "a", "-conn", conn, "-rec:color", "red", "-rec:size", "big");
    String out = run("appGetSettings", "-app", "a", "-conn", conn);
    assertTrue(out.contains("color") && out.contains("red") && out.contains("big"), out);
    run("appDeleteSettings", "-app", "a", "-conn", conn);
    out = run("appGetSettings", "-app", "a", "-conn", conn);
    assertFalse(out.contains("red"), out);
  }

  @Test
  void multiValuedSettingInADatabaseFile() throws Exception {
    // A bare file path is given as the connection, unlike the jdbc:sqlite URL in setGetAndDelete.
    String conn = dir.resolve("m.db").toString();
    // Repeating -rec:color stores both values under one setting.
    run("appSetSettings", "-app", "a", "-conn", conn, "-rec:color", "red", "-rec:color", "blue");
    String out = run("appGetSettings", "-app", "a", "-conn", conn);
    assertTrue(out.contains("red") && out.contains("blue"), out);
    run("appSetSettings", "-app", "a", "-conn", conn, "-rec:color", "green");
    out = run("appGetSettings", "-app", "a", "-conn", conn);
    // A later set with one value replaces the whole list, so blue is gone.
    assertTrue(out.contains("green") && !out.contains("blue"), out);
  }

  @Test
  void otherAppsAndOtherConfigsAreApart() throws Exception {
    String conn = dir.resolve("o.db").toString();
    run("appSetSettings", "-app", "a", "-conn", conn, "-rec:color", "red");
    run("appSetSettings", "-app", "b", "-conn", conn, "-rec:color", "blue");
    run("appSetSettings", "-app", "a", "-other", "test", "-conn", conn, "-rec:color", "pink");
    String out = run("appGetSettings", "-app", "a", "-conn", conn);
    // App b's blue and the pink of -other test are not returned when app a is read without -other.
    assertTrue(out.contains("red") && !out.contains("blue") && !out.contains("pink"), out);
  }

  @Test
  void missingAppOrConnGivesTheWarning() throws Exception {
    // A missing -conn and a missing -app give the same warning.
    assertTrue(run("appSetSettings", "-app", "a", "-rec:color", "red").contains("The app name and connection string must be set."));
    assertTrue(run("appGetSettings", "-conn", dir.resolve("x.db").toString()).contains("The app name and connection string must be set."));
  }
}
