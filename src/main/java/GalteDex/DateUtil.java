package GalteDex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Certificate times: ASN.1 UTCTime/GeneralizedTime text to Date, and Date to text.
 */
class DateUtil {

    // RFC 5280: two-digit years 50-99 are 19xx; the century starts at 1950-01-01 UTC.
    private static final Date PIVOT = new Date(-631152000000L);

    static Date toDate(String value) {
        SimpleDateFormat f = new SimpleDateFormat(value.length() <= 13 ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.set2DigitYearStart(PIVOT);
        try {
            return f.parse(value);
        } catch (Exception e) {
            throw new ConnectionException(e, 224, "Invalid certificate time: " + value);
        }
    }

    static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
