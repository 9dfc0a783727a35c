/*
 * Decides whether a TLS server certificate chain is accepted, using the owning HttpConnection for
 * both the policy and the final decision. A chain passes up front if the connection accepts any
 * certificate, or if any certificate in it carries the public key of the connection's security
 * policy. The chosen certificate and that verdict are then passed to the connection, which may
 * change the verdict, and a false verdict at the end rejects the handshake.
 */
package GalteDex;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The CertTrustManager checks the server certificate against the trusted
 * certificate of the connection and passes it to the connection for confirmation.
 */

class CertTrustManager implements X509TrustManager {

    final HttpConnection owner;

	CertTrustManager(HttpConnection owner) {
        this.owner = owner;
    }

    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    public void checkClientTrusted(X509Certificate[] certs, String authType) {
        // Client certificates are not checked.
    }

    public void checkServerTrusted(X509Certificate[] certs, String authType) 
			throws CertificateException {
		// A one-element array so that confirmServerCertificate can overwrite the verdict and the
		// change is visible here afterwards.
		boolean [] trusted = {owner.isAcceptAnyServerCert()};
		KeyStoreEntry item = new KeyStoreEntry();
		item.setCertificate(certs[0]);

        if (!trusted[0]) {
            KeyStoreEntry policy = owner.getSecurityPolicy();
            if (policy != null) {
                PublicKey publicKey = policy.getPublicKey();
                for (int i=0;i < certs.length; i++) {
					item.setCertificate(certs[i]);
                    if (publicKey.equals(item.getPublicKey())) {
						trusted[0] = true;
						break;
					}
                }
            }
        }
		
		if (!trusted[0]) {
			// With no policy match the leaf certificate is reported; on a match, item already
			// holds the matching certificate.
			item.setCertificate(certs[0]);
		}

		owner.confirmServerCertificate(item.getCertificateBytes(),
                          item.getAlgorithm(),
                          item.getSubjectName(),
                          "",
                          trusted);
		
		if (trusted[0] == false) {
			throw new CertificateException("SSL server certificate rejected.");
		}
    }
}
