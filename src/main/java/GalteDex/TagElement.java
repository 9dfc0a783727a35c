package GalteDex;

/**
 * ScriptNode under the name some keywords use; every parsed node is one.
 */
public class TagElement extends ScriptNode {
	public TagElement(String name, TagElement parent, ScriptSource source, int line) {
		super(name, parent, source, line);
	}
}
