/*
 * Returns count new bytes, each filled by DefaultRandom.
 */
package GalteDex;

/**
 * Secure random bytes.
 */
class RandomBytes {
    static byte[] next(int count) {
        byte[] b = new byte[count];
        new DefaultRandom().write(b);
        return b;
    }
}
