package GalteDex;

/**
 * Base of the key store entry.
 */
public abstract class EntryBase implements Cloneable {
    protected static final byte[] EMPTY_DATA = new byte[0];
}
