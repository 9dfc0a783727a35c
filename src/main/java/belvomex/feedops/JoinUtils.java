/*
 * Helpers for the join operation: errors under the feed:join code, an empty-string test, and a
 * typed comparison of attribute values. compareValues parses each string as a number, then as a
 * date, and otherwise keeps it as text. Each parse result is stored per string in the caller's
 * Hashtable, so a repeated value is parsed only once.
 */
package belvomex.feedops;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;

import belvomex.RSBException;

class JoinUtils
{
    public static RSBException newError(String msg)
    {
        return new RSBException("feed:join", msg);
    }

    public static RSBException wrapError(Exception e)
    {
        return newError(e.getMessage());
    }

    public static boolean isEmpty(String _str)
    {
        return _str == null || _str.length() <= 0;
    }

    // Parses a value as a number, then as a date; falls back to the string itself.
    private static Object parseValue(String value)
    {
        try
        {
            return new Double(Double.parseDouble(value));
        }
        catch (Exception e)
        {
        }

        try
        {
			DateFormat sdf = DateFormat.getDateInstance();
            return sdf.parse(value);
        }
        catch (Exception e)
        {
        }

        return value;
    }

    public static int compareValues(String m, String d, Hashtable cache)
    {
        if (m == null)
        {
            // Null sorts before any non-null value, and two nulls are equal.
            return d == null ? 0 : -1;
        }
        else if (d == null)
        {
            return 1;
        }
        else
        {
            Object mm = cache.containsKey(m) ? cache.get(m) : parseValue(m);
            Object dd = cache.containsKey(d) ? cache.get(d) : parseValue(d);
            int ret;

            // Typed comparison applies only when both sides parsed to the same type: "10" against
            // "9" gives a positive result as numbers, while "10" against "abc" falls back to
            // string order.
            if (mm instanceof Double && dd instanceof Double)
            {
                ret = Double.compare(((Double) mm).doubleValue(), ((Double) dd).doubleValue());
            }
            else if (mm instanceof java.util.Date && dd instanceof java.util.Date)
            {
                ret = ((java.util.Date) mm).compareTo((java.util.Date) dd);
            }
            else
            {
                ret = m.compareTo(d);
            }

            if (!cache.containsKey(m))
            {
                cache.put(m, mm);
            }

            if (!cache.containsKey(d))
            {
                cache.put(d, dd);
            }

            return ret;
        }
    }
}
