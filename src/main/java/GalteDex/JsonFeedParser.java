package GalteDex;

import java.util.Vector;

import belvomex.RSBException;

/**
 * The JsonFeedParser adds new attribute names and values based on the items in a JSON feed.
 */

public class JsonFeedParser {

    /**
     * The JSON metadata key to skip.
     */
    private static String metadataKey = "__metadata";

    /**
     * The JSON date token to recognize.
     */
    private static String dateOpenToken = "/Date(";

    /**
     * Add all immediate JSON fields without nested values.
     * @param bag The AttributeBag to which to add the values.
     * @param current The current JSON node.
     */
    private void addJsonFields(AttributeBag bag, JsonNode current) {
        Vector children = current.getChildren();
        for (int i = 0; i < children.size(); i++) {
            JsonNode child = (JsonNode) children.elementAt(i);
            String fieldName = child.getName();
            if (!fieldName.equalsIgnoreCase(metadataKey)) {
                if (child.getChildCount() <= 0) {
                    bag.addValue(fieldName, convertDate(child.getValue()));
                }
            }
        }
    }

    /**
     * Parse a feed item and add all names and values to the AttributeBag.
     * @param bag A AttributeBag on which to add the item values.
     * @param feed A single feed item.
     */
    public void parseFeed(AttributeBag bag, String feed) {
        try {
            JsonReader parser = new JsonReader(null, new Object());
            parser.setBuildDom(true);
            parser.parse(feed);
            JsonNode root = parser.select("/");
            if (root.getName().equalsIgnoreCase("json")) {
                addJsonFields(bag, root);
            }
        } catch (Exception e) {
            throw new RSBException("rsb:feed_parser", "BelvoMex feed parser could not parse an item in the feed.");
        }
    }

    /**
     * Converts the JSON date.
     * @param val The JSON encoded date value.
     * @return the converted value.
     */
    private static String convertDate(String val) {
        String result = val;

        if (result != null) {
            if (result.length() > 1) {
                char start = result.charAt(0);
                char end = result.charAt(result.length() - 1);

                if (start == '\"' && end == '\"') {
                    result = result.substring(1, result.length() - 1);
                }
            }

            int indexStart = result.indexOf(dateOpenToken);

            if (indexStart > -1) {
                int indexEnd = result.indexOf(")");
                if (indexEnd > indexStart) {
                    String millis = result.substring(indexStart + dateOpenToken.length(), indexEnd);
                    // Milliseconds since the epoch to 100-nanosecond ticks. An offset after them
                    // ("+0100") only names the writer's zone; a value that still does not parse
                    // is kept as given.
                    millis = millis.replaceFirst("(?<=\\d)[+-]\\d{4}$", "");
                    long dateLong = DateTimeValue.EPOCH_TICKS;
                    try {
                        dateLong += BufferCodec.parseLong(millis) * 10000L;
                    } catch (Exception e) {
                        return result;
                    }
                    DateTimeValue dt = new DateTimeValue(dateLong);
                    result = dt.toString();
                }
            }
        }
        return result;
    }

}
