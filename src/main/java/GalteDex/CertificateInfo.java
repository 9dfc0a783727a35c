/*
 * Holds the properties of one selected certificate or key, as a store sets them
 * (CertificateStore.getCertificateInfo fills it from an X.509 certificate), and gives a few back
 * through getters and the text report of getInfo. Every field starts empty or zero, so a store
 * that sets only some properties still gets a complete report.
 */
package GalteDex;

import java.security.PrivateKey;
import java.util.Vector;

/**
 * What a store reports about the certificate or key it selected.
 */
class CertificateInfo {

    /**
     * Empty until a store sets the certificate's DER; CertificateStore passes the certificate's
     * getEncoded bytes.
     */
    private byte[] encoded = new byte[0];
    private String keyAlgorithm = "", md5 = "", sha1 = "", notBefore = "", notAfter = "", issuer = "",
            alias = "", serial = "", signatureAlgorithm = "", subject = "", version = "", keyFormat = "";
    /**
     * Only its size is reported by getInfo; CertificateStore fills it with one ExtensionEntry per
     * extension OID.
     */
    private Vector extensions = new Vector();
    private PrivateKey privateKey = null;
    /**
     * Stays 0 when the key size is unknown; CertificateStore also sets 0 for keys that are neither
     * RSA nor DSA.
     */
    private int keySize = 0;

    void setEncoded(byte[] v) { encoded = v; }
    void setKeyAlgorithm(String v) { keyAlgorithm = v; }
    void setMd5Fingerprint(String v) { md5 = v; }
    void setSha1Fingerprint(String v) { sha1 = v; }
    void setNotBefore(String v) { notBefore = v; }
    void setNotAfter(String v) { notAfter = v; }
    void setExtensions(Vector v) { extensions = v; }
    void setIssuer(String v) { issuer = v; }
    void setAlias(String v) { alias = v; }
    void setPrivateKey(PrivateKey v) { privateKey = v; }
    void setKeySize(int v) { keySize = v; }
    void setSerialNumber(String v) { serial = v; }
    void setSignatureAlgorithm(String v) { signatureAlgorithm = v; }
    void setSubject(String v) { subject = v; }
    void setVersion(String v) { version = v; }
    void setKeyFormat(String v) { keyFormat = v; }

    byte[] getEncoded() { return encoded; }
    /**
     * The entry name is the alias the store chose, which may be "alias/1" for a CA certificate of
     * a chain.
     */
    String getEntryName() { return alias; }
    String getAlgorithm() { return keyAlgorithm; }
    String getSubjectName() { return subject; }
    String getSerial() { return serial; }
    String getKeyFormat() { return keyFormat; }

    /** One line per property, for KeyStoreEntry.getInfo. */
    String getInfo() {
        // Fields that were never set print as empty text, so a certificate with two extensions and
        // no key size reads "Key Size: 0" and "Extensions: 2".
        return "Subject: " + subject + "\nIssuer: " + issuer + "\nSerial Number: " + serial
                + "\nValid From: " + notBefore + "\nValid To: " + notAfter + "\nVersion: " + version
                + "\nSignature Algorithm: " + signatureAlgorithm + "\nKey Algorithm: " + keyAlgorithm
                + "\nKey Size: " + keySize + "\nExtensions: " + extensions.size()
                + "\nMD5 Thumbprint: " + md5 + "\nSHA1 Thumbprint: " + sha1 + "\n";
    }
}
