package GalteDex;

import java.security.MessageDigest;

/**
 * A hash function: the JDK's MessageDigest of the given name, unless a subclass computes it.
 */
public class HashAlgorithm {

    private final String name;

    protected HashAlgorithm(String name) {
        this.name = name;
    }

    public byte[] computeHash(byte[] data) {
        try {
            return MessageDigest.getInstance(name).digest(data);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }
}
