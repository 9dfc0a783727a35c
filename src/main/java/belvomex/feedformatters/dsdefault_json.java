/*
 * Writes the item titles as a JSON array under d.EntitySets: feedStart opens the array, formatItem
 * appends one string per item, and feedEnd closes it.
 */
package belvomex.feedformatters;

import belvomex.RSBFeedFormatter;
import belvomex.RSBItem;

/**
 * The OData service document of rsbDataServices in JSON: {"d":{"EntitySets":[...]}}.
 */
public class dsdefault_json implements RSBFeedFormatter {

    private int count = 0;

    public String info() {
        return "<rsb:info title='dsdefault_json' desc='Formats the entity sets of a data service as an OData JSON service document.'>" +
            "<output desc='A JSON service document.'/>" +
            "</rsb:info>";
    }

    public String feedStart(RSBItem meta, String[] args) {
        return "{\"d\":{\"EntitySets\":[";
    }

    public String formatItem(RSBItem item) {
        // Backslashes are doubled before quotes are escaped, so the title a"b gives "a\"b" and not
        // a doubled escape; count makes each item after the first start with a comma.
        return (count++ > 0 ? "," : "") + "\"" + FeedText.first(item, "rss:title").replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public String feedEnd() {
        return "]}}";
    }
}
