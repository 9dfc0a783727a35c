package GalteDex;

/**
 * Splits a header line "Name: value" into its name and value.
 */
class HttpHeaders {
  static String nameOf(String line) {
    int c = line.indexOf(':');
    return (c < 0 ? line : line.substring(0, c)).trim();
  }

  static String valueOf(String line) {
    int c = line.indexOf(':');
    return c < 0 ? "" : line.substring(c + 1).trim();
  }
}
