/*
 * Loads certificates from a PKCS#7 container. The container is given either as bytes or, for store
 * type 11, as a file whose path the bytes hold as text. The SignedData certificates are added to
 * the inherited certificate list. getCertificateInfo then searches that list by subject name or
 * encoded bytes, fills a CertificateInfo and caches its encoding.
 */
package GalteDex;

import java.io.File;
import java.io.FileInputStream;

/**
 * The Pkcs7Certificates represents a PKCS7 certificate container.
 */
public class Pkcs7Certificates extends PemCertificateStore {

    /**
     * Default constructor.
     */
    protected Pkcs7Certificates() {
    }

    /**
     * Load a PKCS7 certificate store from a buffer.
     * @param storeType The certificate store type.
     * @param buffer The certificate store data.
     * @param password A password to access the store.
     */
    @Override
    public void load(int storeType, byte[] buffer, String password) {
        if (storeType == 11) {
            File f = new File(BufferCodec.toText(buffer));
            if (f.exists() == false) {
                throw new ConnectionException(303, "Could not open file (" + f.getName() + ").");
            }
            // The whole file is read into memory in 64 KiB chunks before decoding. A missing file
            // fails with code 303 and a read error fails with 305.
            java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[65536];
            int chunkSize = 0;
            try {
                FileInputStream fis = new FileInputStream(f);
                while ((chunkSize = fis.read(b)) > 0) {
                    outputStream.write(b, 0, chunkSize);
                }
                fis.close();
            }
            catch (Exception e) {
                throw new ConnectionException(305, "Could not read file (" + f.getName() + ").");
            }
            buffer = outputStream.toByteArray();
        }
        toCertificate(buffer);
    }

    /**
     * Convert a PKCS7 blob to a certificate structure.
     * @param blob The PKCS7 blob to convert.
     */
    private void toCertificate(byte[] blob) {

        ContentInfoType pkcs7Content = new ContentInfoType();
        pkcs7Content.decode(blob);
        // Only SignedData content is accepted; any other content type fails with code 271.
        if (pkcs7Content.content.value instanceof SignedData) {
            SignedData signedData = (SignedData) (pkcs7Content.content.value);

            for (int i = 0; i < signedData.certificates.count(); ++i) {
                CertificateEntry nextCert = new CertificateEntry();
                nextCert.certificate = (CertificateStructure) signedData.certificates.items.get(i);
                // Certificates are appended to the existing list; nothing here clears it first.
                certificates.add(nextCert);
            }
        }
        else {
            throw new ConnectionException(271, "Blob is not a correct PKCS7 structure.");
        }
    }

    /**
     * Find a certificate by subject name or encoded bytes and return its information.
     */
    @Override
    public CertificateInfo getCertificateInfo(String name, byte[] match) {

        CertificateEntry cert = null;

        // Every certificate is visited, and later matches replace earlier ones. "*" ends on the
        // last certificate. An exact subject match replaces the current choice, while a
        // case-insensitive substring match counts only while nothing is chosen yet. Equal encoded
        // bytes select that certificate regardless of the name test. For example, with subjects
        // "CN=Alpha Test" then "CN=Alpha" and the name "CN=Alpha", the first is taken as a
        // substring match and the second replaces it as an exact match.
        for (int i = 0; i < certificates.size(); i++) {
            CertificateEntry nextCert = (CertificateEntry) certificates.get(i);
            String certName = this.getSubject(nextCert.certificate);
            if (name.equals("*")) {
                cert = nextCert;
            }
            else if (BufferCodec.textEquals(certName, name)) {
                cert = nextCert;
            }
            else if (cert == null
                    && certName.toLowerCase().indexOf(name.toLowerCase()) > -1) {
                cert = nextCert;
            }
            byte[] encoded = this.getEncoded(nextCert.certificate);
            if (BufferCodec.bytesEqual(match, encoded)) {
                cert = nextCert;
            }
        }

        CertificateInfo info = new CertificateInfo();
        if (cert != null) {
            // Also sets the inherited subjectName field as a side effect, besides the subject of
            // the returned info.
            subjectName = this.getSubject(cert.certificate);
            byte[] certBytes = this.getEncoded(cert.certificate);
            info.setEncoded(certBytes);
            info.setNotBefore(this.getNotBefore(cert.certificate));
            info.setNotAfter(this.getNotAfter(cert.certificate));
            info.setExtensions(this.getExtensions(cert.certificate));
            info.setIssuer(this.getIssuer(cert.certificate));
            info.setAlias(cert.alias);
            info.setPrivateKey(cert.privateKey);
            info.setKeyAlgorithm(this.getKeyAlgorithm(cert.certificate));
            info.setKeySize(this.getKeySize(cert.certificate));
            info.setSerialNumber(this.getSerialNumber(cert.certificate));
            info.setSignatureAlgorithm(this.getSignatureAlgorithm(cert.certificate));
            info.setSubject(subjectName);
            // Both fingerprints are computed over the same encoded bytes stored in the info.
            info.setMd5Fingerprint(CryptoUtil.fingerprint("MD5", certBytes));
            info.setSha1Fingerprint(CryptoUtil.fingerprint("SHA1", certBytes));
            info.setVersion(this.getVersion(cert.certificate));

            // Cache the certificate info.
            this.cachedInfo = info.getEncoded();
        }
        else {
            // Finding no match, including when the list is empty, fails with code 272 rather than
            // returning empty info.
            throw new ConnectionException(272, "Cannot find specified certificate.");
        }
        return info;
    }

}
