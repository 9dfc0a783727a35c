/*
 * Builds JSSE SSL sockets layered over already connected plain sockets. initKeyManagers and
 * initTrustManagers prepare the managers that createSecureSocket passes to SSLContext.init, so
 * both must run before a new context is created; setEnabledProtocols then narrows the socket to
 * requested protocols it also supports.
 */
package GalteDex;

import java.net.Socket;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * A class to assist a socket with SSL connections using JSSE.
 *
 */
class SslSocketHandler extends SecureSocketBase {
  private SSLContext sslContext;

  private KeyManager[] keyManagers;
  private X509TrustManager[] trustManagers;

  SslSocketHandler(SessionRecorder recorder, Object lock) {
    super(recorder, lock);
    try {
      defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      trustManagerAlgorithm = defaultAlgorithm;
    } catch (Exception ex) {
      // ignore any exception during init
    }
    try {
      // initialize a context once; it is not kept
      SSLContext.getInstance(protocol).init(null, null, null);
    } catch (Exception ex) {
      // ignore any exception during init
    }
  }

  @Override
  protected void initKeyManagers() {
    if (certificate != null) {
      // A client key manager is supplied only when a certificate is set; otherwise the context
      // gets null key managers.
      keyManagers = new X509KeyManager[] { new ClientKeyManager(this) };
    } else {
      keyManagers = null;
    }
  }

  @Override
  protected void initTrustManagers() {
    try {
      // Cleared first, so a failure below leaves no managers rather than a partial set.
      trustManagers = null;

      TrustManagerFactory tmf;
      if (trustManagerProvider.length() == 0) {
        tmf = TrustManagerFactory.getInstance(trustManagerAlgorithm);
      } else {
        tmf = TrustManagerFactory.getInstance(trustManagerAlgorithm, trustManagerProvider);
      }
      // A null KeyStore makes the factory use the platform's default trust material.
      tmf.init((KeyStore)null);

      TrustManager[] wrappedTrustManagers = tmf.getTrustManagers();

      trustManagers = new X509TrustManager[wrappedTrustManagers.length];
      for (int i = 0; i < wrappedTrustManagers.length; i++) {
        // Each platform manager is wrapped together with this handler; a non-X509 manager fails
        // the cast and surfaces as ConnectionException.
        trustManagers[i] = new TrustManagerWrapper(this, (X509TrustManager)wrappedTrustManagers[i]);
      }
    } catch (Exception ex) {
      throw new ConnectionException(ex);
    }
  }

  @Override
  protected void createSecureSocket(Socket socket, boolean validate) {
    try {
      // A new context is built unless validating with one already present, so a validate pass
      // reuses the earlier context; an empty provider or "*" picks the default provider.
      if (!validate || sslContext == null) {
        if (provider.length() == 0 || provider.equals("*")) {
          sslContext = SSLContext.getInstance(protocol);
        } else {
          sslContext = SSLContext.getInstance(protocol, provider);
        }
        sslContext.init(keyManagers, trustManagers, null);
      }

      String host = ((ProxySocket) recorder).getRemoteHost();
      int port = socket.getPort();
      log("Creating SSL socket.");
      // autoClose false leaves the underlying socket open when the SSL socket is closed.
      sslSocket = (SSLSocket)sslContext.getSocketFactory().createSocket(socket, host, port, false);
    } catch(Exception ex) {
      reportError(new ConnectionException(ex));
    }

    configureSocket();
  }

  @Override
  protected void setEnabledProtocols(boolean validate) {
    super.setEnabledProtocols(validate);

    String[] supportedProtocols = sslSocket.getSupportedProtocols();
    Vector enabledProtocols = new Vector();

    // Keeps protocolFlags order: each requested name is enabled only if the socket lists it as
    // supported, so a requested but unsupported name is dropped without error.
    for (int i = 0; i < protocolFlags.length; i++) {
      if ((enabledProtocolFlags & protocolFlags[i]) != 0) {
        for (int j = 0; j < supportedProtocols.length; j++) {
          if (protocolNames[i].equals(supportedProtocols[j])) {
            enabledProtocols.addElement(protocolNames[i]);
            break;
          }
        }
      }
    }
    log("Enabling requested protocols.");
    sslSocket.setEnabledProtocols((String[])enabledProtocols.toArray(new String[enabledProtocols.size()]));
  }
}
