package GalteDex;

/**
 * Legal sizes in bits: from the minimum to the maximum in steps of the skip size.
 */
public class KeySizeRange {
    private final int minSize, maxSize, skipSize;

    public KeySizeRange(int minSize, int maxSize, int skipSize) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.skipSize = skipSize;
    }

    public int getMinSize() { return minSize; }
    public int getMaxSize() { return maxSize; }
    public int getSkipSize() { return skipSize; }
}
