package GalteDex;

/**
 * The backend a call engine is made with; the engine needs nothing from it.
 */
public class CallEngineBackend {
	public CallEngineBackend(ServerSettings settings) {
	}
}
