package GalteDex;

/**
 * The engine's executor; it logs like the environment it is.
 */
public class ScriptHost extends ServerEnvironment {
	StateStore store;

	public ScriptHost(StateStore store) {
		this.store = store;
	}
}
