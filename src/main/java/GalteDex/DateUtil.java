package GalteDex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Certificate times: ASN.1 UTCTime/GeneralizedTime text to Date, and Date to text.
 */
class DateUtil {

    static Date toDate(String value) {
        SimpleDateFormat f = new SimpleDateFormat(value.length() <= 13 ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // RFC 5280: two-digit years 50-99 are 19xx.
            f.set2DigitYearStart(f.parse("500101000000Z"));
            return f.parse(value);
        } catch (Exception e) {
            throw new ConnectionException(e, 224, "Invalid certificate time: " + value);
        }
    }

    static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
