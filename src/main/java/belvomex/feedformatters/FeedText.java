package belvomex.feedformatters;

import GalteDex.ItemWrapper;
import GalteDex.PathUtil;

import java.util.Arrays;
import java.util.Vector;

import belvomex.RSBItem;

/**
 * Text helpers the feed formatters share: escaping, the attribute names an item shows and their
 * values.
 */
class FeedText {

    /** Where an item does not know a prefix, the one the SOAP writer also falls back to. */
    static final String defaultNs = "http://backend.userland.com/rss2";

    static String xml(String s) {
        return PathUtil.xmlEncode(s);
    }

    /**
     * True when the args carry the "ex_non_rss" option (the "-x" forms), which leaves rss:* out.
     */
    static boolean excludeRss(String[] args) {
        return (args != null) && Arrays.asList(args).contains("ex_non_rss");
    }

    /**
     * The item's attribute names in sorted order, without rss:* when excludeRss is set.
     */
    static Vector names(RSBItem item, boolean excludeRss) {
        // The item's own names: listAttrs also reaches its children (the call's input).
        String[] all = (String[])((ItemWrapper)item).getBag().matchNames(null, false).toArray(new String[0]);
        Vector v = new Vector();
        Arrays.sort(all);
        for (int i = 0; i < all.length; i++) {
            if (!(excludeRss && all[i].startsWith("rss:"))) {
                v.add(all[i]);
            }
        }
        return v;
    }

    /**
     * Every value of one attribute, in order.
     */
    static Vector values(RSBItem item, String name) {
        Vector v = new Vector();
        int n = item.getAttrCount(name);
        for (int i = 0; i < n; i++) {
            String s = item.getAttr(name, i);
            v.add(s == null ? "" : s);
        }
        return v;
    }

    static String joined(RSBItem item, String name, String sep) {
        Vector v = values(item, name);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            if (i > 0) sb.append(sep);
            sb.append(v.get(i));
        }
        return sb.toString();
    }

    static String first(RSBItem item, String name) {
        String s = item.getAttr(name);
        return (s == null) ? "" : s;
    }

    /**
     * One element per value. "rss:x" is written as "x"; any other prefix is declared on the element
     * itself, so the document stays namespace-well-formed. An unprefixed name gets plainDecl.
     */
    static void elements(StringBuffer sb, RSBItem item, String name, String indent, String plainDecl) {
        String tag = name;
        String decl = plainDecl;
        int i = name.indexOf(':');
        if (i > 0) {
            String prefix = name.substring(0, i);
            decl = "";
            if (prefix.equals("rss")) {
                tag = name.substring(i + 1);
            } else {
                decl = " xmlns:" + prefix + "=\"" + xml(namespace(item, prefix)) + "\"";
            }
        }
        Vector v = values(item, name);
        for (int j = 0; j < v.size(); j++) {
            sb.append(indent).append('<').append(tag).append(decl).append('>').append(xml((String)v.get(j))).append("</").append(tag).append(">\r\n");
        }
    }

    /**
     * The URI the item's bag binds to the prefix, else defaultNs.
     */
    static String namespace(RSBItem item, String prefix) {
        String uri = ((ItemWrapper)item).getBag().getNamespace(prefix);
        return (uri == null) ? defaultNs : uri;
    }
}
