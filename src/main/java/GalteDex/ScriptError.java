package GalteDex;

/**
 * ScriptException under the name rsb:pipe uses.
 */
public class ScriptError extends ScriptException {
	public ScriptError(String code, String message, ScriptNode at) {
		super(code, message, at);
	}
}
