package GalteDex;

/**
 * Engine-wide state, released with the engine. It keeps nothing that needs closing.
 */
public class StateStore {
	RsbEngine engine;

	public StateStore(RsbEngine engine) {
		this.engine = engine;
	}

	public void shutdown() {
		engine = null;
	}
}
