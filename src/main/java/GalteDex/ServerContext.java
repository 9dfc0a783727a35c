package GalteDex;

/**
 * What a script context needs from its engine: the environment, the settings, the services, and
 * a place to register its call engine.
 */
public interface ServerContext {
	public ServerEnvironment getEnvironment();

	public ServerSettings getSettings();

	public ServiceTable getServices();

	public void registerCallEngine(CallEngine callEngine);
}
