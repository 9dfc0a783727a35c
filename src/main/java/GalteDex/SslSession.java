/*
 * Holds a ProxySocket's TLS settings and performs the handshake, while subclasses supply the key
 * managers, trust managers and SSLSocket. startHandshake calls the three abstract hooks in order.
 * createSecureSocket must set sslSocket before client mode is set and the handshake runs on the
 * calling thread. On success, the result is reported to the recorder, cast to ProxySocket. The
 * setters turn null strings into "".
 */
package GalteDex;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * The TLS side of a ProxySocket: its settings, and the handshake that layers an SSLSocket over
 * the connected plain socket.
 */
public abstract class SslSession {
  SSLSocket sslSocket = null;
  Socket plainSocket = null;
  protected final SessionRecorder recorder;
  protected String protocol = "TLS";
  protected String provider = "";
  protected String defaultAlgorithm = "PKIX";
  protected String trustManagerAlgorithm = "PKIX";
  protected String trustManagerProvider = "";
  protected KeyStoreEntry certificate = null;
  protected KeyStoreEntry acceptedCertificate = null;
  /**
   * Each flag pairs by index with the name below; for example, 0xC00 pairs with TLSv1.2.
   */
  protected int[] protocolFlags = { 0x30, 0xC0, 0x300, 0xC00, 0x3000 };
  protected String[] protocolNames = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };
  /**
   * 0xC0|0x300|0xC00|0x3000 = 0x3FC0, so TLSv1 through TLSv1.3 are enabled but not SSLv3's 0x30.
   */
  protected int enabledProtocolFlags = 0x3FC0;
  private int cipherStrength = 0;
  private String cipherSuites = "";

  SslSession(SessionRecorder recorder, Object lock) {
    this.recorder = recorder;
  }

  protected abstract void initKeyManagers();
  protected abstract void initTrustManagers();
  protected abstract void createSecureSocket(Socket socket, boolean validate);

  protected void setEnabledProtocols(boolean validate) {
  }

  protected void configureSocket() {
    setEnabledProtocols(false);
    // Suites are split at commas, with surrounding spaces ignored. An empty value leaves the
    // socket's defaults.
    if (cipherSuites.length() > 0) sslSocket.setEnabledCipherSuites(cipherSuites.split("\\s*,\\s*"));
  }

  protected void log(String message) {
  }

  protected void reportError(ConnectionException error) {
    throw error;
  }

  boolean isSecure(Socket s) {
    return s instanceof SSLSocket;
  }

  /**
   * Runs the handshake over plain on this thread and reports it to the ProxySocket; returns the
   * secure socket. A failed handshake throws.
   */
  Socket startHandshake(Socket plain, boolean clientMode, boolean unused1, boolean unused2, boolean reuse) {
    plainSocket = plain;
    initKeyManagers();
    initTrustManagers();
    // Must assign sslSocket, because the next line dereferences it.
    createSecureSocket(plain, reuse);
    sslSocket.setUseClientMode(clientMode);
    try {
      // An IOException from the handshake becomes a ConnectionException, so the success report is
      // skipped.
      sslSocket.startHandshake();
    } catch (IOException e) {
      throw new ConnectionException(e, 32006, "SSL handshake failed: " + ConnectionException.describe(e));
    }
    ((ProxySocket) recorder).onSslResult(null, plain, sslSocket);
    return sslSocket;
  }

  void setCipherStrength(int value) { cipherStrength = value; }
  int getCipherStrength() { return cipherStrength; }
  void setProtocol(String value) { protocol = value; }
  String getProtocol() { return protocol; }
  void setCipherSuites(String value) { cipherSuites = value == null ? "" : value.trim(); }
  String getCipherSuites() { return cipherSuites; }
  void setEnabledProtocols(int flags) { enabledProtocolFlags = flags; }
  int getEnabledProtocols() { return enabledProtocolFlags; }
  void setProvider(String value) { provider = value == null ? "" : value; }
  String getProvider() { return provider; }
  void setClientCertificate(KeyStoreEntry value) { certificate = value; }
  void setAcceptedCertificate(KeyStoreEntry value) { acceptedCertificate = value; }
}
