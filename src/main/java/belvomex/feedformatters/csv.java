package belvomex.feedformatters;

import java.util.Vector;

import belvomex.RSBFeedFormatter;
import belvomex.RSBItem;

/**
 * Writes the items as comma-separated values (RFC 4180): a header line from the first item's
 * attribute names, one line per item. Several values of one attribute are joined with commas.
 */
public class csv implements RSBFeedFormatter {

    protected boolean excludeRss = false;
    protected Vector columns = null;

    public String info() {
        return "<rsb:info title='csv' desc='Formats the items as comma-separated values.'>" +
            "<output desc='A header line and one line per item.'/>" +
            "</rsb:info>";
    }

    public String feedStart(RSBItem meta, String[] args) {
        excludeRss = FeedText.excludeRss(args);
        return "";
    }

    public String formatItem(RSBItem item) {
        StringBuffer sb = new StringBuffer();
        if (columns == null) {
            columns = FeedText.names(item, excludeRss);
            line(sb, columns);
        }
        Vector row = new Vector();
        for (int i = 0; i < columns.size(); i++) {
            row.add(FeedText.joined(item, (String)columns.get(i), ","));
        }
        line(sb, row);
        return sb.toString();
    }

    public String feedEnd() {
        return "";
    }

    private void line(StringBuffer sb, Vector fields) {
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) sb.append(separator());
            sb.append(field((String)fields.get(i)));
        }
        sb.append("\r\n");
    }

    protected char separator() {
        return ',';
    }

    /**
     * A field holding a comma, a quote or a line break is quoted, with quotes doubled.
     */
    protected String field(String s) {
        if ((s.indexOf(',') < 0) && (s.indexOf('"') < 0) && (s.indexOf('\n') < 0) && (s.indexOf('\r') < 0)) {
            return s;
        }
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }
}
