package GalteDex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

public class TextUtil {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static Hashtable cache = null;

    private final static char[] LOWER_HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    private final static char[] UPPER_HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Append a line of text to a file
     * @param text The text to be written
     * @param fileName The file to append to
     */
    public static void appendLine(String text, String fileName) {
        // The file is opened in append mode, so existing content stays. Errors from close are
        // ignored, and other failures are rethrown carrying only the original message.
        BufferedWriter writer = null;
        try {
            FileWriter fileWriter = new FileWriter(fileName, true);
            writer = new BufferedWriter(fileWriter);
            writer.write(text);
            writer.write(System.getProperty("line.separator"));
        } catch(Exception e) {
            throw new RsbStackTraceException(e.getMessage());
        } finally {
            try {
                if (writer != null) writer.close();
            } catch(Throwable th) {
            }
        }
    }

    /**
     * @return Indicates whether the given file exists
     */
    public static boolean fileExists(String path) {
        try {
            // Any exception during the check, such as one from a null path, yields false.
            return new File(path).exists();
        } catch(Exception e) {
            return false;
        }
    }

    /*
     * @return Indicates whether the given string is a numeric value.
     */
    public static boolean isNumeric(String s) {
        try {
            // parseDouble ignores surrounding whitespace and accepts forms such as "1e3", "NaN"
            // and "Infinity", so these count as numeric. A null input yields false.
            Double.parseDouble(s);
        } catch(Exception e) {
           return false;
        }
        return true;
    }

    /**
     * @return An integer value that is parsed from a input string
     */
    public static int parseInt(String txt, int defaultValue) {
        if (isEmpty(txt)) return defaultValue;
        try {
            // NumberFormat uses the default locale and parses only a leading number. In an English
            // locale, "1,234" gives 1234, "12abc" gives 12 and "1.9" gives 1. Any parse failure is
            // rethrown as RsbStackTraceException.
            return NumberFormat.getInstance().parse(txt).intValue();
        } catch(Throwable th) {
            throw new RsbStackTraceException("Error parsing int value [" + txt + "].");
        }
    }


    /**
     * @return A long value that is parsed from a input string
     */
    public static long parseLong(String txt, long defaultValue) {
        if (isEmpty(txt)) return defaultValue;
        try {
            // The same locale and leading-number rules as parseInt apply.
            return NumberFormat.getInstance().parse(txt).longValue();
        } catch(Throwable th) {
            throw new RsbStackTraceException("Error parsing long value [" + txt + "].");
        }
    }

    /**
     * @param txt A string to be inspected
     * @return A boolean value that is parsed from a input string
     */
    public static boolean parseBoolean(String txt, boolean defaultValue) {
        if (isEmpty(txt)) return defaultValue;
        // Matching ignores case and surrounding spaces. Any word outside the two lists throws, and
        // the message shows the trimmed, lowercased text.
        txt = txt.trim().toLowerCase();
        if (txt.equals("1") || txt.equals("y") || txt.equals("yes") || txt.equals("true")) return true;
        if (txt.equals("0") || txt.equals("n") || txt.equals("no") || txt.equals("false")) return false;
        throw new RsbStackTraceException("Error parsing boolean value [" + txt + "].");
    }

    /**
     * @param value A string value be evaluated
     * @param defaultIfEmpty The default value if the value to be evaluated is empty
     *
     * @return If "value" is not empty, then returns "value".
     * Otherwise, return the default value.
     */
    public static String defaultIfEmpty(String value, String defaultIfEmpty) {
        return isEmpty(value) ? defaultIfEmpty : value;
    }

    /**
     * @return Convert the boolean into a string
     */
    public static String booleanToString(boolean value) {
        return value ? "True" : "False";
    }

    /**
     * @return Format a long integer value
     */
    public static String formatLong(long value) {
        if (value == 0) value = 0;
        final NumberFormat numberFormat = NumberFormat.getInstance();
        // Grouping is off, so 1234567 formats as "1234567" rather than "1,234,567".
        numberFormat.setGroupingUsed(false);
        return numberFormat.format(value);
    }

    /**
     * @param aValue A string to be inspected
     * @return true if aValue is null or empty
     */
    public static boolean isEmpty(String aValue) {
        if (aValue == null) return true;
        return aValue.length() <= 0;
    }

    /**
     * @param value Encode the string
     */
    public static String urlEncode(String value) {
        try {
            // Spaces become "+" and non-ASCII characters are percent-encoded as UTF-8 bytes. UTF-8
            // is always supported, so the fallback is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * @return A valid name within RSB scripts (replace invalid characters)
     */
    public static String toSafeName(String aValue) {
        // Example: "a b:c:d" becomes "a_b:c_d", and "a  b" becomes "a_b". An empty input gives "",
        // and a null input throws NullPointerException.
        StringBuffer newValue = new StringBuffer();
        // Ok, so if two ":" exist, only the first one is used as an
        // element prefix, and the rest are replaced with "_"

        boolean firstColonFound = false;

        // True when the last '_' written came from the input itself rather than from a
        // substitution.
        boolean lastUnderscoreFound = false;
        char lastUsedChar = '.';

        for(int i = 0; i < aValue.length(); i++) {
            char ch = aValue.charAt(i);
            if (((ch >= 'a') && (ch <= 'z'))
                    || ((ch >= 'A') && (ch <= 'Z'))
                    || ((ch >= '0') && (ch <= '9'))
                    || (ch == '-') || (ch == '_') || (ch == ':')) {
                // ensure only one colon exists
                if (ch ==':') {
                    if (!firstColonFound) {
                        firstColonFound = true;
                        lastUsedChar = ch;
                        newValue.append(ch);
                    } else if (lastUsedChar != '_') {
                        newValue.append('_');
                        lastUsedChar = '_';
                        lastUnderscoreFound = false;
                    }
                } else if (ch == '_') {
                   // skip an underscore that directly follows a substituted one
                   if ((lastUsedChar != '_') || lastUnderscoreFound) newValue.append(ch);
                   lastUnderscoreFound = true;
                   lastUsedChar = '_';
                } else {
                   lastUsedChar = ch;
                   newValue.append(ch);
                }
            } else {
               // A run of disallowed characters collapses into a single '_'.
               if (lastUsedChar != '_') {
                   newValue.append('_');
                   lastUsedChar = '_';
                   lastUnderscoreFound = false;
               }
            }
        }
        return newValue.toString();
    }

    /**
     * @return An empty string if the input is a null value.
     * Otherwise, trim the string and return the trimmed string.
     */
    public static String trimNull(String value) {
        if (value == null) return "";
        return value.trim();
    }


    /**
     * Split a list by commas
     * @param value An input string value
     * @param ignoreEmpty Flag of whether to ignore an empty value
     * @return The splitted string array
     */
    public static String[] splitList(String value, boolean ignoreEmpty) {
        return split2(value, ignoreEmpty, ",");
    }

    /**
     *
     * @param value Input string value
     * @param ignoreEmpty Flag of whether to ignore empty values
     * @param delim Delimiter
     * @return The splitted array
     */
	public static String[] split2(String value, boolean ignoreEmpty, String delim) {
        // Returns null for null input, and also returns null rather than an empty array when no
        // item remains.
        if (value == null) return null;
        String origValue = value;
        value = trimNull(value);

        String re = quoteRegex(delim);
        // Limit -1 keeps trailing empty fields, so "a,b," yields "a", "b" and "" unless
        // ignoreEmpty is set.
        String[] ary = value.split(re,-1);
        Vector vec = new Vector();
        for(int i = 0; i < ary.length; i++) {
            if ((!ignoreEmpty)
                    || (ignoreEmpty && (!isEmpty(ary[i])))) {
                vec.add(ary[i]);
            }
        }
        if (vec.size() == 0) return null;
        String result[] = new String[vec.size()];
        vec.toArray(result);
        for(int i = 0; i < result.length; i++) {
            result[i] = trimNull(result[i]);
        }
        return result;
    }

	public static String[] split(String value, boolean ignoreEmpty, String delim) {
        return split2(value, ignoreEmpty, delim);
    }


    /**
     * @return Search a string within which a second string replaces a first string
     */
	public static String replaceAll(String original, String search, String replacement) {
        if (TextUtil.isEmpty(original)) return original;
        // The search resumes after the inserted text, so a replacement that contains the searched
        // string is not replaced again. For example, replacing "a" with "aa" in "ab" gives "aab".
        int i = original.indexOf(search,0);
        for(;i != -1; i = original.indexOf(search,i+replacement.length()))
             original = original.substring(0,i) + replacement +
                  original.substring(i+search.length());
        return original;
    }

    /**
     * Quote a literal string into a Regular Expression string,
     * i.e., all special characters are escaped
     * @param str A normal string
     * @return The resulting regular expression
     */
    public static String quoteRegex(String str) {
        if (TextUtil.isEmpty(str)) return str;
        // Null or empty input is returned unchanged. Example: "a\Eb" becomes "\Qa\E\\E\Qb\E". The
        // quote is closed, a literal \E is matched, and then quoting reopens.
        if (str.indexOf("\\E") == -1) {
            // most cases
            return "\\Q" + str + "\\E";
        } else {
            // cases where the string itself contains the \E sequence
            StringBuffer result = new StringBuffer(str.length() * 2);
            result.append("\\Q");
            int i = 0;
            int j = 0;
            while ((j = str.indexOf("\\E", i)) != -1) {
                result.append(str.substring(i, j));
                i = j + 2;
                result.append("\\E\\\\E\\Q");  // escape the special \E pattern
            }
            result.append(str.substring(i, str.length()));
            result.append("\\E");
            return result.toString();
        }
    }

    /***************************************************************
     * encoding
     ***************************************************************/

    public static byte[] utf8Bytes(String value) {
        return getBytes(value, "utf-8");
    }


    /**
     * Retrieve the byte array representation of a string
     * @param value A String value
     * @param encoding Encoding scheme
     * @return The byte array representation of the string
     */
    public static byte[] getBytes(String value, String encoding) {
        // Null in gives null out. An unknown encoding name is rethrown as RsbStackTraceException.
        if (value == null) return null;
        try {
            return value.getBytes(encoding);
        } catch (Exception e) {
            throw new RsbStackTraceException(e);
        }
    }

    /**
     * @return The error message of an exception
     */
    public static String messageOf(Throwable t) {
        // The result may be null, since Throwable.getMessage can return null.
        return t.getMessage();
    }

    /**
     * @return The class name of a given object
     */
	public static String classNameOf(Object l) {
        if (l == null) return "";
        return l.getClass().getName();
    }

    /**
     * @return The URLs of the boot class path
     */
    public static final URL[] classpathUrls() {
        return BootClassPath.getUrls();
    }

}
