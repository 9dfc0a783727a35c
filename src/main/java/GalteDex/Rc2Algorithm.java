package GalteDex;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * RC2 with 40- to 128-bit keys, through the JDK's RC2. The effective key size is the key's length
 * in bits, as PKCS #12 files from older tools use it (40-bit RC2). Like DES, it keeps triple DES's
 * 64-bit blocks, CBC, PKCS #7 padding and key and IV generation.
 */
public class Rc2Algorithm extends TripleDesAlgorithm {

    public Rc2Algorithm() {
        legalKeySizes = new KeySizes[] { new KeySizes(40, 128, 8)};
        keySize = 128;
    }

    @Override
    public CryptoTransform createEncryptor(byte[] key, byte[] iv) {
        return new JdkBlockCipher("RC2", 8, new RC2ParameterSpec(key.length * 8), key, iv, mode, padding, Cipher.ENCRYPT_MODE);
    }

    @Override
    public CryptoTransform createDecryptor(byte[] key, byte[] iv) {
        return new JdkBlockCipher("RC2", 8, new RC2ParameterSpec(key.length * 8), key, iv, mode, padding, Cipher.DECRYPT_MODE);
    }
}
