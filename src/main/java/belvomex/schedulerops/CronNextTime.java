package belvomex.schedulerops;

import java.util.Date;
import java.util.Hashtable;

/**
 * Computes and matches five-field cron schedules by stepping a DateTime forward by month, then
 * day, then hour, then minute.
 */
public class CronNextTime
{
    /**
     * Parsed expressions are shared by every caller. They are keyed by the raw string or by the
     * trimmed fields joined with single spaces, and entries are never removed.
     */
    private static Hashtable cache = new Hashtable();
    /**
     * This flag is process-wide: only the first isDue check of any reboot expression returns true,
     * whichever task makes it.
     */
    private static boolean firstRun = true;

    private static CronExpression parseExpression(String cron)
    {
        // sneakyThrow never returns; the leading throw only lets the compiler treat this branch as
        // ending.
        if( StringUtils.isBlank(cron) )
            throw sneakyThrow(new Exception("The cron expression must be specified."));

        CronExpression parsed = null;

        if( cache.containsKey(cron) )
            parsed = (CronExpression)cache.get(cron);
        else
        {
            try { parsed = new CronExpression(cron); } catch (Exception e) { throw sneakyThrow(e); }
            cache.put(cron, parsed);
        }

        return parsed;
    }

    private static CronExpression parseFields(String minutes, String hours, String daysOfMonth, String months, String daysOfWeek)
    {
        if( StringUtils.isBlank(minutes) || StringUtils.isBlank(hours) ||
            StringUtils.isBlank(daysOfMonth) || StringUtils.isBlank(months) ||
            StringUtils.isBlank(daysOfWeek) )
            throw sneakyThrow(new Exception("The minutes, hours, daysOfMonth, months and daysOfWeek fields must be specified."));

        minutes = minutes.trim();
        hours = hours.trim();
        daysOfMonth = daysOfMonth.trim();
        months = months.trim();
        daysOfWeek = daysOfWeek.trim();
        // The key has the same space-joined shape as a full expression, so an entry that
        // parseExpression stored for identical text is reused.
        String key = minutes + " " + hours + " " + daysOfMonth + " " + months + " " + daysOfWeek;

        CronExpression parsed = null;

        if( cache.containsKey(key) )
            parsed = (CronExpression)cache.get(key);
        else
        {
            try { parsed = new CronExpression(minutes, hours, daysOfMonth, months, daysOfWeek); } catch (Exception e) { throw sneakyThrow(e); }
            cache.put(key, parsed);
        }

        return parsed;
    }

    private static boolean isDue(DateTime date, CronExpression cron)
    {
        if( cron.isReboot() )
        {
            if( firstRun )
            {
                firstRun = false;
                return true;
            }
            else
                return false;
        }

        // computeNext starts at the next whole minute, so stepping back one minute lets the
        // current minute itself be found. Example: at 10:05:30 the search starts at 10:05:00, and
        // a match there is not after 10:05:30, so the task is due. The date is restored before
        // comparing.
        date.addMinutes(-1);
        DateTime next = computeNext(date, cron);
        date.addMinutes(1);

        if( next != null && date.compareWith(next) != -1 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static DateTime nextMonth(DateTime date, CronExpression cron, boolean isInitial)
    {
        int[] months = cron.getMonths();

        int nextMonth = date.getMonth();
        int add = 0;
        // Month flags are indexed 1 to 12, and at least one must be set for this loop to end.
        while( months[nextMonth] == 0 )
        {
            nextMonth = (nextMonth == 12) ? 1 : (nextMonth + 1);
            add += 1;
        }

        // On the first pass, a move to a later month starts that month at day 1, 00:00. Example:
        // 15 March 10:30 with only June set gives add 3 and 1 June 00:00.
        if( add != 0 && isInitial )
        {
            date.addDays(-date.getDayOfMonth() + 1);
            date.addHours(-date.getHour());
            date.addMinutes(-date.getMinute());
        }

        date.addMonths(add);
        return date;
    }

    private static DateTime nextDay(DateTime date, CronExpression cron, boolean isInitial)
    {
        int[] daysOfMonth = cron.getDaysOfMonth();
        int[] daysOfWeek = cron.getDaysOfWeek();
        DateTime nextByDay = null;
        DateTime nextByWeek = null;
        // The day-of-week search, too, checks later days from 00:00, even when the day-of-month
        // search has already left the starting day.
        boolean isInitialByWeek = isInitial;

        // A zero in the last slot makes the day-of-month field apply; the two slots before it hold
        // nextDayByMonth and nextDayByWeek.
        if( daysOfMonth[daysOfMonth.length - 1] == 0 )
        {
            nextByDay = new DateTime(date.toDate());
            int nextDayByMonth = daysOfMonth[daysOfMonth.length - 2] - 1;
            int nextDayByWeek = daysOfMonth[daysOfMonth.length - 3];
            while( true )
            {
                int lastDay = nextByDay.getMaxDayOfMonth();
                int d = nextByDay.getDayOfMonth();
                int dw = nextByDay.getDayOfWeek();

                // With both set, this matches the last day if its day-of-week is 1 to 5, or a
                // day-of-week 5 day within the final three days.
                if( nextDayByMonth > -1 && nextDayByWeek > 0 )
                {
                    if( lastDay - d > 2 || dw < 1 || dw > 5 || ( dw != 5 && lastDay != d ) )
                    {
                    }
                    else
                        break;
                }
                else if( nextDayByMonth > -1 )
                {
                    // Counts back from the month end: nL stores n+1, so L and 1L give 1 and match the
                    // last day, and 2L gives 2 and matches the day before it.
                    if( d != lastDay - nextDayByMonth + 1 )
                    {
                    }
                    else
                        break;
                }
                else if( nextDayByWeek > 0 )
                {
                    // Matches the target day when its day-of-week is 1 to 5. Otherwise it matches
                    // a value-1 day one day after it (two only when the target is the 1st), or a
                    // value-5 day one day before it (two only when the target is the last day).
                    int off_day = nextDayByWeek - d;
                    if( off_day > 2 || off_day < -2 )
                    {
                    }
                    else if( ( dw >= 1 && dw <= 5 && off_day == 0 ) ||
                        ( dw == 1 && ( ( off_day == -2 && d == 3 ) || off_day == -1 ) ) ||
                        ( dw == 5 && ( ( off_day == 2 && d == lastDay - 2 ) || off_day == 1 ) ) )
                        break;
                }
                else if( daysOfMonth[d] != 0 )
                    break;

                // Once the search leaves the starting day, later days are checked from 00:00.
                if( isInitial )
                {
                    nextByDay.addHours(-nextByDay.getHour());
                    nextByDay.addMinutes(-nextByDay.getMinute());
                    isInitial = false;
                }
                nextByDay.addDays(1);

                // Crossing a month end re-applies the month flags to the new month.
                if( d == lastDay )
                    nextByDay = nextMonth(nextByDay, cron, false);
            }
        }

        if( daysOfWeek[daysOfWeek.length - 1] == 0 )
        {
            nextByWeek = new DateTime(date.toDate());
            int nextDayByMonth = daysOfWeek[daysOfWeek.length - 2] - 1;
            int nextDayByWeek = daysOfWeek[daysOfWeek.length - 3];
            while( true )
            {
                int lastDay = nextByWeek.getMaxDayOfMonth();
                int dayOfWeekInMonth = nextByWeek.getDayOfWeekInMonth();
                int d = nextByWeek.getDayOfWeek();
                int m = nextByWeek.getDayOfMonth();
                if( nextDayByMonth > -1 )
                {
                    // Matches that day-of-week only within the month's last seven days.
                    if( nextDayByMonth == d && lastDay - m < 7 )
                        break;
                }
                else if( nextDayByWeek > 0 )
                {
                    if( nextDayByWeek == dayOfWeekInMonth && daysOfWeek[d] != 0 )
                        break;
                }
                else if( daysOfWeek[d] != 0 )
                    break;

                if( isInitialByWeek )
                {
                    nextByWeek.addHours(-nextByWeek.getHour());
                    nextByWeek.addMinutes(-nextByWeek.getMinute());
                    isInitialByWeek = false;
                }
                nextByWeek.addDays(1);

                if( m == lastDay )
                    nextByWeek = nextMonth(nextByWeek, cron, false);
            }
        }

        // When both fields apply the earlier candidate wins; when neither applies the result is
        // null.
        if( nextByWeek == null )
            return nextByDay;
        if( nextByDay == null )
            return nextByWeek;
        return nextByDay.compareWith(nextByWeek) > 0 ? nextByWeek : nextByDay;
    }

    private static DateTime nextHour(DateTime date, CronExpression cron, boolean isInitial)
    {
        int[] hours = cron.getHours();

        int nextHour = date.getHour();
        int add = 0;
        while( hours[nextHour] == 0 )
        {
            nextHour = (nextHour == 23) ? 0 : (nextHour + 1);
            add += 1;
        }

        if( add != 0 && isInitial )
            date.addMinutes(-date.getMinute());

        date.addHours(add);

        // This is true only after wrapping past 23: from hour h the result is (h + add) mod 24,
        // which is below add only after a wrap. Example: 22:00 with only 3 set gives add 5 and 3 <
        // 5, so the day is re-checked.
        if( nextHour < add )
            date = nextDay(date, cron, false);

        return date;
    }

    private static DateTime nextMinute(DateTime date, CronExpression cron)
    {
        int[] minutes = cron.getMinutes();

        int nextMinute = date.getMinute();
        int add = 0;
        while( minutes[nextMinute] == 0 )
        {
            nextMinute = (nextMinute == 59) ? 0 : (nextMinute + 1);
            add += 1;
        }

        date.addMinutes(add);

        // Same wrap test for minutes past 59; the hour and then the day are re-checked.
        if( nextMinute < add )
            date = nextHour(date, cron, false);

        return date;
    }

    private static DateTime findNext(CronExpression cron)
    {
        DateTime current = new DateTime();
        return computeNext(current, cron);
    }

    private static DateTime computeNext(DateTime current, CronExpression cron)
    {
        if( cron.isReboot() )
            return null;

        DateTime next = new DateTime(current.toDate());
        // Truncating the seconds and adding a minute makes the result strictly later than current.
        next.addSeconds(-next.getSecond());
        next.addMinutes(1);

        // Steps run coarse to fine: a coarser step may zero the finer fields, and a finer step
        // that wraps calls back to the coarser one.
        next = nextMonth(next, cron, true);
        next = nextDay(next, cron, true);
        next = nextHour(next, cron, true);
        next = nextMinute(next, cron);

        return next;
    }

    /**
     * This method will find the next executing time by the cron expression.
     *
     * @param minutes the minutes field of the cron expression.
     * @param hours the hours field of the cron expression.
     * @param daysOfMonth the days of the month field of the cron expression.
     * @param months the months field of the cron expression.
     * @param daysOfWeek the days of the week field of the cron expression.
     *
     * @return the next executing time by the cron expression.
     *
     * @throws Exception if one of the fields is not specified.
     */
    public static Date nextRunTime(String minutes, String hours, String daysOfMonth, String months, String daysOfWeek)
    {
        DateTime nd = findNext(parseFields(minutes, hours, daysOfMonth, months, daysOfWeek));

        // Reboot expressions have no next time, so 1970-01-01 00:00:00 is returned instead.
        return (nd == null ? (new DateTime(1970, 1, 1, 0, 0, 0)).toDate() : nd.toDate());
    }

    /**
     * This method will find the next executing time by the cron-expression string, an @ shortcut
     * included; it returns what nextRunTime with the five fields returns.
     *
     * @param cron the cron-expression string.
     */
    public static Date nextRunTime(String cron)
    {
        DateTime nd = findNext(parseExpression(cron));
        return (nd == null ? (new DateTime(1970, 1, 1, 0, 0, 0)).toDate() : nd.toDate());
    }
    
    /**
     * Determine whether the given time (held in a Date object) matches the given
     * cron-expression.
     *
     * @param date the date to evaluate the expression against.
     * @param cron the cron-expression string.
     *
     * @return a boolean value that indicates with the given time matches the given
     *         cron-expression.
     */
    public static boolean matchesDate(Date date, String cron)
    {
        CronExpression expression = parseExpression(cron);
        return isDue(new DateTime(date), expression);
    }

    /**
     * Determine whether the given time (held in a Date object) matches the given
     * cron-expression.
     *
     * @param date the date to evaluate the expression against.
     * @param minutes the minutes field of the cron expression.
     * @param hours the hours field of the cron expression.
     * @param daysOfMonth the days of the month field of the cron expression.
     * @param months the months field of the cron expression.
     * @param daysOfWeek the days of the week field of the cron expression.
     *
     * @return a boolean value that indicates with the given time matches the given
     *         cron-expression.
     */
    public static boolean matchesDateFields(Date date, String minutes, String hours, String daysOfMonth, String months, String daysOfWeek)
    {
        CronExpression expression = parseFields(minutes, hours, daysOfMonth, months, daysOfWeek);
        return isDue(new DateTime(date), expression);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked at runtime, so any Throwable passes through; the RuntimeException
        // return type lets callers write throw sneakyThrow(...).
        throw (T)thrown;
    }
}
