package GalteDex;

/**
 * Finds operations and formatters by name, and takes script libraries imported by rsb:import.
 */
public interface CallEngine extends StoreLookup {
	public void importLibrary(String lib, String ns, String prefix);
}
