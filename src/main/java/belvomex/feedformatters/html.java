/*
 * Renders the feed as one HTML table: feedStart keeps the rss-exclusion flag from args and writes
 * the page head with the meta title, formatItem writes a header row once and then a row per item,
 * and feedEnd closes the table and page.
 */
package belvomex.feedformatters;

import java.util.Vector;

import belvomex.RSBFeedFormatter;
import belvomex.RSBItem;

/**
 * Writes the items as an HTML page with one table: the columns are the first item's attributes
 * (without rss:* in the "-x" form), one row per item.
 */
public class html implements RSBFeedFormatter {

    private boolean excludeRss = false;
    private Vector columns = null;

    public String info() {
        return "<rsb:info title='html' desc='Formats the items as an HTML table.'>" +
            "<output desc='An HTML page.'/>" +
            "</rsb:info>";
    }

    public String feedStart(RSBItem meta, String[] args) {
        excludeRss = FeedText.excludeRss(args);
        String title = FeedText.xml(FeedText.first(meta, "rss:title"));
        return "<!DOCTYPE html>\r\n<html>\r\n<head><meta charset=\"UTF-8\"/><title>" + title + "</title></head>\r\n<body>\r\n"
            + (title.length() > 0 ? "<h1>" + title + "</h1>\r\n" : "") + "<table border=\"1\">\r\n";
    }

    public String formatItem(RSBItem item) {
        StringBuffer sb = new StringBuffer();
        // The columns are fixed from the first item seen; later items are read only under these
        // names, so their extra attributes get no column.
        if (columns == null) {
            columns = FeedText.names(item, excludeRss);
            sb.append("<tr>");
            for (int i = 0; i < columns.size(); i++) {
                sb.append("<th>").append(FeedText.xml((String)columns.get(i))).append("</th>");
            }
            sb.append("</tr>\r\n");
        }
        sb.append("<tr>");
        for (int i = 0; i < columns.size(); i++) {
            Vector v = FeedText.values(item, (String)columns.get(i));
            sb.append("<td>");
            // Several values of one attribute share a cell, separated by <br/>; with no values the
            // cell stays empty.
            for (int j = 0; j < v.size(); j++) {
                sb.append(j > 0 ? "<br/>" : "").append(FeedText.xml((String)v.get(j)));
            }
            sb.append("</td>");
        }
        sb.append("</tr>\r\n");
        return sb.toString();
    }

    public String feedEnd() {
        return "</table>\r\n</body>\r\n</html>\r\n";
    }
}
