/*
 * Exposes the scheduler's DateTime as a public type, adding now() from the current clock and a
 * toString that formats toDate() as year-month-day and 24-hour time in the default time zone.
 */
package core;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The scheduler's DateTime, public, with now() and a readable toString().
 */
public class CoreDateTime extends belvomex.schedulerops.DateTime {

    public CoreDateTime(Date date) {
        super(date);
    }

    public CoreDateTime(int year, int month, int day, int hour, int minute, int second) {
        super(year, month, day, hour, minute, second);
    }

    public static CoreDateTime now() {
        return new CoreDateTime(new Date());
    }

    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(toDate());
    }
}
