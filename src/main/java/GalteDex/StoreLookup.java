package GalteDex;

/**
 * Generic interface to store information from and to different file stores.
 */
interface StoreLookup {

    /**
     * Saves an entry to the store.
     * 
     * @param jarPath Path of the jar whose classes are added.
     * @param alias The alias name.
     * @param passphrase Passphrase to associate with the alias, or
     * empty if none.
     */
	public void saveEntry (String jarPath, String alias, String passphrase);

    /**
     * Looks up the component of the given name and kind.
     * 
     * @param name Class name, or prefix:name of a script library operation
     * @param kind 1 operation, 2 formatter, 3 item formatter, 4 feed formatter.
     * @return The matching entry.
     */
    public ComponentEntry findEntry (String name, int kind);

}
