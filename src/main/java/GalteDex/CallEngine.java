package GalteDex;

/**
 * Finds operations and formatters by name, and takes script libraries imported by rsb:import.
 */
public interface CallEngine extends StoreLookup {
	public void importLibrary(String lib, String ns, String prefix);
	/** The loader of the component classes: the class path and the lib dir's jars. */
	public ClassLoader classLoader();
}
