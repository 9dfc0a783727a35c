package GalteDex;

/**
 * A keyword in the wrong place or with wrong attributes, found while parsing.
 */
public class ScriptSyntaxException extends ScriptException {
	public ScriptSyntaxException(String keyword, String message, ScriptNode at) {
		super(keyword, message, at);
	}
}
