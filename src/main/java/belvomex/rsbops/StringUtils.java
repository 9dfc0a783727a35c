package belvomex.rsbops;

import GalteDex.TextUtil;

/**
 * Null-safe string helpers of the vCard classes.
 */
class StringUtils {
  static boolean isEmpty(String s) {
    return TextUtil.isEmpty(s);
  }

  static String toSafeString(Object o) {
    return o == null ? "" : o.toString();
  }

  static String asString(String s) {
    return s == null ? "" : s;
  }
}
