package GalteDex;

/**
 * An attribute of a keyword tag, as written (the value is raw expression text).
 */
public class ScriptAttribute {
	String name;
	String value;

	public ScriptAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
