/*
 * Adapts the session's client certificate to JSSE's X509KeyManager: one fixed alias, "client",
 * stands for the certificate chain and private key held in session.certificate. The server-side
 * methods offer nothing, so the manager only serves the client side of a handshake.
 */
package GalteDex;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Offers the session's client certificate and its private key to the server.
 */
class ClientKeyManager implements X509KeyManager {
  private final SecureSocketBase session;

  ClientKeyManager(SecureSocketBase session) {
    this.session = session;
  }

  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    // The alias is fixed whatever key types or issuers the server asks for, so the other methods
    // ignore the alias they get.
    return "client";
  }

  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return new String[] { "client" };
  }

  public X509Certificate[] getCertificateChain(String alias) {
    Certificate[] certs = session.certificate.getCertificates();
    X509Certificate[] chain = new X509Certificate[certs.length];
    // Each certificate is cast; a non-X.509 certificate would throw ClassCastException.
    for (int i = 0; i < certs.length; i++) chain[i] = (X509Certificate) certs[i];
    return chain;
  }

  public PrivateKey getPrivateKey(String alias) {
    return session.certificate.getPrivateKey();
  }

  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    // Null tells JSSE there is no server alias.
    return null;
  }

  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return null;
  }
}
