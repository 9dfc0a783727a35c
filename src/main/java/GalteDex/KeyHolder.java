package GalteDex;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;

/**
 * A key read from a store: the JDK key objects it makes, and its type (1 RSA, 2 DSA).
 */
abstract class KeyHolder {

    protected PrivateKey privateKey = null;
    protected PublicKey publicKey = null;

    PrivateKey getPrivateKey() {
        return privateKey;
    }

    PublicKey getPublicKey() {
        return publicKey;
    }

    abstract int getKeyType();

    /** Makes the JDK keys from the specs; a spec may be null. */
    protected void makeKeys(String algorithm, KeySpec privateSpec, KeySpec publicSpec) {
        try {
            KeyFactory f = KeyFactory.getInstance(algorithm);
            if (privateSpec != null) {
                privateKey = f.generatePrivate(privateSpec);
            }
            if (publicSpec != null) {
                publicKey = f.generatePublic(publicSpec);
            }
        } catch (Exception e) {
            throw new ConnectionException(e, 280, "Could not validate key data.");
        }
    }
}
