/*
 * Turns script text into a tree of TagElement nodes in one left-to-right scan. parse finds the
 * next "<rsb:" or "</rsb:" and adds the text before it as a text node. It then either closes the
 * current tag or opens a new one, whose attributes are read and whose keyword object comes from
 * create. current tracks the innermost open tag, while pos, line and counted are cursor state that
 * the helpers advance.
 */
package GalteDex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import belvomex.RSBException;
import rsbserver.InfoDocument;

/**
 * Reads a script (.rsb, .rsd), template (.rst) or library file and builds its tree: rsb: tags
 * (attribute values quoted or not) become nodes holding their keyword objects, other text becomes
 * literal text nodes (blank text only in templates). With strict off, unknown keywords are kept
 * as nodes that do nothing instead of being an error.
 */
public class ScriptParser {
	public boolean strict = true;
	public ScriptRoot root;
	private String path;
	private String text;
	/**
	 * Index of the next unread character; word, attributes and value all advance it.
	 */
	private int pos = 0;
	private int line = 1;
	/**
	 * How far lineAt has scanned; with line it makes counting incremental, so indexes passed to
	 * lineAt must never decrease.
	 */
	private int counted = 0;
	private boolean template;

	public ScriptParser(String scriptPath) {
		this.path = scriptPath;
	}

	/** Parses the given text of the script at scriptPath instead of reading the file. */
	public ScriptParser(String scriptPath, String scriptText) {
		this.path = scriptPath;
		this.text = scriptText;
	}

	public void parse() {
		if (text == null) try {
			text = BufferCodec.toText(Files.readAllBytes(new File(path).toPath()));
		} catch (IOException e) {
			throw new RSBException("rsb:load_script", "The script '" + path + "' could not be read.", ConnectionException.describe(e));
		}
		// Decided by extension alone, case-insensitively, so "page.RST" is a template.
		template = path.toLowerCase().endsWith(".rst");
		ScriptSource source = new ScriptSource(path);
		root = template ? new ScriptRoot(source) : new ScriptDocument(source);
		TagElement current = root;
		while (pos < text.length()) {
			int open = text.indexOf("<rsb:", pos);
			int close = text.indexOf("</rsb:", pos);
			// The earlier of the two matches; for example, open 40 and close 12 give next 12.
			int next = open == -1 ? close : close == -1 ? open : Math.min(open, close);
			// No tags remain, so the rest of the text becomes one text node.
			if (next == -1)
				next = text.length();
			if (next > pos)
				addText(current, text.substring(pos, next));
			pos = next;
			if (next == text.length())
				break;
			// Taken before pos moves past the tag, keeping lineAt's calls in order.
			int at = lineAt(next);
			if (next == close) {
				int end = text.indexOf('>', next);
				String name = text.substring(next + 6, end == -1 ? text.length() : end).trim();
				// A closing tag must name the open keyword exactly (case-sensitive), and one met
				// at the root level is an error.
				if (current == root || !name.equals(current.getName()))
					throw new ScriptSyntaxException("rsb:" + name, "The closing tag </rsb:" + name + "> on line " + at + " does not match "
							+ (current == root ? "an open keyword." : "<rsb:" + current.getName() + "> of line " + current.line + "."), current);
				current = current.getParent();
				// With no '>', the rest of the text is consumed.
				pos = end == -1 ? text.length() : end + 1;
				continue;
			}
			// Skips the five characters of "<rsb:".
			pos = next + 5;
			String name = word();
			TagElement node = new TagElement(name, current, current.source, at);
			boolean empty = attributes(node);
			// rsb:info is kept as raw markup and never becomes a node; the open form reaches
			// through "</rsb:info>", which is 11 characters.
			if (name.equals("info")) {
				String markup = text.substring(next, pos);
				if (!empty) {
					int end = text.indexOf("</rsb:info>", pos);
					pos = end == -1 ? text.length() : end + 11;
					markup = text.substring(next, pos);
				}
				setInfo(current, markup);
				continue;
			}
			// With strict off, create gives null and the node still joins the tree, but it runs
			// nothing.
			node.command = create(name, node);
			current.children.add(node);
			if (current.command instanceof CommandContainer)
				((CommandContainer) current.command).addChild(node);
			// Only a tag without "/>" becomes current, so the content that follows nests under it.
			if (!empty)
				current = node;
		}
		// Reaching the end with a keyword still open is an error naming its line.
		if (current != root)
			throw new ScriptSyntaxException("rsb:" + current.getName(), "rsb:" + current.getName() + " of line " + current.line + " is not closed.", current);
	}

	private Object create(String name, TagElement node) {
		switch (name) {
		case "script":
		// "render" builds the same ScriptSection as "script".
		case "render":
			return new ScriptSection(node, root);
		case "call":
			return new CallSection(node);
		case "enum":
			return new EnumSection(node);
		case "try":
			return new TrySection(node);
		case "catch":
			return new CatchHandler(node);
		case "finally":
			return new FinallySection(node);
		case "last":
			return new LastSection(node);
		case "throw":
			return new ThrowElement(node);
		case "check":
			return new CheckNode(node);
		case "else":
			return new ElseSection(node);
		case "cache":
			return new CacheElement(node);
		case "import":
			return new ImportOperation(node);
		case "pipe":
			return new PipeOperation(root);
		}
		if (strict)
			throw new ScriptSyntaxException("rsb:" + name, "Unknown keyword rsb:" + name + " on line " + node.line + ".", node);
		return null;
	}

	/** The rsb:info of a named rsb:script goes to that operation, any other to the file. */
	private void setInfo(TagElement current, String markup) {
		ScriptSource src = root.source;
		// Walks up to the nearest named section; if none is found, the info belongs to the file.
		for (TagElement n = current; n != null; n = n.getParent())
			if (n.command instanceof ScriptSection && ((ScriptSection) n.command).def != null) {
				src = n.source;
				break;
			}
		// The first info wins, and later ones are ignored.
		if (src.info.length() > 0)
			return;
		src.info = markup;
		InfoDocument doc = new InfoDocument(src.scriptName);
		doc.parse(markup);
		src.title = doc.usage;
	}

	private void addText(TagElement current, String s) {
		// Outside templates, whitespace-only text is dropped.
		if (!template && s.trim().length() == 0)
			return;
		// pos still marks the start of this text here, so the node gets the line where the text
		// begins.
		TagElement node = new TagElement("#text", current, current.source, lineAt(pos));
		node.command = new TextNode(s, node);
		current.children.add(node);
	}

	private String word() {
		int from = pos;
		// Keyword names may hold letters, digits and "_", "-", ":" or ".".
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-:.".indexOf(text.charAt(pos)) != -1))
			pos++;
		return text.substring(from, pos);
	}

	/** Reads the attributes up to '>' and tells whether the tag closed itself with "/>". */
	private boolean attributes(TagElement node) {
		while (true) {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
			if (pos >= text.length())
				throw new ScriptSyntaxException(node.describe(), "The tag " + node.describe() + " of line " + node.line + " is not closed.", node);
			// "/>" is tested before '>' so a self-closing tag is recognised.
			if (text.startsWith("/>", pos)) {
				pos += 2;
				return true;
			}
			if (text.charAt(pos) == '>') {
				pos++;
				return false;
			}
			int from = pos;
			while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && "=>".indexOf(text.charAt(pos)) == -1
					&& !text.startsWith("/>", pos))
				pos++;
			String name = text.substring(from, pos);
			// An empty name means pos sits on a stray '=', which is skipped.
			if (name.length() == 0) {
				pos++;
				continue;
			}
			// p looks ahead, so a name without '=' gets the value "" and the text after it is left
			// unread.
			int p = pos;
			while (p < text.length() && Character.isWhitespace(text.charAt(p)))
				p++;
			String value = "";
			if (p < text.length() && text.charAt(p) == '=') {
				pos = p + 1;
				while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
					pos++;
				value = value();
			}
			node.attributes.add(new TagAttribute(name, value));
		}
	}

	private String value() {
		// A quoted value ends at the next matching quote, with no escapes; an unclosed quote takes
		// the rest of the text.
		if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
			int end = text.indexOf(text.charAt(pos), pos + 1);
			if (end == -1)
				end = text.length();
			String v = text.substring(pos + 1, end);
			pos = Math.min(end + 1, text.length());
			return v;
		}
		// Unquoted values track bracket depth, so whitespace and '>' inside [ ] stay part of the
		// value, e.g. a=[x | y] is read whole.
		int from = pos, depth = 0;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (c == '[')
				depth++;
			else if (c == ']')
				depth--;
			else if (depth <= 0 && (Character.isWhitespace(c) || c == '>' || text.startsWith("/>", pos)))
				break;
			pos++;
		}
		return text.substring(from, pos);
	}

	private int lineAt(int index) {
		for (; counted < index; counted++)
			if (text.charAt(counted) == '\n')
				line++;
		return line;
	}
}
