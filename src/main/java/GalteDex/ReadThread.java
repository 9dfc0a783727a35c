/*
 * Runs one daemon thread per connection that connects the socket, then reads from it and cuts the
 * bytes into lines or packets for conn.onReceive. Other threads ask for work by setting flags
 * under conn.lock and notifying it. The run loop checks those flags in a fixed order: stop, close,
 * open, end of input, idle wait, deliver, read. Connecting and reading block, so they run after
 * the lock is released, and another thread can still take conn.lock to close the connection.
 */
package GalteDex;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The reader of a SocketConnection: opens its socket, then reads while reading is on and hands the
 * input on cut at the EOL bytes (conn.eol; CRLF in single-line mode) or at conn.maxPacketSize.
 */
class ReadThread extends Thread {
  private final SocketConnection conn;
  boolean settingsApplied = true;
  private boolean enabled = true;
  private boolean running = true;
  private boolean opening = false;
  private boolean closing = false;
  private boolean eof = false;
  private ConnectionException error = null;
  private Socket toOpen = null;
  private Socket opened = null;
  /**
   * Holds the pendingLen bytes from index 0 that have been read but not yet handed on; readSome
   * grows it when needed.
   */
  private byte[] pending = new byte[65536];
  private int pendingLen = 0;
  private final byte[] chunk = new byte[65536];

  ReadThread(SocketConnection conn) {
    super("ReadThread");
    this.conn = conn;
    setDaemon(true);
  }

  boolean isRunning() {
    return running && isAlive();
  }

  void shutdown() {
    synchronized (conn.lock) {
      running = false;
      conn.lock.notifyAll();
    }
  }

  void setEnabled(boolean value) {
    synchronized (conn.lock) {
      enabled = value;
      conn.lock.notifyAll();
    }
  }

  void socketChanged() {
    Notifier.wakeAll(conn.lock);
  }

  // Starts connecting; a null socket is opened to conn.remoteHost and conn.remotePort.
  static void open(ReadThread t, Socket s) {
    synchronized (t.conn.lock) {
      t.toOpen = s;
      t.opening = true;
      t.closing = false;
      t.conn.lock.notifyAll();
    }
  }

  void close() {
    synchronized (conn.lock) {
      closing = true;
      // Cancels an open that has not begun, and closes both sockets so that a read blocked in
      // readSome throws and the loop reaches the closing branch.
      opening = false;
      closeQuietly(conn.socket);
      closeQuietly(opened);
      conn.lock.notifyAll();
    }
  }

  private static void closeQuietly(Socket s) {
    try {
      if (s != null) s.close();
    } catch (IOException e) {
    }
  }

  private boolean canRead() {
    // Reading needs connection state 2, auto-read on, this thread enabled and a current socket;
    // otherwise the loop waits.
    return conn.state == 2 && conn.autoRead && enabled && conn.socket != null;
  }

  public void run() {
    while (true) {
      boolean doOpen = false;
      Socket s = null;
      synchronized (conn.lock) {
        if (!running) return;
        // The branch order sets the priority: a close wins over an open, and data already read is
        // handed on before more is read.
        if (closing) {
          closing = false;
          opened = null;
          pendingLen = 0;
          eof = false;
          ConnectionException e = error;
          error = null;
          SocketConnection.dispatchDisconnect(conn, e);
          // a closed connection ends the thread; the next connect starts another
          if (!opening) running = false;
          continue;
        } else if (opening) {
          opening = false;
          doOpen = true;
          s = toOpen;
        } else if (eof && pendingLen == 0) {
          // the peer has closed and everything read is handed on
          eof = false;
          conn.disconnect();
          continue;
        } else if (!canRead()) {
          try {
            conn.lock.wait(100);
          } catch (InterruptedException e) {
          }
          continue;
        } else if (deliver(eof)) {
          continue;
        } else {
          s = conn.socket;
        }
      }
      if (doOpen) {
        openSocket(s);
      } else {
        readSome(s);
      }
    }
  }

  private void readSome(Socket s) {
    try {
      int n = s.getInputStream().read(chunk);
      synchronized (conn.lock) {
        if (n < 0) {
          eof = true;
        } else {
          // Example: pendingLen 60000 plus a 10000-byte read exceeds 65536, so pending becomes
          // 140000 bytes.
          if (pendingLen + n > pending.length) pending = java.util.Arrays.copyOf(pending, 2 * (pendingLen + n));
          System.arraycopy(chunk, 0, pending, pendingLen, n);
          pendingLen += n;
        }
      }
    } catch (SocketTimeoutException e) {
      synchronized (conn.lock) {
        // A read timeout hands on a partial line or packet, so input without its EOL still reaches
        // onReceive.
        if (canRead()) deliver(true);
      }
    } catch (IOException e) {
      synchronized (conn.lock) {
        // A socket closed by close() or replaced also throws here; only a failure of the current
        // socket with no close pending is kept as the error, and it ends reading through the eof
        // branch.
        if (!closing && s == conn.socket) {
          error = new ConnectionException(e, 32004, "Error reading from the connection: " + ConnectionException.describe(e));
          eof = true;
        }
      }
    }
  }

  private void openSocket(Socket s) {
    try {
      if (s == null) {
        s = new Socket();
        if (conn.localHost.length() > 0 || conn.localPort > 0) {
          s.bind(conn.localHost.length() > 0 ? new InetSocketAddress(conn.localHost, conn.localPort)
              : new InetSocketAddress(conn.localPort));
        }
        s.connect(new InetSocketAddress(conn.remoteHost, conn.remotePort),
            conn.parent.timeoutCount * conn.parent.timeoutPeriod);
      }
      conn.configureSocket(s, false);
      synchronized (conn.lock) {
        opened = s;
        pendingLen = 0;
        eof = false;
        error = null;
        SocketConnection.dispatchAttach(conn, s);
        conn.onConnected();
      }
    } catch (IOException e) {
      closeQuietly(s);
      synchronized (conn.lock) {
        SocketConnection.dispatchError(conn, new ConnectionException(e, 32005, "Could not connect to "
            + conn.remoteHost + ":" + conn.remotePort + ". " + ConnectionException.describe(e)));
        // A failed connect ends the thread unless open was called again in the meantime.
        if (!opening) running = false;
      }
    } catch (RuntimeException e) {
      conn.parent.setException(e);
    }
  }

  // Hands on one line or packet of the input read; partial hands on what there is without its EOL.
  private boolean deliver(boolean partial) {
    if (pendingLen == 0) return false;
    byte[] eol = conn.eol;
    if (eol.length == 0 && conn.singleLineMode) eol = ConnectionBase.CRLF;
    int max = conn.maxPacketSize;
    if (eol.length > 0) {
      int i = indexOf(eol);
      // Example: EOL CRLF, max 10, pending "abc\r\nde": i is 3, so "abc" is handed on with end
      // true, five bytes are consumed and "de" stays.
      if (i >= 0 && i <= max) {
        hand(i, i + eol.length, true);
        return true;
      }
      // An incomplete line shorter than max waits for more input unless this is a partial
      // delivery.
      if (pendingLen < max && !partial) return false;
    }
    int n = Math.min(max, pendingLen);
    // Up to max bytes go out; end is true only when there is no EOL, so a line cut at max is
    // marked unfinished. Example: EOL CRLF, max 4, pending "abcdefg" hands on "abcd" with end
    // false and keeps "efg".
    hand(n, n, eol.length == 0);
    return true;
  }

  private void hand(int len, int used, boolean end) {
    byte[] data = java.util.Arrays.copyOf(pending, len);
    System.arraycopy(pending, used, pending, 0, pendingLen - used);
    pendingLen -= used;
    try {
      conn.onReceive(data, end);
    } catch (RuntimeException e) {
      // The bytes are already consumed, so an exception from the receiver goes to the parent and
      // the data is not handed on again.
      conn.parent.setException(e);
    }
  }

  private int indexOf(byte[] eol) {
    for (int i = 0; i + eol.length <= pendingLen; i++) {
      int j = 0;
      while (j < eol.length && pending[i + j] == eol[j]) j++;
      if (j == eol.length) return i;
    }
    return -1;
  }
}
