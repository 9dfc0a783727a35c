package GalteDex;

/**
 * A Java key store (JKS): store type 2 gives a file name, 3 the store data.
 */
public class BasicCertificateStore extends CertificateStore {
    BasicCertificateStore() {
        super("JKS");
    }
}
