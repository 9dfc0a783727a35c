/*
 * Single DES built on the triple DES class: the 8-byte key is repeated to 24 bytes, so all three
 * passes use the same key.
 */
package GalteDex;

/**
 * DES with a 64-bit key: triple DES with the key three times.
 */
public class DesAlgorithm extends TripleDesAlgorithm {

    public DesAlgorithm() {
        legalKeySizes = new KeySizes[] { new KeySizes(64, 64, 0)};
        keySize = 64;
    }

    private static byte[] triple(byte[] key) {
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++) {
            // Only key bytes 0 to 7 are read, so a key shorter than 8 bytes throws
            // ArrayIndexOutOfBoundsException.
            k[i] = key[i % 8];
        }
        return k;
    }

    @Override
    public CryptoTransform createEncryptor(byte[] key, byte[] iv) {
        return super.createEncryptor(triple(key), iv);
    }

    @Override
    public CryptoTransform createDecryptor(byte[] key, byte[] iv) {
        return super.createDecryptor(triple(key), iv);
    }
}
