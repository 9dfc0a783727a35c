/*
 * Tests the scheduler operations through the console and the cron matching in CronNextTime. The
 * console tests start a named task whose script writes a marker file, read it back with list or
 * get, and stop it. Every call runs in one JVM and so shares one task registry, and each console
 * test stops the task it started. The unit tests pass fixed dates to matchesDateFields,
 * matchesDate and nextRunTime, giving the fields in the order minutes, hours, day of month, month
 * and day of week.
 */
package belvomex.schedulerops;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.RSBConsoleTest;
import belvomex.timerops.TimerTest;

/**
 * The scheduler operations from the console (one JVM, so one task registry), and the cron rules.
 */
public class SchedulerTest {

  @TempDir
  Path dir;

  static String run(String... args) throws Exception {
    return RSBConsoleTest.console(args);
  }

  // A script that writes "ran" to the marker file through fileWrite.
  String script(Path marker) throws Exception {
    return TimerTest.script(dir.resolve("task.rsb"), marker);
  }

  /**
   * Calendar months count from zero, so mo - 1 lets callers write 1 to 12; at(2024, 3, 15, 10, 30)
   * is 15 March 2024 at 10:30 in the default time zone.
   */
  static Date at(int y, int mo, int d, int h, int mi) {
    return new GregorianCalendar(y, mo - 1, d, h, mi).getTime();
  }

  @Test
  void startListGetStop() throws Exception {
    String url = script(dir.resolve("never.txt"));
    // Every fifth minute, hours 9 through 17, Monday to Friday; the console prints True when the
    // start succeeds.
    assertTrue(run("schedulerStart", "-name", "t1", "-url", url, "-minutes", "*/5", "-hours", "9-17", "-daysofweek", "MON-FRI").contains("True"));
    String list = run("schedulerListTasks");
    assertTrue(list.contains("t1") && list.contains(url), list);
    String got = run("schedulerGet", "-name", "t1");
    // The get output shows the minute and hour fields side by side, separated by a space, along
    // with the Started state.
    assertTrue(got.contains("*/5 9-17") && got.contains("MON-FRI") && got.contains("Started"), got);
    assertTrue(run("schedulerStop", "-name", "t1").contains("True"));
    assertFalse(run("schedulerListTasks").contains("t1"));
  }

  @Test
  void runNowRunsTheScript() throws Exception {
    Path marker = dir.resolve("now.txt");
    Path log = dir.resolve("now.log");
    // @runnow runs the script at once, so the test waits up to 10 s for Success in the log instead
    // of for a clock time.
    run("schedulerStart", "-name", "now", "-url", script(marker), "-special", "@runnow", "-logfile", log.toString());
    TimerTest.waitFor(log, "Success");
    run("schedulerStop", "-name", "now");
    assertEquals("ran", new String(Files.readAllBytes(marker), StandardCharsets.UTF_8));
    assertTrue(new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("Success"));
  }

  @Test
  void badCronGivesItsError() throws Exception {
    // The start output is not checked; the parse error for minute x is read back from
    // schedulerGet.
    run("schedulerStart", "-name", "bad", "-url", script(dir.resolve("x.txt")), "-minutes", "x");
    String got = run("schedulerGet", "-name", "bad");
    run("schedulerStop", "-name", "bad");
    assertTrue(got.contains("Invalid special character x"), got);
  }

  @Test
  void nextRunWithBothDayFields() throws Exception {
    String url = script(dir.resolve("never.txt"));
    // Midnight on tomorrow's weekday or on the day of month two days later: tomorrow comes first.
    LocalDate tomorrow = LocalDate.now().plusDays(1);
    // getValue() % 7 turns ISO Monday 1 through Sunday 7 into 1 to 6 with Sunday 0, so a Sunday
    // tomorrow gives 0. The assertion holds only if a date matching either day field counts as a
    // match.
    run("schedulerStart", "-name", "both", "-url", url, "-minutes", "0", "-hours", "0",
        "-daysofmonth", "" + tomorrow.plusDays(2).getDayOfMonth(), "-daysofweek", "" + tomorrow.getDayOfWeek().getValue() % 7);
    String both = run("schedulerGet", "-name", "both");
    run("schedulerStop", "-name", "both");
    assertTrue(both.contains(tomorrow + " 00:00:00"), both);
  }

  @Test
  void stepsRangesAndLists() {
    assertTrue(CronNextTime.matchesDateFields(at(2024, 3, 15, 10, 30), "*/15", "*", "*", "*", "?"));
    assertFalse(CronNextTime.matchesDateFields(at(2024, 3, 15, 10, 31), "*/15", "*", "*", "*", "?"));
    assertTrue(CronNextTime.matchesDateFields(at(2024, 3, 15, 10, 6), "1/5", "*", "*", "*", "?"));
    assertFalse(CronNextTime.matchesDateFields(at(2024, 3, 15, 8, 0), "0", "9-17", "*", "*", "?"));
    assertTrue(CronNextTime.matchesDateFields(at(2024, 3, 15, 17, 0), "0", "9-17", "*", "*", "?"));
    assertTrue(CronNextTime.matchesDateFields(at(2024, 3, 15, 10, 40), "0,20,40", "*", "*", "*", "?"));
    assertFalse(CronNextTime.matchesDateFields(at(2024, 3, 15, 10, 41), "0,20,40", "*", "*", "*", "?"));
    // Month names work inside ranges: JAN-JUL takes in July but not August.
    assertTrue(CronNextTime.matchesDateFields(at(2024, 7, 1, 0, 0), "0", "0", "1", "JAN-JUL", "?"));
    assertFalse(CronNextTime.matchesDateFields(at(2024, 8, 1, 0, 0), "0", "0", "1", "JAN-JUL", "?"));
  }

  @Test
  void daysOfWeekAndMonthEnds() {
    // 2024-03-15 is a Friday, the 16th a Saturday.
    assertTrue(CronNextTime.matchesDateFields(at(2024, 3, 15, 12, 0), "0", "12", "?", "*", "MON-FRI"));
    assertFalse(CronNextTime.matchesDateFields(at(2024, 3, 16, 12, 0), "0", "12", "?", "*", "MON-FRI"));
    // L is the month's last day, so it follows leap years: 29 Feb 2024 and 28 Feb 2023 match, but
    // 28 Feb 2024 does not.
    assertTrue(CronNextTime.matchesDateFields(at(2024, 2, 29, 0, 0), "0", "0", "L", "*", "?"));
    assertFalse(CronNextTime.matchesDateFields(at(2024, 2, 28, 0, 0), "0", "0", "L", "*", "?"));
    assertTrue(CronNextTime.matchesDateFields(at(2023, 2, 28, 0, 0), "0", "0", "L", "*", "?"));
    // 5L: the month's last Friday (2024-03-29, not the 22nd).
    assertTrue(CronNextTime.matchesDateFields(at(2024, 3, 29, 12, 0), "0", "12", "?", "*", "5L"));
    assertFalse(CronNextTime.matchesDateFields(at(2024, 3, 22, 12, 0), "0", "12", "?", "*", "5L"));
    // @daily matches midnight and not a minute later.
    assertTrue(CronNextTime.matchesDate(at(2024, 3, 15, 0, 0), "@daily"));
    assertFalse(CronNextTime.matchesDate(at(2024, 3, 15, 0, 1), "@daily"));
  }

  @Test
  void nextRunTimeAndBadFields() {
    Calendar next = new GregorianCalendar();
    // The next 1 January at midnight strictly after now, which always falls in the coming year.
    next.setTime(CronNextTime.nextRunTime("0", "0", "1", "JAN", "?"));
    assertTrue(next.getTime().after(new Date()));
    assertEquals(Calendar.JANUARY, next.get(Calendar.MONTH));
    assertEquals(1, next.get(Calendar.DAY_OF_MONTH));
    // Neither value can be negative, so a sum of zero checks that both the hour and the minute are
    // zero.
    assertEquals(0, next.get(Calendar.HOUR_OF_DAY) + next.get(Calendar.MINUTE));
    // ? in both day fields is refused, and the message quotes the character.
    Exception e = assertThrows(Exception.class, () -> CronNextTime.matchesDateFields(new Date(), "0", "0", "?", "*", "?"));
    assertTrue(e.getMessage().contains("'?'"), e.getMessage());
  }
}
