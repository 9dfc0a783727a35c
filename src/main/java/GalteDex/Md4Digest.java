/*
 * Computes MD4 in one pass at finish: update only buffers bytes, and finish pads the whole
 * message, runs three 16-step rounds per 64-byte block over four state words and writes the
 * 16-byte digest; reset empties the buffer for the next message.
 */
package GalteDex;

import java.io.ByteArrayOutputStream;

/**
 * MD4 (RFC 1320), which the JDK lacks: 64-byte blocks, four little-endian state words.
 */
public class Md4Digest extends DigestBase {

    /**
     * Holds every byte since the last reset, so memory grows with the message.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    @Override
    public void reset() {
        data.reset();
    }

    @Override
    protected void update(byte[] in, int off, int len) {
        data.write(in, off, len);
    }

    @Override
    protected byte[] finish() {
        byte[] msg = data.toByteArray();
        long bits = (long)msg.length * 8;
        // Leaves room for the 0x80 marker and the 8-byte length, rounded up to whole blocks: 55
        // bytes pad to 64, but 56 bytes need 128 because 56+1+8 exceeds 64.
        int padded = ((msg.length + 8) / 64 + 1) * 64;
        byte[] m = java.util.Arrays.copyOf(msg, padded);
        m[msg.length] = (byte)0x80;
        for (int i = 0; i < 8; i++) {
            // The bit length is stored low byte first in the last eight bytes.
            m[padded - 8 + i] = (byte)(bits >>> (8 * i));
        }
        int[] h = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
        int[] x = new int[16];
        for (int blk = 0; blk < padded; blk += 64) {
            for (int i = 0; i < 16; i++) {
                x[i] = (m[blk + 4 * i] & 0xFF) | (m[blk + 4 * i + 1] & 0xFF) << 8
                        | (m[blk + 4 * i + 2] & 0xFF) << 16 | (m[blk + 4 * i + 3] & 0xFF) << 24;
            }
            int a = h[0], b = h[1], c = h[2], d = h[3];
            int[] s1 = {3, 7, 11, 19}, s2 = {3, 5, 9, 13}, s3 = {3, 9, 11, 15};
            int[] k3 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
            for (int i = 0; i < 48; i++) {
                int f, k, s;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    k = i;
                    s = s1[i % 4];
                } else if (i < 32) {
                    f = ((b & c) | (b & d) | (c & d)) + 0x5a827999;
                    // Round two reads the words column-wise: i=16..19 gives k 0,4,8,12, then i=20
                    // gives 1.
                    k = (i % 4) * 4 + (i - 16) / 4;
                    s = s2[i % 4];
                } else {
                    f = (b ^ c ^ d) + 0x6ed9eba1;
                    k = k3[i - 32];
                    s = s3[i % 4];
                }
                // Each step rotates into the new b while the registers shift one place, and after
                // 48 steps the block's result is added back word by word.
                int t = Integer.rotateLeft(a + f + x[k], s);
                a = d;
                d = c;
                c = b;
                b = t;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        digest = new byte[16];
        for (int i = 0; i < 16; i++) {
            digest[i] = (byte)(h[i / 4] >>> (8 * (i % 4)));
        }
        return digest;
    }
}
