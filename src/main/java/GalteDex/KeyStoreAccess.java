/*
 * Operations a certificate and key store offers: loading a typed store from bytes with a password,
 * looking up certificate info, keys and passphrases by subject name, a chain by alias, and adding
 * a certificate.
 */
package GalteDex;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * What KeyStoreEntry asks of a store of certificates and keys.
 */
interface KeyStoreAccess {
    void load(int storeType, byte[] buffer, String password);
    CertificateInfo getCertificateInfo(String subjectName, byte[] match);
    Certificate[] getX509Chain(String alias);
    String getPassphrase(String subjectName);
    PrivateKey getPrivateKey(String subjectName, String password);
    PublicKey getPublicKey(String subjectName, byte[] certificate);
    void addCertificate(X509Certificate certificate);
}
