package GalteDex;

/**
 * A component found by the call engine: a compiled class, or an operation of a script library.
 */
public class ComponentEntry {
	public Class componentClass = null;
	public String scriptFile = null;
	public String scriptName = null;
}
