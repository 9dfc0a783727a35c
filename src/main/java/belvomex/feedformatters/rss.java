/*
 * Renders a feed as RSS 2.0 text. feedStart writes the XML declaration, opens rss and channel, and
 * fills the channel title, link and description from the meta item. formatItem wraps each item's
 * attributes in an item element, and feedEnd closes both. feedStart also sets the excludeRss flag
 * that formatItem passes to FeedText.names, so it must be called first.
 */
package belvomex.feedformatters;

import java.util.Vector;

import belvomex.RSBFeedFormatter;
import belvomex.RSBItem;

/**
 * Writes the items as an RSS 2.0 feed: the channel from the meta item's rss:* attributes, one
 * item element per item.
 */
public class rss implements RSBFeedFormatter {

    private boolean excludeRss = false;

    public String info() {
        return "<rsb:info title='rss' desc='Formats the items as an RSS 2.0 feed.'>" +
            "<output desc='An RSS 2.0 document.'/>" +
            "</rsb:info>";
    }

    public String feedStart(RSBItem meta, String[] args) {
        excludeRss = FeedText.excludeRss(args);
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        sb.append("<rss version=\"2.0\">\r\n<channel>\r\n");
        String title = FeedText.first(meta, "rss:title");
        // An empty meta title falls back to FeedHub, while an empty link or description still
        // writes an empty element.
        sb.append("  <title>").append(FeedText.xml(title.length() > 0 ? title : "FeedHub")).append("</title>\r\n");
        sb.append("  <link>").append(FeedText.xml(FeedText.first(meta, "rss:link"))).append("</link>\r\n");
        sb.append("  <description>").append(FeedText.xml(FeedText.first(meta, "rss:description"))).append("</description>\r\n");
        return sb.toString();
    }

    public String formatItem(RSBItem item) {
        StringBuffer sb = new StringBuffer("  <item>\r\n");
        Vector names = FeedText.names(item, excludeRss);
        for (int i = 0; i < names.size(); i++) {
            FeedText.elements(sb, item, (String)names.get(i), "    ", "");
        }
        sb.append("  </item>\r\n");
        return sb.toString();
    }

    public String feedEnd() {
        return "</channel>\r\n</rss>\r\n";
    }
}
