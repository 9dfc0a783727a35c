package belvomex.feedformatters;

import GalteDex.PathUtil;

import belvomex.RSBFeedFormatter;
import belvomex.RSBItem;

/**
 * The OData service document of rsbDataServices: one collection per entity set (the item's
 * rss:title), relative to the service's URL.
 */
public class dsdefault implements RSBFeedFormatter {

    public String info() {
        return "<rsb:info title='dsdefault' desc='Formats the entity sets of a data service as an OData service document.'>" +
            "<output desc='An AtomPub service document.'/>" +
            "</rsb:info>";
    }

    /** The service's URL ending with "/", so that the entity sets resolve under it. */
    static String base() {
        String url = PathUtil.currentPath();
        return url.endsWith("/") ? url : url + "/";
    }

    public String feedStart(RSBItem meta, String[] args) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" +
            "<service xml:base=\"" + FeedText.xml(base()) + "\" xmlns:atom=\"http://www.w3.org/2005/Atom\"" +
            " xmlns:app=\"http://www.w3.org/2007/app\" xmlns=\"http://www.w3.org/2007/app\">\r\n" +
            "  <workspace>\r\n    <atom:title>Default</atom:title>\r\n";
    }

    public String formatItem(RSBItem item) {
        String name = FeedText.xml(FeedText.first(item, "rss:title"));
        return "    <collection href=\"" + name + "\"><atom:title>" + name + "</atom:title></collection>\r\n";
    }

    public String feedEnd() {
        return "  </workspace>\r\n</service>\r\n";
    }
}
