package GalteDex;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import belvomex.RSBException;

/**
 * A DateTime counted in ticks: 100 ns units since 0001-01-01, so 621355968000000000 is 1970-01-01.
 */
public class DateTimeValue extends DateTime {

    static final long EPOCH_TICKS = 621355968000000000L;

    /**
     * The forms parse accepts, tried in this order: ISO with and without a zone, the form
     * toString gives, a plain date, RFC 822 (RSS pubDate) and US dates.
     */
    private static final String[] patterns = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
        "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss Z", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy"
    };

    public DateTimeValue(long ticks) {
        super(new Date((ticks - EPOCH_TICKS) / 10000L));
    }

    public long getTicks() {
        return toDate().getTime() * 10000L + EPOCH_TICKS;
    }

    /**
     * The whole text must match one pattern; otherwise an RSBException is thrown.
     */
    public static DateTimeValue parse(String value) {
        String s = (value == null) ? "" : value.trim();
        for (int i = 0; i < patterns.length; i++) {
            SimpleDateFormat f = new SimpleDateFormat(patterns[i], Locale.US);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return new DateTimeValue(d.getTime() * 10000L + EPOCH_TICKS);
            }
        }
        throw new RSBException("rsb:date", "Unable to parse the date '" + value + "'.");
    }
}
