/*
 * Serializes a list of attribute bags into an RSS 2.0 document and stores it through CacheFile.
 * Namespaces from every record are declared on the root element. Record 0 fills the channel and
 * each later record becomes an item, with append turning every value of a key into one element.
 */
package GalteDex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stores the items a cached script passed on as an RSS 2.0 file: the first record is the channel
 * (meta), the others are the items.
 */
public class RssCache {
	// The prefix that keeps an unprefixed name apart from the RSS elements.
	static final String PLAIN = "feedhub";

	public static void replay(ScriptContext context, Vector records, String path) throws Exception {
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<rss version=\"2.0\" xmlns:" + PLAIN + "=\"urn:feedhub:plain\"");
		Hashtable namespaces = new Hashtable();
		// Merged over all records; if two records map the same prefix, the later record's URI
		// wins.
		for (int i = 0; i < records.size(); i++)
			namespaces.putAll(((AttributeBag) records.elementAt(i)).getNamespaces());
		Enumeration prefixes = namespaces.keys();
		while (prefixes.hasMoreElements()) {
			String prefix = (String) prefixes.nextElement();
			// The "rss" prefix is not declared, because append writes rss: names without a prefix.
			if (!prefix.equals("rss"))
				xml.append(" xmlns:").append(prefix).append("=\"").append(PathUtil.xmlEncode((String) namespaces.get(prefix))).append('"');
		}
		xml.append(">\r\n<channel>\r\n");
		// The records must not be empty, since elementAt(0) throws on an empty Vector.
		append(xml, (AttributeBag) records.elementAt(0));
		for (int i = 1; i < records.size(); i++) {
			xml.append("<item>\r\n");
			append(xml, (AttributeBag) records.elementAt(i));
			xml.append("</item>\r\n");
		}
		xml.append("</channel>\r\n</rss>\r\n");
		new CacheFile(path, context).store(BufferCodec.toBytes(xml.toString()));
	}

	private static void append(StringBuffer xml, AttributeBag bag) {
		Enumeration keys = bag.getValues().keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// Keys starting with "@" or "_" are skipped, so they never reach the feed.
			if (key.startsWith("@") || key.startsWith("_"))
				continue;
			// For example, "rss:title" becomes "title", "price" becomes "feedhub:price", and
			// "dc:creator" stays as it is.
			String tag = key.startsWith("rss:") ? key.substring(4) : key.indexOf(':') < 0 ? PLAIN + ":" + key : key;
			Vector values = (Vector) bag.getValues().get(key);
			// A key with several values repeats its element once per value, in the order the
			// values are stored.
			for (int i = 0; i < values.size(); i++)
				xml.append('<').append(tag).append('>').append(PathUtil.xmlEncode((String) values.elementAt(i))).append("</").append(tag).append(">\r\n");
		}
	}
}
