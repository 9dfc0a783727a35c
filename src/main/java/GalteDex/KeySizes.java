package GalteDex;

/**
 * A KeySizeRange under the name the ciphers use.
 */
public class KeySizes extends KeySizeRange {
    public KeySizes(int minSize, int maxSize, int skipSize) {
        super(minSize, maxSize, skipSize);
    }
}
