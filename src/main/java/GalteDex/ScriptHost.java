package GalteDex;

/**
 * The engine's executor; it logs like the environment it is.
 */
public class ScriptHost extends ServerEnvironment {
	public ScriptHost(StateStore store) {
	}
}
