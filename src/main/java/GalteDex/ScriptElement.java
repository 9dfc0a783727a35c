package GalteDex;

/**
 * A keyword that runs with nothing to add to its parent's text.
 */
public interface ScriptElement extends ScriptCommand {
	public String getName();

	default String text() {
		return "";
	}
}
