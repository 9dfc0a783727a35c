package GalteDex;

/**
 * MD5 followed by SHA-1 of the same data (36 bytes).
 */
public class Md5Sha1Digest extends HashAlgorithm {
    public Md5Sha1Digest() {
        super("MD5");
    }

    @Override
    public byte[] computeHash(byte[] data) {
        byte[] md5 = super.computeHash(data);
        byte[] sha1 = new Sha1Digest().computeHash(data);
        byte[] out = java.util.Arrays.copyOf(md5, 36);
        System.arraycopy(sha1, 0, out, 16, 20);
        return out;
    }
}
