package GalteDex;

/**
 * MD2, by the JDK.
 */
public class Md2Digest extends HashAlgorithm {
    public Md2Digest() {
        super("MD2");
    }
}
