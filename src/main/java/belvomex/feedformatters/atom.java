package belvomex.feedformatters;

import GalteDex.PathUtil;

import java.util.Vector;

import belvomex.RSBFeedFormatter;
import belvomex.RSBItem;

/**
 * Writes the items as an Atom 1.0 feed. rss:title, rss:link, rss:description and rss:guid become
 * the entry's title, link, summary and id; the other attributes follow as extension elements.
 */
public class atom implements RSBFeedFormatter {

    private int count = 0;
    private String updated;

    public String info() {
        return "<rsb:info title='atom' desc='Formats the items as an Atom 1.0 feed.'>" +
            "<output desc='An Atom 1.0 document.'/>" +
            "</rsb:info>";
    }

    public String feedStart(RSBItem meta, String[] args) {
        updated = PathUtil.now();
        String title = FeedText.first(meta, "rss:title");
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        sb.append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\r\n");
        sb.append("  <title>").append(FeedText.xml(title.length() > 0 ? title : "FeedHub")).append("</title>\r\n");
        sb.append("  <id>").append(FeedText.xml(id(FeedText.first(meta, "rss:link"), "urn:feedhub:feed"))).append("</id>\r\n");
        sb.append("  <updated>").append(updated).append("</updated>\r\n");
        sb.append("  <author><name>FeedHub</name></author>\r\n");
        return sb.toString();
    }

    public String formatItem(RSBItem item) {
        count++;
        String link = FeedText.first(item, "rss:link");
        String guid = FeedText.first(item, "rss:guid");
        StringBuffer sb = new StringBuffer("  <entry>\r\n");
        sb.append("    <title>").append(FeedText.xml(FeedText.first(item, "rss:title"))).append("</title>\r\n");
        sb.append("    <id>").append(FeedText.xml(id(guid.length() > 0 ? guid : link, "urn:feedhub:item:" + count))).append("</id>\r\n");
        sb.append("    <updated>").append(updated).append("</updated>\r\n");
        if (link.length() > 0) {
            sb.append("    <link href=\"").append(FeedText.xml(link)).append("\"/>\r\n");
        }
        String desc = FeedText.first(item, "rss:description");
        if (desc.length() > 0) {
            sb.append("    <summary>").append(FeedText.xml(desc)).append("</summary>\r\n");
        }
        // The other attributes are foreign markup: unprefixed ones in no namespace.
        Vector names = FeedText.names(item, true);
        for (int i = 0; i < names.size(); i++) {
            FeedText.elements(sb, item, (String)names.get(i), "    ", " xmlns=\"\"");
        }
        sb.append("  </entry>\r\n");
        return sb.toString();
    }

    public String feedEnd() {
        return "</feed>\r\n";
    }

    /**
     * An id must be an IRI: a value without a scheme gives the fallback.
     */
    private static String id(String s, String fallback) {
        return (s.indexOf(':') > 0) ? s : fallback;
    }
}
