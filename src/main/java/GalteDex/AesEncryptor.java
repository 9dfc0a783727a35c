package GalteDex;

import javax.crypto.Cipher;

/**
 * AES encryption of a block through the JDK's AES.
 */
class AesEncryptor extends JdkBlockCipher {

    AesEncryptor(byte[] key, byte[] iv, int mode, int padding) {
        this(key, iv, mode, padding, Cipher.ENCRYPT_MODE);
    }

    protected AesEncryptor(byte[] key, byte[] iv, int mode, int padding, int direction) {
        super("AES", 16, null, key, iv, mode, padding, direction);
    }
}
