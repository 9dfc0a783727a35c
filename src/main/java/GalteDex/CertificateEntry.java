package GalteDex;

import java.security.PrivateKey;

/**
 * A certificate held by a store, with its alias and its private key if any.
 */
class CertificateEntry {
    CertificateStructure certificate = null;
    String alias = "";
    PrivateKey privateKey = null;
}
