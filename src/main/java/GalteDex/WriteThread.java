package GalteDex;

import java.io.IOException;
import java.net.Socket;

/**
 * The writer of a SocketConnection: writes on the caller's thread to the current socket.
 */
class WriteThread {
  private final SocketConnection conn;
  private Socket socket = null;
  private boolean running = false;
  private int written = 0;

  WriteThread(SocketConnection conn) { this.conn = conn; }

  void start() { running = true; }
  boolean isRunning() { return running; }
  void shutdown() { running = false; }
  void close() { socket = null; }
  void reset() { written = 0; }
  void setSocket(Socket s) { socket = s; }
  void socketChanged() { socket = conn.getSocket(); }
  void updateBufferSize() { }
  int getBytesWritten() { return written; }

  void write(byte[] buf, int off, int len) {
    written = 0;
    if (socket == null) throw new ConnectionException(1117, "Action impossible while not connected.");
    try {
      socket.getOutputStream().write(buf, off, len);
      socket.getOutputStream().flush();
      written = len;
    } catch (IOException e) {
      throw new ConnectionException(e, 32003, "Error writing to the connection: " + ConnectionException.describe(e));
    }
  }
}
