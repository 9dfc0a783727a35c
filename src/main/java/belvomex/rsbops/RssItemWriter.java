/*
 * Writes an input item as an RSS item element, reusing the XML item writer with root tag item and
 * the rss: prefix stripped from tag names. Title and description attributes are kept out of the
 * child elements and written once through writeExtra, each with its own fallbacks.
 */
package belvomex.rsbops;

import java.io.OutputStreamWriter;
import java.util.Vector;

import belvomex.RSBItem;

/**
 * Format RSS or Atom into a RSBItem.
 */
class RssItemWriter extends XmlItemWriter {
	/**
	 * Matched with startsWith, so rss:title#2 and atom:title#1 are skipped as well.
	 */
	protected Vector skipPrefixes = new Vector();
	
	/**
	 * Constructor.
	 */
	RssItemWriter() {
		skipPrefixes.add("rss:title");
		skipPrefixes.add("rss:description");
		skipPrefixes.add("atom:content");
		skipPrefixes.add("atom:title");
	}

	@Override
	protected String getRootTag() {
		return "item";
	}
	
	@Override
	protected String getPrefix() {
		return "rss";
	}
	
	@Override
	protected void writeExtra(OutputStreamWriter out) {
		try {
			RSBItem item = getContext().getInputItem();
			String desc = item.getAttr("rss:description");
			String title = item.getAttr("rss:title");
			// Fallback order for description is rss:description, then atom:content, then buffer,
			// which write has already filled with the attribute table before it calls writeExtra.
			if (desc == null || desc.equals(""))
				desc = item.getAttr("atom:content");
			if (desc == null || desc.equals(""))
				desc = buffer.toString();
			if (title == null || title.equals(""))
				title = item.getAttr("atom:title");
			if (title == null || title.equals(""))
				title = "Untitled Item";
			StringBuffer sb = new StringBuffer();
			appendAttr(sb, "title", title);
			appendAttr(sb, "description", desc);
			out.write(sb.toString());
		} catch (java.io.IOException ioe) {
			// propagate the I/O error to the caller without declaring it
			throw rethrowUnchecked(ioe);
		}
	}

	@Override
	protected boolean isSkippedAttr(String name) {
		for (int i=0; i<skipPrefixes.size(); i++)
			if (name.startsWith((String)skipPrefixes.get(i)))
				return true;
		return false;
	}

	/**
	 * The unchecked cast lets T be inferred as RuntimeException at the call site, so a checked
	 * exception escapes without a throws clause; the method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
