package GalteDex;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Checks the server certificate with the platform trust manager, then lets the ProxySocket
 * (AcceptAnyServerCert, its security policy, its listener) accept or refuse it.
 */
class TrustManagerWrapper implements X509TrustManager {
  private final SecureSocketBase session;
  private final X509TrustManager inner;

  TrustManagerWrapper(SecureSocketBase session, X509TrustManager inner) {
    this.session = session;
    this.inner = inner;
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    inner.checkClientTrusted(chain, authType);
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    boolean[] accept = { true };
    String status = "";
    try {
      inner.checkServerTrusted(chain, authType);
    } catch (CertificateException e) {
      accept[0] = false;
      status = ConnectionException.describe(e);
    }
    ((ProxySocket) session.recorder).deliverData(chain[0].getEncoded(),
        chain[0].getSubjectX500Principal().getName(), chain[0].getIssuerX500Principal().getName(), status, accept);
    if (!accept[0]) {
      throw new CertificateException("SSL server certificate rejected. " + status);
    }
  }

  public X509Certificate[] getAcceptedIssuers() {
    return inner.getAcceptedIssuers();
  }
}
