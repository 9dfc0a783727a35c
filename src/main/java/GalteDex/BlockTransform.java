/*
 * Pads, chains and unpads whole data around the one-block step that subclasses supply in
 * cryptBlock, which transforms the shared block array in place; mode 1 XORs each block with the
 * previous ciphertext, and any other mode leaves blocks unchained.
 */
package GalteDex;

import java.util.Arrays;

/**
 * A block cipher run in CBC (mode 1) or ECB (mode 2), with PKCS #7 padding (padding 1) or none.
 * transformMode 3 or 4 encrypts, any other decrypts. Subclasses transform block in cryptBlock.
 */
abstract class BlockTransform implements CryptoTransform {

    protected byte[] block;
    protected byte[] iv;
    protected int blockBytes, mode, padding;
    protected int transformMode = 0;
    protected boolean littleEndian = false;
    protected boolean lastBlockIncluded = false;

    /**
     * A null iv gives a fresh array of blockBytes; a given one is cloned.
     */
    BlockTransform(byte[] iv, int blockBytes, int feedbackBytes, int mode, int padding) {
        this.iv = iv == null ? new byte[blockBytes] : iv.clone();
        this.blockBytes = blockBytes;
        this.mode = mode;
        this.padding = padding;
        block = new byte[blockBytes];
    }

    protected abstract void cryptBlock();

    public byte[] transformFinalBlock(byte[] data, int offset, int count) {
        boolean encrypt = transformMode == 3 || transformMode == 4;
        int n = blockBytes;
        byte[] in = Arrays.copyOfRange(data, offset, offset + count);
        if (encrypt && padding == 1) {
            // Padding always adds 1 to n bytes: with n 16 and count 20, p is 12 and the data grows
            // to 32 bytes; with count 16 a whole block of sixteen 16s is added.
            int p = n - count % n;
            in = Arrays.copyOf(in, count + p);
            Arrays.fill(in, count, count + p, (byte)p);
        }
        if (in.length % n != 0) {
            throw new CryptoException("The data length is not a multiple of the block size.");
        }
        byte[] out = new byte[in.length];
        // Chaining starts from the IV on every call, so separate calls don't continue each other's
        // chain.
        byte[] chain = iv.clone();
        for (int i = 0; i < in.length; i += n) {
            System.arraycopy(in, i, block, 0, n);
            if (mode == 1 && encrypt) {
                xor(block, chain);
            }
            cryptBlock();
            if (mode == 1 && !encrypt) {
                xor(block, chain);
            }
            System.arraycopy(block, 0, out, i, n);
            // The next block chains on the ciphertext: the output when encrypting, the input when
            // decrypting.
            chain = Arrays.copyOfRange(encrypt ? out : in, i, i + n);
        }
        if (!encrypt && padding == 1) {
            int p = out.length == 0 ? 0 : out[out.length - 1] & 0xFF;
            if (p < 1 || p > n) {
                throw new CryptoException("The padding is invalid.");
            }
            return Arrays.copyOf(out, out.length - p);
        }
        return out;
    }

    private static void xor(byte[] b, byte[] c) {
        for (int j = 0; j < b.length; j++) {
            b[j] ^= c[j];
        }
    }
}
