package GalteDex;

/**
 * ScriptAttribute under the name some keywords use; the parser creates these.
 */
public class TagAttribute extends ScriptAttribute {
	public TagAttribute(String name, String value) {
		super(name, value);
	}
}
