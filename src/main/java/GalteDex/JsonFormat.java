package GalteDex;

/**
 * The JsonFormat class contains the static methods to facilitate the JSON
 * serialization.
 */
class JsonFormat {

    /**
     * The JSON content type is "application/json".
     */
    public static String contentType = "application/json";

    /**
     * Convert a date string to a JSON date.
     *
     * @param value
     *            A date string.
     * @return a JSON date string.
     */
    public static String toJsonDate(String value) {
        long dateLong = 0;

        try {
            DateTimeValue dt = DateTimeValue.parse(value);
            dateLong = (dt.getTicks() - DateTimeValue.EPOCH_TICKS) / 10000;
        }
        catch (Exception e) {
        }

        return "\\/Date(" + dateLong + ")\\/";
    }

    /**
     * Convert an string value to a JSON formatted boolean string value.
     *
     * @param value
     *            A string represented boolean value.
     * @return "true" or "false".
     */
    public static String toJsonBoolean(String value) {

        // Default to false boolean in all error conditions.
        String result = "false";

        try {
            boolean flag = TextUtil.parseBoolean(value, false);
            result = (flag) ? "true" : "false";
        }
        catch (Exception e) {
        }

        return result;
    }

    /**
     * Escape JSON delimiter characters.
     *
     * @param value
     *            JSON string value.
     * @return A escaped JSON string value.
     */
    public static String escapeJson(String value) {
        String s = "";

        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);

            if (ch == '\"') {
                s += "\\\"";
            }
            else if (ch == '\n') {
                s += "\\n";
            }
            else if (ch == '\r') {
                s += "\\r";
            }
            else if (ch == '\t') {
                s += "\\t";
            }
            else if (ch == '\b') {
                s += "\\b";
            }
            else if (ch == '\f') {
                s += "\\f";
            }
            else if (ch == '/') {
                s += "\\/";
            }
            else if (ch == '\\') {
                s += "\\\\";
            }
            else {
                s += ch;
            }
        } // next i

        return s;
    }
}
