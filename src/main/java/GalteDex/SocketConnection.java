/*
 * Drives one TCP connection for a ProxySocket parent through a four-value state field, using a
 * ReadThread that opens the socket and a WriteThread that sends on it. setConnected starts
 * connect() or disconnect(). The socket is then handed over through dispatchAttach, and
 * onConnected moves the state to connected, while handleError and handleDisconnect drop it back to
 * 0. Sends go through sendRange, which writes once or loops in sendWithRetry while the parent has
 * a timeout count. state, sendState and the settings are shared with the worker threads under the
 * inherited lock, and changes are announced with Notifier.wake(lock).
 */
package GalteDex;

import java.net.SocketException;

class SocketConnection extends ConnectionBase {

  // 0 = disconnected, 1 = connecting, 2 = connected, 3 = disconnecting
  int state = 0;
  // 0 = idle, 2 = send blocked, 3 = sending, 4 = send cancelled
  private int sendState = 0;
  // 0 = calls wait for completion, 1 = calls return at once
  private int asyncMode = 0;
  java.net.Socket socket = null;
  private ReadThread readThread = null;
  private WriteThread writeThread = null;
  String remoteHost = "";
  int remotePort = 0;
  String localHost = "";
  int localPort = 0;
  /**
   * Receive and send buffer sizes are applied by configureSocket when it is not resetting, and
   * their setters push them to the live socket while connected.
   */
  private int receiveBufferSize = 65536;
  int sendBufferSize = 65536;
  boolean singleLineMode = false;
  byte[] eol = EMPTY_BYTES;
  /**
   * Upper bound for packetSize; setPacketSize clamps to it, and setMaxPacketSize ignores values of
   * zero or less.
   */
  int maxPacketSize = 2048;
  int packetSize = 0;
  boolean autoRead = true;
  boolean linger = true;
  private boolean tcpNoDelay = false;
  private boolean keepAlive = false;
  /**
   * Set when sendRange rejects a call because a send is in progress; while true, the finally in
   * sendWithRetry leaves bytesSent unchanged.
   */
  private boolean blocked = false;
  /**
   * Total bytes written by the last sendWithRetry that ended without a rejected call in between.
   */
  private int bytesSent = 0;
  int connectionMode = 1;
  /**
   * Supplies the timeout loop, the stored exception and the byte counters this connection reports
   * to.
   */
  ProxySocket parent = null;
  boolean optionFlag = false;
  
  SocketConnection(ProxySocket aparent, java.net.Socket aSocket, Object context) {
    super(context);
    parent = aparent;
    socket = aSocket;
  }

  /**
   * Swaps the socket under the lock and tells each worker thread that exists to use the new one; a
   * null or already closed socket disconnects at once.
   */
  public void setSocket(java.net.Socket aSocket) {
    synchronized(lock) {
      socket = aSocket;
      if((readThread != null)) {
        readThread.socketChanged();
      }
      if((writeThread != null)) {
        writeThread.socketChanged();
      }
      if(aSocket == null || aSocket.isClosed()) {
        disconnect();
      }

    }
  }

  public Object getConnection() {
    return getSocket();
  }

  public java.net.Socket getSocket() {
    return socket;
  }

  void setReadEnabled(boolean enabled) {
    readThread.setEnabled(enabled);
  }

  // true pauses the read thread (while TLS is set up)
  void setReading(boolean paused) {
    setReadEnabled(!paused);
  }

  void startOperation(boolean doConnect, boolean blocking) {
    setConnected(doConnect, blocking);
  }

  /**
   * Starts or stops the connection. With blocking true it waits for the outcome; otherwise it
   * returns after starting, and results arrive through the callbacks. Because it calls
   * lock.wait(), a blocking caller with a pending send must hold lock.
   */
  void setConnected(boolean doConnect, boolean blocking) {
    // cancel a pending send and, when blocking, wait until it has stopped
    if(sendState == 3 || sendState == 2) {
      sendState = 4;
      // The send loop sees value 4 and stops, and its finally resets sendState to 0, which ends
      // this wait.
      while(sendState == 4 && blocking) {
        try {
          lock.wait();
        }
        catch(InterruptedException e) {
        }
      }
    }
    // handleError and handleDisconnect read this to choose between storing the exception on the
    // parent and firing callbacks.
    asyncMode = !blocking ? 1 : 0;
    // The blocking wait below ends as soon as state leaves the value connect() or disconnect() sets.
    int StateNow = doConnect ? 1 : 3;
    if(doConnect) {
      connect();
    }
    else {
      // Disconnecting while already disconnected does nothing, so the wait below is skipped.
      if(state == 0) {
        return;
      }
      disconnect();
    }
    // Example: after connect() state is 1, so the loop keeps calling computeRemainingTimeout until
    // onConnected sets 2 or an error sets 0.
    if(asyncMode == 0) {
      while((StateNow == state)) {
        try {
          parent.computeRemainingTimeout();
        }
        catch(ConnectionException exception) {
          // The half-open connection is torn down before the exception reaches the caller.
          disconnect();
          throw exception;
        }
      }
    }
  }

  /**
   * Resets send tracking, makes sure a running read thread exists, stops the old write thread from
   * sending, and asks the read thread to open the socket; state stays 1 until onConnected.
   */
  private void connect() {
    state = 1;
    sendState = 0;
    if((readThread != null)) {
      // A thread that has stopped is shut down and replaced rather than reused.
      if(!readThread.isRunning()) {
        readThread.shutdown();
        readThread = null;
      }
    }
    if(readThread == null) {
      readThread = new ReadThread(this);
      readThread.start();
    }
    if((writeThread != null)) {
      writeThread.reset();
      writeThread.close();
    }
    ReadThread.open(readThread, socket);
  }

  /**
   * Sets state 3 before taking the lock, so waiters see the disconnecting state at once; the move
   * to 0 happens later in handleDisconnect or handleError.
   */
  final void disconnect() {
    state = 3;
    synchronized (lock) {
      if((readThread != null)) {
        readThread.close();
      }
      if((writeThread != null)) {
        writeThread.close();
      }
    }
    socket = null;
  }

  /**
   * Turning auto-read on while connected wakes the threads waiting on lock so they see the change.
   */
  void setAutoRead(boolean enabled) {
    synchronized(lock) {
      autoRead = enabled;
      if(state == 2 && enabled) {
        Notifier.wake(lock);
      }
    }
  }

  void send(byte[] aDataBuffer) {
    if(aDataBuffer==null) {
      return;
    }
    sendRange(aDataBuffer, 0, aDataBuffer.length);
  }

  /**
   * Rejects the call while another send is pending or being cancelled, and flags blocked.
   * Otherwise it writes once when the parent has no timeout count, or retries until all data is
   * sent or the send is cancelled.
   */
  void sendRange(byte[] aDataBuffer, int aOffset, int aLength) {
    synchronized(lock) {
      if(sendState == 3 || sendState == 2 || sendState == 4) {
        blocked = true;
        throw new ConnectionException(135,"Operation would block.");
      }
      if(aDataBuffer == null) {
        return;
      }
      // With no timeout the write is tried once, and a would-block error goes straight to the
      // caller.
      if(parent.timeoutCount == 0) {
        try {
          writeDirect(aDataBuffer, aOffset, aLength, 1);
        }
        finally {
          sendState = 1;
        }
      }
      else {
        sendWithRetry(aDataBuffer, aOffset, aLength, 1);
      }
    }
  }

  /**
   * Writes buf from aOffset for bLength bytes and retries the unwritten rest. Example: for 1000
   * bytes whose write blocks after getBytesWritten reports 400, the offset moves by 400, the
   * length becomes 600, 400 is counted and sendState becomes 2. The loop then only calls
   * computeRemainingTimeout until finishClose or handleDisconnect sets 3 and the remaining 600
   * bytes are written, or until setConnected sets 4 and the loop ends.
   */
  void sendWithRetry(byte[] buf, int aOffset, int bLength, int aBufferMode)  {
    bytesSent = 0;
    blocked = false;
    sendState = 3;
    int bBytesSent = 0;
    try {
      while(true) {
        try {
          if(sendState == 3) {
            writeDirect(buf, aOffset, bLength, aBufferMode);
            bBytesSent += writeThread.getBytesWritten();
            break;
          }
          if(sendState == 4) {
            break;
          }
        }
        catch (ConnectionException e) {
          // Only the would-block code 135 is retried; any other failure ends the send.
          if(e.getCode() != 135) {
            throw e;
          }
          int bSent = writeThread.getBytesWritten();
          aOffset += bSent;
          bLength -= bSent;
          bBytesSent += bSent;
          sendState = 2;
        }
        // Called on every pass, including while waiting in state 2; an exception thrown here ends
        // the send.
        parent.computeRemainingTimeout();
      }
    }
    finally {
      // Always returns to idle, which ends a setConnected cancel wait the next time it checks
      // sendState.
      sendState = 0;
      if(!blocked) {
        bytesSent = bBytesSent;
      }
    }
  }

  /**
   * Requires state 2. Records the outgoing data on the parent and writes through the write thread.
   * Even when that write throws, it reports the bytes written to the parent and wakes the waiters.
   */
  void writeDirect(byte[] buf, int aOffset, int bLength, int aBufferMode) {
    if(state != 2) {
      throw new ConnectionException(1117,"Action impossible while not connected.");
    }
    parent.recordData(1, buf, aOffset, bLength);
    try {
      writeThread.write(buf, aOffset, bLength);
    }
    finally {
      int LocalBytesSent = writeThread.getBytesWritten();
      parent.setBytesSent(LocalBytesSent);
      // mode 1 reports nothing, mode 2 reports a copy of the sent bytes
      if(aBufferMode != 1) {
        if(aBufferMode == 2) {
          // Example: if 400 bytes of a 1000-byte range were written, mode 2 reports a 400-byte
          // copy taken from aOffset.
          byte[] small_buf = new byte[LocalBytesSent];
          System.arraycopy(buf, aOffset, small_buf, 0, LocalBytesSent);
          buf = small_buf;
        } else {
          // Any mode other than 1 or 2 reports the count with an empty array.
          buf = EMPTY_BYTES;
        }
        onData(LocalBytesSent, buf);
      }
      Notifier.wake(lock);
    }
  }

  void setSingleLineMode(boolean value) {
    synchronized(lock) {
      this.singleLineMode = value;
    }
  }

  void setEol(byte[] aBuffer) {
    synchronized(lock) {
      // While connected, the read thread's settings are marked not applied and waiters are woken
      // to pick up the new EOL.
      eol = GalteDex.BufferCodec.normalize(aBuffer);
      if(state==2) {
        readThread.settingsApplied = false;
        Notifier.wake(lock);
      }
    }
  }

  /**
   * Example: with maxPacketSize 2048, a request of 5000 stores 2048; while connected, the read
   * thread is told to reapply its settings.
   */
  void setPacketSize(int size) {
    synchronized(lock) {
      if(size > maxPacketSize) {
        size = maxPacketSize;
      }
      this.packetSize = size;
      if(state==2) {
        readThread.settingsApplied = false;
        Notifier.wake(lock);
      }
    }
  }

  int getPacketSize() {
    return this.packetSize;
  }

  void setMaxPacketSize(int size) {
    synchronized(lock) {
      // Zero or negative sizes leave the maximum unchanged and wake no one.
      if(size <= 0) {

      }
      else {
        maxPacketSize = size;
        if(state==2) {
          Notifier.wake(lock);
        }
      }
    }
  }

  int getMaxPacketSize() {
    return maxPacketSize;
  }

  boolean getLinger() {
    return linger;
  }

  /**
   * The value is stored even when the call then throws because the connection is up; only
   * configureSocket applies it to a socket.
   */
  void setTcpNoDelay(boolean value) {
    synchronized(lock) {
      this.tcpNoDelay = value;
      if(state==2) {
        throw new ConnectionException(212,"Cannot change TcpNoDelay when connected.");
      }
    }
  }

  boolean getTcpNoDelay() {
    return tcpNoDelay;
  }

  /**
   * While connected, keep-alive is also set on the live socket; a SocketException comes back
   * wrapped in ConnectionException.
   */
  void setKeepAlive(boolean value) {
    synchronized(lock) {
      this.keepAlive = value;
      if(state==2) {
        try {
          socket.setKeepAlive(value);
        }
        catch (SocketException e) {
          throw new ConnectionException(e);
        }
      }
    }
  }

  boolean getKeepAlive() {
    return keepAlive;
  }

  /**
   * While connected, the size is also set on the live socket through ProxySocket.socketOptions.
   */
  void setReceiveBufferSize(int aSize) {
    synchronized(lock) {
      this.receiveBufferSize = aSize;
      if(state==2) {
        try {
          ProxySocket.socketOptions.setReceiveBufferSize(socket, aSize);
        }
        catch (SocketException e) {
          throw new ConnectionException(e);
        }
      }
    }
  }

  int getReceiveBufferSize() {
    return receiveBufferSize;
  }

  void setSendBufferSize(int aSize) {
    synchronized(lock) {
      this.sendBufferSize = aSize;
      if(state==2) {
        try {
          ProxySocket.socketOptions.setSendBufferSize(socket, aSize);
          writeThread.updateBufferSize();
        }
        catch (SocketException e) {
          throw new ConnectionException(e);
        }
      }
    }
  }

  int getSendBufferSize() {
    return sendBufferSize;
  }

  /**
   * Local and remote endpoints can change only while disconnected or disconnecting; null is stored
   * as an empty string.
   */
  void setLocalHost(String aHost) {
    synchronized(lock) {
      if(state==0 || state==3) {
        this.localHost = (aHost == null ? "" : aHost);
        return;
      }
      throw new ConnectionException(107,"Cannot change the LocalHost at this time. A connection is in progress.");
    }
  }

  /**
   * While connected, the answer comes from the socket's bound address rather than the configured
   * value.
   */
  String getLocalHost() {
    synchronized(lock) {
      if(state == 2) {
        return socket.getLocalAddress().getHostAddress();}
      return localHost;
    }
  }

  void setLocalPort(int aPort) {
    synchronized(lock) {
      if(state==0 || state==3) {
        this.localPort = aPort;
        return;
      }
      throw new ConnectionException(106,"Cannot change the LocalPort at this time. A connection is in progress.");
    }
  }

  int getLocalPort() {
    synchronized(lock) {
      if(state == 2) {
        return socket.getLocalPort();}
      return localPort;
    }
  }

  void setRemoteHost(String aHost) {
    synchronized(lock) {
      if(state==0 || state==3) {
        this.remoteHost = (aHost == null ? "" : aHost);
        return;
      }
      throw new ConnectionException(101,"Cannot change the RemoteHost at this time. A connection is in progress.");
    }
  }

  void setRemotePort(int aPort) {
    synchronized(lock) {
      if(state==0 || state==3) {
        this.remotePort = aPort;
        return;
      }
      throw new ConnectionException(100,"Cannot change the RemotePort at this time. A connection is in progress.");
    }
  }

  /**
   * The setter ignores its value and isUseIPv6 returns false.
   */
  void setUseIPv6(boolean value) {
  }

  boolean isUseIPv6() {
    return false;
  }

  /**
   * Any error returns state to 0. In blocking mode the exception is parked on the parent for the
   * waiting setConnected; otherwise it goes to onError.
   */
  private void handleError(ConnectionException errorException) {
    state = 0;
    if(asyncMode == 0) {
      parent.setException(errorException);
      Notifier.wake(lock);
    }
    else {
      onError(errorException);
    }
  }

  /**
   * Applies socket options and ignores each failure. reset restores defaults: 65535-byte buffers,
   * linger, TcpNoDelay and keep-alive off, and no read timeout. Otherwise it applies this
   * connection's settings.
   */
  void configureSocket(java.net.Socket sock, boolean reset) {
    
    java.net.Socket clientSocket = sock;
    if(reset) {
      try {
        ProxySocket.socketOptions.setSendBufferSize(clientSocket, 65535);
      }
      catch (SocketException e1) {
      }
      try {
        ProxySocket.socketOptions.setReceiveBufferSize(clientSocket, 65535);
      }
      catch (SocketException e2) {
      }
      try {
        clientSocket.setSoLinger(false, 0);
      }
      catch (SocketException e3) {
      }
      try {
        clientSocket.setTcpNoDelay(false);
      }
      catch (SocketException e4) {
      }
      try {
        clientSocket.setKeepAlive(false);
      }
      catch (SocketException e4) {
      }
      try {
        clientSocket.setSoTimeout(0);
      }
      catch (SocketException e) {
      }
    }
    else {
      try {
        ProxySocket.socketOptions.setSendBufferSize(clientSocket, sendBufferSize);
      }
      catch (SocketException e1) {
      }
      try {
        ProxySocket.socketOptions.setReceiveBufferSize(clientSocket, receiveBufferSize);
      }
      catch (SocketException e2) {
      }
      // linger false turns SO_LINGER on with a zero timeout, so closing the socket discards unsent
      // data instead of waiting.
      if(!getLinger()) {
        try {
          clientSocket.setSoLinger(true, 0);
        }
        catch (SocketException e3) {
        }
      }
      // TcpNoDelay and keep-alive are only turned on here; a false setting leaves the socket's
      // current value.
      if(getTcpNoDelay()) {
        try {
          clientSocket.setTcpNoDelay(tcpNoDelay);
        }
        catch (SocketException e4) {
        }
      }
      if(getKeepAlive()) {
        try {
          clientSocket.setKeepAlive(true);
        }
        catch (SocketException e4) {
        }
      }
      // Reads on the socket time out after 100 ms instead of blocking indefinitely.
      try {
        clientSocket.setSoTimeout(100);
      }
      catch (SocketException e1) {
      }
    }
  }

  /**
   * Takes over the connected socket and binds a running write thread to it, replacing one that has
   * stopped.
   */
  private void attachSocket(java.net.Socket clientSocket) {
    this.socket = clientSocket;
    if((writeThread != null)) {
      if(!writeThread.isRunning()) {
        writeThread.shutdown();
        writeThread = null;
      }
    }
    if(writeThread == null) {
      writeThread = new WriteThread(this);
      writeThread.start();
    }
    writeThread.setSocket(clientSocket);
  }

  /**
   * Moves to connected, wakes setConnected, resets the parent's sent-byte count, reports a null
   * error, and runs finishClose to resume or complete sending.
   */
  final void onConnected() {
    state = 2;
    Notifier.wake(lock);
    parent.setBytesSent(0);
    onError(null);
    finishClose();
  }

  /**
   * Ends the connection. A blocked send goes back to sending so its loop retries, blocking mode
   * stores the exception on the parent, and a warning is raised only if the drop came during a
   * requested disconnect.
   */
  private void handleDisconnect(ConnectionException aException) {
    if(sendState == 2) {
      sendState = 3;}
    if(asyncMode == 0) {
      parent.setException(aException);
    }
    boolean wasDisconnecting = state == 3;
    state = 0;
    if(wasDisconnecting) {
      // Blocking mode warns with the parent's last error; asynchronous mode warns with the
      // exception passed in.
      onWarning(asyncMode == 0 ? parent.lastError : aException);
    }
    Notifier.wake(lock);
  }

  /**
   * A send waiting in state 2 is set back to 3 so sendWithRetry writes the rest; with no blocked
   * send, onDone fires instead.
   */
  final void finishClose() {
    if(sendState == 2) {
      sendState = 3;}
    else {
      onDone();
    }
    Notifier.wake(lock);
  }

  /**
   * These event hooks have empty bodies and only have an effect when overridden.
   */
  public void onData(int length, byte[] data) {
  }

  public void onError(ConnectionException errorException) {
  }

  public void onWarning(ConnectionException errorException) {
  }

  public void onReceive(byte[] data, boolean eol) {

  }

  @Override
  public void onStatus(int code, String message) {
  }

  public void onDone() {
  }

  // static access to the private handlers
  static void dispatchError(SocketConnection connection, ConnectionException error) {
    connection.handleError(error);
  }

  static void dispatchAttach(SocketConnection connection, java.net.Socket clientSocket) {
    connection.attachSocket(clientSocket);
  }

  static void dispatchDisconnect(SocketConnection connection, ConnectionException error) {
    connection.handleDisconnect(error);
  }
}
