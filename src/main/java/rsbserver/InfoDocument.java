/*
 * Reads an operation's rsb:info markup with regular expressions rather than an XML parser, and
 * serves it back in several forms. parse fills the description, title, groups, the input and
 * output lists, and the per-name default, source, values and column maps. writeTo turns these into
 * rows through the context, applyDefaults and bindNamespaces apply them to a bag, and toText
 * prints them. setType and setMask must be called before writeTo to filter its rows.
 */
package rsbserver;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import GalteDex.AttributeBag;
import GalteDex.ContextAdapter;
import GalteDex.PathUtil;
import GalteDex.ScriptContext;
import belvomex.RSBContext;

/**
 * An operation's <rsb:info> markup, read leniently (unquoted values, def/defaul/default,
 * req/required): its description, inputs, outputs and namespaces.
 */
public class InfoDocument implements NamedEntity {
	/**
	 * Values for setType: ALL writes every row kind plus the column rows, and each of the others
	 * writes one kind.
	 */
	public static final int ALL = 0, INPUT = 1, OUTPUT = 2, NAMESPACE = 3;
	/**
	 * A tag's body may hold quoted strings containing angle brackets. Closing tags never match,
	 * since a slash cannot start a name, so only opening and self-closing tags are read.
	 */
	static final Pattern TAG = Pattern.compile("<([\\w:]+)((?:'[^']*'|\"[^\"]*\"|[^'\"<>])*)>");
	/**
	 * A value may be single-quoted, double-quoted, or bare up to whitespace or '>'; groups 2, 3
	 * and 4 hold these cases in that order.
	 */
	static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\s>]+))");

	String name;
	String description = "";
	public String usage = "";
	Vector groups = new Vector();
	Vector inputs = new Vector();
	Vector outputs = new Vector();
	/** prefix, uri pairs. */
	Vector namespaces = new Vector();
	/** Per input name: its default, source and values. */
	Hashtable defaults = new Hashtable(), sources = new Hashtable(), values = new Hashtable();
	/** Per output name: its attributes (a data script's column: alias, datatype, iskey). */
	Hashtable columns = new Hashtable();
	int type = ALL;
	String mask = null;

	public InfoDocument(String name) {
		this.name = name;
	}

	public void parse(String markup) {
		if (markup == null)
			return;
		Matcher t = TAG.matcher(markup);
		while (t.find()) {
			String tag = t.group(1), body = t.group(2).trim();
			// Drops the slash of a self-closing tag so it is not read into a bare value; name=x/
			// would otherwise give x/.
			if (body.endsWith("/"))
				body = body.substring(0, body.length() - 1);
			Hashtable a = new Hashtable();
			Matcher m = ATTR.matcher(body);
			while (m.find()) {
				// Keys are lowercased, then any key beginning with def, req or value is renamed,
				// so Def, defaul and default all become default. A repeated attribute keeps its
				// last value.
				String k = m.group(1).toLowerCase();
				String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
				if (k.startsWith("def"))
					k = "default";
				else if (k.startsWith("req"))
					k = "required";
				else if (k.startsWith("value"))
					k = "values";
				a.put(k, v);
			}
			if (tag.equalsIgnoreCase("rsb:info")) {
				// Every rsb:info tag overwrites the description and the title kept in usage, but
				// appends its group, so several such tags add several groups.
				description = get(a, "desc", "");
				usage = get(a, "title", "");
				if (a.get("group") != null)
					groups.add(a.get("group"));
			} else if (tag.equalsIgnoreCase("input") || tag.equalsIgnoreCase("output")) {
				InputParam p = new InputParam();
				p.name = get(a, "name", "");
				p.description = get(a, "desc", "");
				// Only the value true, in any case, marks the parameter required; a missing or
				// different value leaves it optional.
				p.required = "true".equalsIgnoreCase((String) a.get("required"));
				if (tag.equalsIgnoreCase("input")) {
					inputs.add(p);
					if (a.get("default") != null)
						defaults.put(p.name, a.get("default"));
					if (a.get("source") != null)
						sources.put(p.name, a.get("source"));
					if (a.get("values") != null)
						values.put(p.name, a.get("values"));
				} else {
					outputs.add(p);
					// The whole attribute map is kept so writeColumns and datatype can read alias,
					// datatype and iskey; a repeated output name replaces the earlier map.
					columns.put(p.name, a);
				}
			} else if (tag.equalsIgnoreCase("ns")) {
				namespaces.add(new String[] { get(a, "prefix", ""), get(a, "name", "") });
			}
		}
	}

	static String get(Hashtable a, String k, String def) {
		return a.get(k) == null ? def : (String) a.get(k);
	}

	/** An output's datatype as its info declares it; null when none is given. */
	public String datatype(String output) {
		return columns.get(output) == null ? null : get((Hashtable) columns.get(output), "datatype", null);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Vector groups() {
		return groups;
	}

	public Vector inputs() {
		return inputs;
	}

	public Vector outputs() {
		return outputs;
	}

	/**
	 * The profile sources the inputs name, comma separated.
	 */
	public String source() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < inputs.size(); i++) {
			// Joins in input order and skips inputs without a source: sources a and b on the first
			// and third inputs give a,b.
			String s = (String) sources.get(((InputParam) inputs.elementAt(i)).name);
			if (s != null)
				sb.append(sb.length() == 0 ? "" : ",").append(s);
		}
		return sb.toString();
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	/**
	 * Pushes one row per input, output or namespace that matches the type and the mask.
	 */
	public void writeTo(ScriptContext ctx) {
		RSBContext out = new ContextAdapter(ctx);
		if (type == ALL || type == INPUT)
			writeParams(out, inputs, "input");
		if (type == ALL || type == OUTPUT)
			writeParams(out, outputs, "output");
		if (type == ALL || type == NAMESPACE)
			for (int i = 0; i < namespaces.size(); i++) {
				String[] ns = (String[]) namespaces.elementAt(i);
				if (!PathUtil.matches(ns[0], mask))
					continue;
				out.setOutput("info:name", ns[0]);
				out.setOutput("info:type", "namespace");
				out.setOutput("info:description", ns[1]);
				out.pushItem();
			}
		// Column rows are written only for ALL, and they ignore the mask.
		if (type == ALL)
			writeColumns(out);
	}

	/**
	 * A data script's schema as rsbDataServices reads it: a summary row with the title, then a
	 * data row per output with its alias, datatype and iskey.
	 */
	void writeColumns(RSBContext out) {
		out.setOutput("info:type", "summary");
		out.setOutput("info:title", usage);
		out.pushItem();
		for (int i = 0; i < outputs.size(); i++) {
			InputParam p = (InputParam) outputs.elementAt(i);
			Hashtable a = (Hashtable) columns.get(p.name);
			out.setOutput("info:name", p.name);
			out.setOutput("info:type", "data");
			out.setOutput("info:description", p.description);
			out.setOutput("info:alias", get(a, "alias", ""));
			// Absent attributes fall back to an empty alias, datatype string and iskey false.
			out.setOutput("info:datatype", get(a, "datatype", "string"));
			out.setOutput("info:iskey", get(a, "iskey", "false"));
			out.pushItem();
		}
	}

	void writeParams(RSBContext out, Vector params, String kind) {
		for (int i = 0; i < params.size(); i++) {
			InputParam p = (InputParam) params.elementAt(i);
			if (!PathUtil.matches(p.name, mask))
				continue;
			out.setOutput("info:name", p.name);
			out.setOutput("info:type", kind);
			out.setOutput("info:description", p.description);
			if (kind.equals("input")) {
				out.setOutput("info:source", get(sources, p.name, ""));
				// Concatenation with an empty string writes the boolean as the text true or false.
				out.setOutput("info:req", "" + p.required);
				out.setOutput("info:def", get(defaults, p.name, ""));
			}
			out.pushItem();
		}
	}

	/**
	 * Gives each input the caller left out its default.
	 */
	public void applyDefaults(AttributeBag input) {
		for (int i = 0; i < inputs.size(); i++) {
			String n = ((InputParam) inputs.elementAt(i)).name;
			String def = (String) defaults.get(n);
			// Names containing '*' or '#' are skipped, and a default is assigned only when
			// findValues returns null for the name.
			if (def != null && n.indexOf('*') == -1 && n.indexOf('#') == -1 && input.findValues(n, true) == null)
				input.assign(n, def);
		}
	}

	/**
	 * Binds the prefixes the info declares on the bag, so that writers give each its URI.
	 */
	public void bindNamespaces(AttributeBag bag) {
		for (int i = 0; i < namespaces.size(); i++)
			bag.putNamespace(((String[]) namespaces.elementAt(i))[0], ((String[]) namespaces.elementAt(i))[1]);
	}

	/**
	 * The info as console text: description, inputs and outputs.
	 */
	public String toText() {
		StringBuffer sb = new StringBuffer();
		sb.append(name).append("\n  ").append(description).append("\n\n Inputs:\n");
		for (int i = 0; i < inputs.size(); i++) {
			InputParam p = (InputParam) inputs.elementAt(i);
			// Required inputs show (required) after the padded name, and any default or values
			// follow the description in brackets.
			sb.append("  ").append(pad(p.name)).append(p.required ? "(required) " : "").append(p.description);
			if (defaults.get(p.name) != null)
				sb.append(" [default: ").append(defaults.get(p.name)).append("]");
			if (values.get(p.name) != null)
				sb.append(" [values: ").append(values.get(p.name)).append("]");
			sb.append("\n");
		}
		sb.append("\n Outputs:\n");
		for (int i = 0; i < outputs.size(); i++) {
			InputParam p = (InputParam) outputs.elementAt(i);
			sb.append("  ").append(pad(p.name)).append(p.description).append("\n");
		}
		return sb.toString();
	}

	static String pad(String s) {
		StringBuffer sb = new StringBuffer(s);
		// Always appends at least one space, then pads to 24 characters: url becomes url plus 21
		// spaces, while a 30-character name gets one space so it never runs into its description.
		do
			sb.append(' ');
		while (sb.length() < 24);
		return sb.toString();
	}
}
