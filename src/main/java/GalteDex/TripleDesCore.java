/*
 * Applies Triple DES in place to one 8-byte block, running single DES three times through the JDK.
 */
package GalteDex;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES of one 8-byte block (encrypt-decrypt-encrypt) through the JDK's DES.
 */
class TripleDesCore {

    static void encryptBlock(byte[] block, int[] k1, int[] k2, int[] k3) {
        des(block, k1, Cipher.ENCRYPT_MODE);
        des(block, k2, Cipher.DECRYPT_MODE);
        des(block, k3, Cipher.ENCRYPT_MODE);
    }

    static void decryptBlock(byte[] block, int[] k1, int[] k2, int[] k3) {
        // Undoes encryptBlock by taking the keys in reverse order and inverting each step.
        des(block, k3, Cipher.DECRYPT_MODE);
        des(block, k2, Cipher.ENCRYPT_MODE);
        des(block, k1, Cipher.DECRYPT_MODE);
    }

    private static void des(byte[] block, int[] schedule, int direction) {
        byte[] key = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Only the low byte of the first eight schedule entries becomes the key, so the
            // schedule needs at least eight.
            key[i] = (byte)schedule[i];
        }
        try {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(direction, new SecretKeySpec(key, "DES"));
            // The buffer is both input and output, and NoPadding needs exactly the 8 bytes from
            // offset 0. Any JCA failure becomes a CryptoException.
            c.doFinal(block, 0, 8, block, 0);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }
}
