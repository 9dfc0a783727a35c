/*
 * Renders a feed as a small HTML page for phones, in three calls made in order. feedStart writes
 * the head with the escaped channel title and records the excludeRss flag from args. formatItem
 * then writes one paragraph per item using that flag, and feedEnd closes the page. Every line ends
 * in CRLF.
 */
package belvomex.feedformatters;

import java.util.Vector;

import belvomex.RSBFeedFormatter;
import belvomex.RSBItem;

/**
 * Writes the items as a small HTML page for phones: per item its rss:title in bold, then one
 * "name: value" line per attribute.
 */
public class phone implements RSBFeedFormatter {

    /**
     * Set by feedStart and read by formatItem to pick the names FeedText.names returns, so
     * feedStart must run before any item is formatted.
     */
    private boolean excludeRss = false;

    public String info() {
        return "<rsb:info title='phone' desc='Formats the items as a small HTML page for mobile phones.'>" +
            "<output desc='An HTML page.'/>" +
            "</rsb:info>";
    }

    public String feedStart(RSBItem meta, String[] args) {
        excludeRss = FeedText.excludeRss(args);
        String title = FeedText.xml(FeedText.first(meta, "rss:title"));
        return "<!DOCTYPE html>\r\n<html>\r\n<head><meta charset=\"UTF-8\"/><meta name=\"viewport\" content=\"width=device-width\"/><title>"
            + title + "</title></head>\r\n<body>\r\n";
    }

    public String formatItem(RSBItem item) {
        StringBuffer sb = new StringBuffer("<p>");
        String title = FeedText.first(item, "rss:title");
        // An empty title writes no bold line, so the paragraph starts directly with the attribute
        // lines.
        if (title.length() > 0) {
            sb.append("<b>").append(FeedText.xml(title)).append("</b><br/>");
        }
        Vector names = FeedText.names(item, excludeRss);
        for (int i = 0; i < names.size(); i++) {
            String name = (String)names.get(i);
            // The title was already written in bold, so it is not repeated as a name: value line.
            if (!name.equals("rss:title")) {
                sb.append(FeedText.xml(name)).append(": ").append(FeedText.xml(FeedText.joined(item, name, ", "))).append("<br/>");
            }
        }
        sb.append("</p>\r\n");
        return sb.toString();
    }

    public String feedEnd() {
        return "</body>\r\n</html>\r\n";
    }
}
