/*
 * Converts between XML text and item attributes. Reading hands the whole input to an XmlParser,
 * which calls back into the RecordWriter methods: startElement counts each tag name and stores the
 * parser's entries, writeBytes collects text into buffer, and endElement stores that text as
 * name#count, after which read pushes the item. Writing lists the input item's attributes,
 * optionally filtered by its prefix attribute, writes each as an escaped child element inside the
 * root tag, and mirrors them as table cells in buffer. reset creates buffer and tagCounts, which
 * both directions use.
 */
package belvomex.rsbops;

import GalteDex.ParsedEntry;
import GalteDex.RecordWriter;
import GalteDex.XmlParser;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Format text into BelvoMex items.
 */
class XmlItemWriter extends ItemFormat implements RecordWriter {
	XmlParser parser;
	/**
	 * Occurrence count per lower-cased tag name for the current parse, used to number repeated
	 * elements #1, #2 and so on.
	 */
	private Hashtable tagCounts;
	/**
	 * Set by writeBytes or endElement when they catch an exception, since callbacks report no
	 * failure to the parser; read checks it once parsing ends.
	 */
	private Exception error;
	/**
	 * Holds the current element's text while reading, and the attribute table markup while
	 * writing.
	 */
	protected StringBuffer buffer;
	/**
	 * specialChars and entities hold the same characters in the same order; entities stores
	 * character and entity as pairs, so lookups step through it two at a time.
	 */
	private static char specialChars[] = new char[] { '<', '>', '"', '\'', '&' };
	private static String entities[] = new String[] { "<", "&lt;", ">", "&gt;", "\"", "&quot;", "'", "&apos;", "&",
			"&amp;" };

	/**
	 * Constructor.
	 */
	XmlItemWriter() {
	}
	
	@Override
	public void reset() {
		buffer = new StringBuffer();
		error = null;
		parser = null;
		tagCounts = new Hashtable();
	}
	
	@Override
	public void read(InputStreamReader in) {
		checkContext();
		parser = new XmlParser(this, new Object());
		parser.setValidating(false);
		parser.setNamespaceAware(false);
		// The whole stream is gathered in 1024-char chunks; offset stays 0, so each read fills
		// cbuf from its start before the chunk is appended.
		int max = 1024;
		char[] cbuf = new char[max];
		StringBuffer buf = new StringBuffer();

		int len = 0;
		int offset = 0;
		try {
			while ((len = in.read(cbuf, offset, max)) > 0)
				buf.append(cbuf, offset, len);
		} catch (Exception e) {
			throw new RSBException("rsb:read", "Unable to read from the file.");
		}
		parser.parse(buf.toString());
		// Parsing itself does not throw for callback failures, so this check turns a stored error
		// into an RSBException; the item is pushed only when no error was stored.
		if (error != null)
			throw new RSBException("rsb:read", error.getMessage());
		getContext().pushItem();
	}

	@Override
	public void write(OutputStreamWriter out) {
		checkContext();
		RSBContext context = getContext();
		RSBItem item = context.getInputItem();

		try {
			String pfx = item.getAttr("prefix");
			String[] attrs = new String[] {};
			// A prefix without a colon is widened to a wildcard: prefix rss lists rss:*, while
			// rss:link is passed through as is.
			if (pfx != null && !pfx.equals(""))
				attrs = item.listAttrs(pfx.indexOf(":") == -1 ? pfx + ":*"
						: pfx);
			else
				attrs = item.listAttrs();
			
			StringBuffer sb = new StringBuffer();
			buffer.append("<table>");
			for (int i = 0; i < attrs.length; i++) {
				String attr = attrs[i];
				buffer.append("<tr>");
				
				// An attribute with several values is written once per value under attr#1 to
				// attr#n; appendAttr cuts the #n off, so the result is repeated elements with the
				// same tag.
				int cnt = item.getAttrCount(attr);
				if (cnt>1) {
					for (int j=0; j<cnt; j++) {
						String key = attr+"#"+(j+1);
						String val = item.getAttr(key); 
						appendAttr(sb, key, val);							
					}
				}
				else {
					String val = item.getAttr(attr);
					appendAttr(sb, attr, val);
				}

				buffer.append("</tr>");
			}

			buffer.append("</table>");

			// buffer already holds the finished table here, so writeExtra can read it. Any failure
			// in this block, including one from writeExtra, becomes an rsb:write RSBException.
			out.write("<" + getRootTag() + ">");
			// !!!SPECIAL NODE FOR RSS ITEM
			writeExtra(out);
			
			// write children and attributes
			out.write(sb.toString());
			
			out.write("</" + getRootTag() + ">");

		} catch (Exception e) {
			throw new RSBException("rsb:write", "Unable to write to file.");
		}
	}

	protected void writeExtra(OutputStreamWriter out) {
	}

	protected boolean isSkippedAttr(String name) {
		return false;
	}
	
	protected String getPrefix() {
		return "";
	}

	/**
	 * Always adds a name cell and a value cell to buffer, but emits an element into sb only when
	 * isSkippedAttr allows it. The tag is derived by turning @ into _, cutting any #n suffix and
	 * removing the getPrefix() prefix with its colon; with prefix rss, rss:link#2 becomes <link>.
	 */
	protected void appendAttr(StringBuffer sb, String attr, String val) {
		buffer.append("<td>" + attr + "</td>");
		buffer.append("<td>" + val + "</td>");
		if (!isSkippedAttr(attr)) {
			String tag = attr.replace('@', '_');
			int idx = tag.indexOf('#');
			if (idx>-1)
				tag = tag.substring(0, idx);
			if (tag.startsWith(getPrefix()+":"))
				tag = tag.substring(getPrefix().length()+1);
			sb.append("<" + tag + ">");
			sb.append(escapeXml(val));
			sb.append("</" + tag + ">");
		}
	}
	/**
	 * Escapes the String so that it doesn't break XML.
	 */
	protected static String escapeXml(String s) {
		// Returns s itself when nothing needs escaping, so no copy is made. Example: a<b becomes
		// a&lt;b.
		if (s == null)
			return null;

		StringBuffer sb = null;
		char[] chars = s.toCharArray();
		int length = s.length();
		int pos = 0;
		// Each pass finds the next special char from pos, copies the run before it, appends the
		// entity and resumes just past it.
		for (;;) {
			int found = indexOfAny(s, specialChars, pos);
			if (found == -1) {
				break;
			}
			if (sb == null) {
				sb = new StringBuffer();
			}
			sb.append(chars, pos, found - pos);
			char c = s.charAt(found);
			sb.append(entityFor(c));
			pos = found + 1;
		}
		if (sb == null) {
			return s;
		} else {
			sb.append(chars, pos, length - pos);
			return sb.toString();
		}
	}

	/**
	 * Un-escapes the String.
	 */
	protected static String unescapeXml(String s) {
		// Decoding is a single pass, so x&amp;lt; gives x&lt;. An & that starts none of the five
		// entities is kept as is.
		if (s == null) {
			return null;
		}
		StringBuffer sb = null;
		char[] chars = s.toCharArray();
		int length = s.length();
		int pos = 0;
		for (;;) {
			int amp_loc = s.indexOf('&', pos);

			if (amp_loc == -1) {
				break;
			}
			if (sb == null) {
				sb = new StringBuffer();
			}
			sb.append(chars, pos, amp_loc - pos);
			// decodeEntity reports the resume position through this one-element array.
			int[] posref = new int[1];
			sb.append(decodeEntity(s, amp_loc, posref));
			pos = posref[0];
		}
		if (sb == null) {
			return s;
		} else {
			sb.append(chars, pos, length - pos);
			return sb.toString();
		}
	}

	private static String entityFor(char c) {
		int i = 0;
		int len = entities.length;

		while (i < len) {
			String character = entities[i];
			String entity = entities[i + 1];
			if (character.charAt(0) == c) {
				return entity;
			}
			i += 2;
		}

		// A char with no entry in the table comes back as a one-character string.
		return new String(new char[] { c });
	}

	/**
	 * @return The tag that will wrap the entire formated text.
	 */
	protected String getRootTag() {
		return "rsb:item";
	}

	private static int indexOfAny(String str, char[] searchChars, int start) {
		if ((str == null) || (str.equals("")) || (searchChars == null)) {
			return -1;
		}

		int csLen = str.length();
		// A start past the end is clamped, so the loop does not run and the result is -1.
		if (start > csLen) {
			start = csLen;
		}
		int csLast = csLen - 1;
		int searchLen = searchChars.length;
		int searchLast = searchLen - 1;
		for (int i = start; i < csLen; ++i) {
			char ch = str.charAt(i);
			for (int j = 0; j < searchLen; ++j) {
				if (searchChars[j] == ch) {
					// A high surrogate counts as found only when the next search char matches the
					// following char; specialChars holds no surrogates, so for escapeXml each
					// match returns at once.
					if ((i < csLast) && (j < searchLast) && (ch >= 0xd800)
							&& (ch <= 0xdbff)) {
						if (searchChars[(j + 1)] == str.charAt(i + 1)) {
							return i;
						}
					} else {
						return i;
					}
				}
			}
		}

		return -1;
	}

	private static String decodeEntity(String str, int pos, int posref[]) {
		int len = str.length() - pos;
		int i = 0;
		int hlen = entities.length;
		while (i < hlen) {
			String character = entities[i];
			String entity = entities[i + 1];
			int elen = entity.length();
			// Entities are tried in table order at pos; for &lt;x at pos 0 this returns < and sets
			// posref to 4.
			if ((elen <= len) && (entity.regionMatches(0, str, pos, elen))) {
				posref[0] = pos + entity.length();
				return character;
			}
			i += 2;
		}

		// No entity matched, so the & is returned alone and decoding resumes one char later.
		posref[0] = pos + 1;
		char ch = str.charAt(pos);
		return new String(new char[] { ch });
	}

	public void writeBytes(byte[] data) {
		try {
			if (buffer != null) // text between elements has no buffer
				buffer.append(new String(data, "UTF-8"));
		} catch (Exception e) {
			error = e;
		}
	}

	public void makeDirectory(String name) {
	}

	/**
	 * Stores the unescaped text collected since the last startElement as lcname#n, with n the count
	 * startElement set for that tag. A tag startElement never counts (starttag) stores nothing.
	 */
	public void endElement(String name, String lcname, String qname,
			boolean is_file) {
		RSBContext rsb = getContext();

		try {
			Integer cnt = (Integer) tagCounts.get(lcname);
			if (buffer != null && cnt != null)
				rsb.setOutput(lcname + "#" + cnt.intValue(), unescapeXml(buffer.toString()));
			buffer = null;
		} catch (Exception e) {
			error = e;
		}
	}

	public void removeFile(String name) {
	}

	public void parseError(int code, String message) {
	}

	public void writeLines(String name, String lines[]) {
	}

	public void touchFile(String name) {
	}

	public void closeFile(String name) {
	}

	public void flushFile(String name) {
	}

	public void moveFile(String from, String to) {
	}

	public void renameFile(String from, String to) {
	}

	public void startElement(String name, String lcname, String qname,
			boolean is_file) {
		RSBContext rsb = getContext();
		// Each element start replaces buffer, so text is gathered only from the most recent start
		// tag up to the next end tag.
		buffer = new StringBuffer();

		try {
			// A tag named starttag, in any case, clears every output attribute instead of being
			// counted.
			if (lcname.toLowerCase().equals("starttag")) {
				rsb.getOutputItem().clearAttrs("*");
			} else {
				int cnt = 1;

				// Counts run 1, 2, 3 per name across the whole parse; the third link element gets
				// cnt 3.
				if (!tagCounts.containsKey(lcname)) {
					tagCounts.put(lcname, new Integer(1));
				} else {
					cnt = ((Integer) tagCounts.get(lcname)).intValue() + 1;

					tagCounts.remove(lcname);
					tagCounts.put(lcname, new Integer(cnt));
				}
				Vector entries = parser.getEntries();

				if (entries.size() > 0)
					for (int i = 0; i < entries.size(); i++) {
						ParsedEntry en = (ParsedEntry) entries.get(i);
						// Each entry the parser reports for this element is stored as
						// name_entry#cnt, so link with entry href at count 2 yields link_href#2.
						rsb.setOutput(lcname + "_" + en.getName()+"#"+cnt, en.getValue());
					}
			}
		} catch (Exception e) {
		}
	}
}
