package GalteDex;

/**
 * Generic interface to store information from and to different file stores.
 */
interface StoreLookup {

    /**
     * Saves an entry to the store.
     * 
     * @param keyStoreName Name (or path) of the key store.
     * @param alias The alias name.
     * @param passphrase Passphrase to associate with the alias, or
     * empty if none.
     */
	public void saveEntry (String keyStoreName, String alias, String passphrase);

    /**
     * Looks up an entry for the given user and algorithm.
     * 
     * @param username Username of the key owner
     * @param algorithm Algorithm to search for.
     * @return The matching entry.
     */
    public ComponentEntry findEntry (String username, int algorithm);

}
