package GalteDex;

/**
 * SHA-256, by the JDK.
 */
public class Sha256Digest extends HashAlgorithm {
    public Sha256Digest() {
        super("SHA-256");
    }
}
