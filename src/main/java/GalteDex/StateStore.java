package GalteDex;

/**
 * The engine's state store; it keeps nothing, so shutdown has nothing to release.
 */
public class StateStore {
	public StateStore(RsbEngine engine) {
	}

	public void shutdown() {
	}
}
