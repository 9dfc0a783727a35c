package belvomex;

import GalteDex.TextUtil;

/**
 * Value conversions for operations.
 */
public class RSBUtils {
  public static boolean getAsBool(String value) {
    return TextUtil.parseBoolean(value, false);
  }

  public static long getAsLong(String value) {
    return TextUtil.parseLong(value, 0);
  }
}
