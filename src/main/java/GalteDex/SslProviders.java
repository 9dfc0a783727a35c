package GalteDex;

/**
 * Creates the SslSession of a ProxySocket (JSSE).
 */
class SslProviders {
  static SslSession create(ProxySocket socket, Object lock) {
    return new SslSocketHandler(socket, lock);
  }
}
