package GalteDex;

import javax.crypto.Cipher;

/**
 * AES decryption of a block through the JDK's AES.
 */
class AesDecryptor extends AesEncryptor {
    AesDecryptor(byte[] key, byte[] iv, int mode, int padding) {
        super(key, iv, mode, padding, Cipher.DECRYPT_MODE);
    }
}
