/*
 * Holds a key and value parsed from header parameters and converts the value between
 * backslash-escaped and plain forms.
 */
package belvomex.rsbops;

class EscapedValue {
  public String key;
  public String value;

  public String unescapeValue() {
    // A value that StringUtils.isEmpty reports as empty gives null rather than "".
    if (StringUtils.isEmpty(value)) {
      return null;
    }
    else {
      StringBuffer newValue = new StringBuffer(value.length());
      // isSlash records a pending backslash: \\ gives \, \n a newline, \" a quote; a bare quote is
      // dropped, and a backslash before any other character is dropped, so a\"b"c\x becomes a"bcx.
      boolean isSlash = false;

      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);

        switch (c) {
          case '\"':
            if (isSlash) {
              isSlash = false;
              newValue.append(c);
            }
            break;

          case '\\':
            if (isSlash) {
              newValue.append(c);
              isSlash = false;
            }
            else {
              isSlash = true;
            }
            break;

          case 'n':
            if (isSlash) {
              newValue.append('\n');
              isSlash = false;
            }
            else {
              newValue.append(c);
            }

            break;
          default:
            if (isSlash) isSlash = false;
            newValue.append(c);
            break;
        }
      }

      return newValue.toString();
    }
  }

  /**
   * Quotes only when a comma is present: a,"b" becomes "a,\"b\"" and a backslash is doubled.
   */
  public String quoteValue() {
    String val = StringUtils.asString(value);
    if (val.indexOf(',') > -1) {
      // Backslashes are doubled before quotes are escaped so the backslashes added for quotes are
      // not doubled again.
      val = val.replace("\\", "\\\\").replace("\"", "\\\"");
      val = "\"" + val + "\"";
    }

    return val;
  }
}
