package GalteDex;

import java.net.Socket;

/**
 * The socket connection of a ProxySocket: hands the connection's events to the ProxySocket.
 */
class TcpConnection extends SocketConnection {
  private final ProxySocket events;

  TcpConnection(ProxySocket parent, ProxySocket events, Socket socket, Object owner) {
    super(parent, socket, owner);
    this.events = events;
    lock = parent.lock;
  }

  // null: the TCP connection is up
  public void onError(ConnectionException e) { events.onDisconnect(e); }
  public void onReceive(byte[] data, boolean eol) { events.onData(data, eol); }
  public void onWarning(ConnectionException e) { events.onError(e); }
  public void onDone() { events.notifyIfConnected(); }
}
