package GalteDex;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of a block through the JDK's AES.
 */
class AesEncryptor extends BlockTransform {

    private final Cipher cipher;

    AesEncryptor(byte[] key, byte[] iv, int mode, int padding) {
        this(key, iv, mode, padding, Cipher.ENCRYPT_MODE);
    }

    protected AesEncryptor(byte[] key, byte[] iv, int mode, int padding, int direction) {
        super(iv, 16, 16, mode, padding);
        transformMode = direction == Cipher.ENCRYPT_MODE ? 3 : 0;
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(direction, new SecretKeySpec(key, "AES"));
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    @Override
    protected void cryptBlock() {
        try {
            cipher.doFinal(block, 0, 16, block, 0);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }
}
