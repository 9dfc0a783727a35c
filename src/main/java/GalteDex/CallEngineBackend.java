package GalteDex;

/**
 * Holds the settings a call engine was made with.
 */
public class CallEngineBackend {
	ServerSettings settings;

	public CallEngineBackend(ServerSettings settings) {
		this.settings = settings;
	}
}
