/*
 * Sets the Triple DES parameters on the SymmetricAlgorithm base and builds TripleDesCipher
 * transforms from them. Generated key and IV lengths follow keySize and blockSize.
 */
package GalteDex;

/**
 * Triple DES with 128- or 192-bit keys and 64-bit blocks.
 */
public class TripleDesAlgorithm extends SymmetricAlgorithm {

    public TripleDesAlgorithm() {
        // 128 to 192 bits in 64-bit steps allows 128 or 192.
        legalKeySizes = new KeySizes[] { new KeySizes(128, 192, 64)};
        legalBlockSizes = new KeySizes[] { new KeySizes(64, 64, 0)};
        blockSize = 64;
        feedbackSize = 64;
        keySize = 192;
        mode = 1;
        padding = 1;
    }

    @Override
    public void generateKey() throws CryptoException {
        // keySize 192 gives 24 bytes.
        setKey(RandomBytes.next(keySize / 8));
    }

    @Override
    public void generateIv() {
        // blockSize 64 gives an 8-byte IV.
        setIv(RandomBytes.next(blockSize / 8));
    }

    @Override
    public CryptoTransform createEncryptor(byte[] key, byte[] iv) {
        TripleDesCipher t = new TripleDesCipher(key, iv, mode, padding);
        // Only this transformMode distinguishes the encryptor from the decryptor.
        t.transformMode = 3;
        return t;
    }

    @Override
    public CryptoTransform createDecryptor(byte[] key, byte[] iv) {
        return new TripleDesCipher(key, iv, mode, padding);
    }
}
