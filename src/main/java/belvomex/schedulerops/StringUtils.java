/*
 * Static string helpers: split breaks a string on a regex and trims the pieces, while parseInteger
 * and isInteger wrap Integer.parseInt, one turning failure into a checked Exception with a
 * readable message, the other into false.
 */
package belvomex.schedulerops;

import java.util.Vector;

class StringUtils {

    public static boolean isBlank(String str) { //判断字符串是否为空
        return (str == null || str.length() <= 0);
    }

    //删除空的字符串，并对字符串trim化
    public static String[] split(String source, boolean removeBlank, String regex) {
        // Returns null for null input and also when no pieces remain.
        if (source == null) {
            return null;
        }

        String str = source;
        String[] tmp = source.trim().split(regex);
        Vector vect = new Vector();

        for (int i = 0; i < tmp.length; i++) {
            if (removeBlank) {
                if (!isBlank(tmp[i])) {
                    vect.add(tmp[i]);
                }
            } else {
                vect.add(tmp[i]);
            }
        }

        // String.split drops trailing empty pieces, so one is added back: split('a,b,', false,
        // ',') gives 'a', 'b', ''.
        if (!removeBlank && str.endsWith(regex)) {
            vect.add("");
        }

        if (vect.size() == 0) {
            return null;
        }

        tmp = new String[vect.size()];
        vect.toArray(tmp);

        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = tmp[i].trim(); // 移除空白符
        }

        return tmp;
    }

    public static int parseInteger(String value) throws Exception {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            // Null or non-numeric text such as 'mon' ends here.
            throw new Exception("The value " + value + " is not a valid integer.");
        }
    }

    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
