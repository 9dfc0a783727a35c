/*
 * Wraps a GregorianCalendar in the default time zone and locale and exposes its fields with months
 * 1-12 and days of week 0-6, 0 being Sunday. The add methods change the wrapped calendar in place
 * and carry over into larger fields, and compareWith orders two instances by their instant.
 */
package belvomex.schedulerops;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTime {

    private GregorianCalendar calendar = null;

    public DateTime() {
        //拿到当前时间
        this.calendar = new GregorianCalendar();
    }

    public DateTime(Date date) {
        this.calendar = new GregorianCalendar();
        this.calendar.setTime(date);
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        // Takes a 1-12 month and subtracts one for Calendar's zero-based months.
        this.calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
    }

    public void addDays(int num) { //在当前日之上增加天数
        this.calendar.add(Calendar.DAY_OF_YEAR, num);
    }

    public void addHours(int num) {
        this.calendar.add(Calendar.HOUR_OF_DAY, num);
    }

    public void addMinutes(int num) {
        this.calendar.add(Calendar.MINUTE, num);
    }

    public void addMonths(int num) {
        this.calendar.add(Calendar.MONTH, num);
    }

    public void addSeconds(int num) {
        this.calendar.add(Calendar.SECOND, num);
    }

    public int getMonth() { //获取当前月份是一年中第几个月
        return this.calendar.get(Calendar.MONTH) + 1;
    }

    public int getDayOfMonth() { //获取当前日在月份是第几天
        return this.calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getDayOfWeek() { //获取当前日在星期是第几天(0表示星期天)
        // Calendar numbers Sunday 1 through Saturday 7, so subtracting one gives 0-6.
        return this.calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    public int getDayOfWeekInMonth() { //获取当前日是本月第几个同一星期几
        // Days 1-7 of a month give 1, days 8-14 give 2, and so on.
        return this.calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
    }

    public int getMaxDayOfMonth() { //获取月份最后一天的日
        // Gives 28 or 29 for February depending on the year, otherwise 30 or 31.
        return this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return this.calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return this.calendar.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return this.calendar.get(Calendar.SECOND);
    }

    public int compareWith(DateTime dateTime) {
        // Negative, zero or positive as this instant is before, equal to or after the other.
        return this.calendar.compareTo(dateTime.calendar);
    }

    public Date toDate() {
        return this.calendar.getTime();
    }

}
