package GalteDex;

import java.security.SecureRandom;

/**
 * Fills each buffer written to it with secure random bytes.
 */
public class DefaultRandom extends ByteSink {
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void write(byte[] buff) {
        RANDOM.nextBytes(buff);
    }
}
