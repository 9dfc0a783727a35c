package GalteDex;

import java.security.PrivateKey;

/**
 * A certificate held by a store, with its alias and its private key if any.
 */
class CertificateEntry {
    /** Numbers the entries, so that each has its own alias and a chain starts at the chosen one. */
    private static int count = 0;

    CertificateStructure certificate = null;
    String alias = "cert" + (++count);
    PrivateKey privateKey = null;
}
