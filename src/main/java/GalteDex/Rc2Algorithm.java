package GalteDex;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
        return new Rc2Block(key, iv, mode, padding, Cipher.ENCRYPT_MODE);
    }

    @Override
    public CryptoTransform createDecryptor(byte[] key, byte[] iv) {
        return new Rc2Block(key, iv, mode, padding, Cipher.DECRYPT_MODE);
    }

    /** One 8-byte block through the JDK's RC2. */
    static class Rc2Block extends BlockTransform {

        private final Cipher cipher;

        Rc2Block(byte[] key, byte[] iv, int mode, int padding, int direction) {
            super(iv, 8, 8, mode, padding);
            transformMode = direction == Cipher.ENCRYPT_MODE ? 3 : 0;
            try {
                cipher = Cipher.getInstance("RC2/ECB/NoPadding");
                cipher.init(direction, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(key.length * 8));
            } catch (Exception e) {
                throw new CryptoException(e.getMessage());
            }
        }

        @Override
        protected void cryptBlock() {
            try {
                cipher.doFinal(block, 0, 8, block, 0);
            } catch (Exception e) {
                throw new CryptoException(e.getMessage());
            }
        }
    }
}
