package GalteDex;

/**
 * MD5, by the JDK.
 */
public class Md5Digest extends HashAlgorithm {
    public Md5Digest() {
        super("MD5");
    }
}
