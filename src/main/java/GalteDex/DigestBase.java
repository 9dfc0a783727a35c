package GalteDex;

/**
 * A hash computed by its own code: reset, update, finish.
 */
public abstract class DigestBase extends HashAlgorithm {

    /** In bits. */
    protected int digestLength;
    protected byte[] digest;

    protected DigestBase() {
        super(null);
    }

    public abstract void reset();

    protected abstract byte[] finish();

    protected abstract void update(byte[] data, int off, int len);

    @Override
    public byte[] computeHash(byte[] data) {
        reset();
        update(data, 0, data.length);
        return finish();
    }
}
