package GalteDex;

import java.util.Vector;

/**
 * A node of the parsed script: an rsb: tag (local name, attributes, children) or literal text.
 * command is its keyword object; handler is the node itself, which runs that keyword.
 */
public class ScriptNode implements ScriptElement, ScriptHandler {
	String name = "";
	public Vector attributes = new Vector();
	Vector children = new Vector();
	TagElement parent;
	public ScriptSource source;
	public int line;
	public int level;
	public Object command;
	public Object handler = this;
	protected ScriptNode location = this;

	public ScriptNode() {
	}

	public ScriptNode(String name, TagElement parent, ScriptSource source, int line) {
		this.name = name;
		this.parent = parent;
		this.source = source;
		this.line = this.level = line;
	}

	public Vector getChildren() {
		return children;
	}

	public TagElement getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public String getLocalName() {
		return name;
	}

	/** How messages name the node, e.g. "rsb:call". */
	public String describe() {
		return "rsb:" + name;
	}

	public void removeChild(ScriptNode child) {
		children.removeElement(child);
	}

	/** The value of an attribute as written, null when absent. */
	public String attribute(String attr) {
		for (int i = 0; i < attributes.size(); i++) {
			ScriptAttribute a = (ScriptAttribute) attributes.elementAt(i);
			if (a.getName().equalsIgnoreCase(attr))
				return a.getValue();
		}
		return null;
	}

	public void execute(ScriptContext context) {
		if (command != null)
			((ScriptCommand) command).run(context);
	}

	public String text() {
		return command == null ? "" : ((ScriptCommand) command).text();
	}

	/** Runs the children's keywords in order. */
	static void runChildren(ScriptNode node, ScriptContext context) {
		for (int i = 0; i < node.children.size(); i++)
			((ScriptNode) node.children.elementAt(i)).execute(context);
	}
}
