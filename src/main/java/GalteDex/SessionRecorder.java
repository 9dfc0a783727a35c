/*
 * Coordinates waiting and timeouts for a connection under the inherited lock, tracks which thread
 * counts as current through a stack, and can append an expect-style transcript of sent and
 * expected data to a file. A wait starts with release, which stamps the start time;
 * computeRemainingTimeout turns timeoutCount times timeoutPeriod into a remaining budget, and
 * waitFor sleeps at most 20 ms per call, rethrowing pending errors so waits proceed in short
 * slices. Recording needs openRecording before recordData and closeRecording after. A static
 * initializer detects AWT and picks an event queue factory by JDK version.
 */
package GalteDex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Base class for a session object, responsible for synchronization.
 *
 */
public class SessionRecorder extends ConnectionBase {
  static private boolean awtAvailable = true;

  static final String[] MODE_NAMES = new String[] { "CLIENT", "SERVER", "INFO" };

  protected static EventQueueFactory eventQueueFactory = null;
  protected static int defaultMode = 1;


  protected Monitor monitor = null;

  /**
   * Wait budget in units of timeoutPeriod; 0 disables timing, since markTimeStart then leaves
   * timeoutStart at 0, which computeRemainingTimeout treats as waiting without a deadline.
   */
  protected int timeoutCount = 0;
  protected long timeoutStart = 0;
  protected boolean absoluteTimeout = false;
  /**
   * Milliseconds per timeoutCount unit: 1000 by default, 1 when TimeoutInMilliseconds is set.
   */
  protected int timeoutPeriod = 1000;

  protected Thread currentThread = null;
  private Vector threadStack = new Vector();

  /*
   * Configuration variables
   */
  protected boolean synchronizeEvents = false;
  private boolean useMasterThread = true;
  private boolean guiAvailable = false;
  private boolean useCustomEventQueue = true;

  protected void setUseMasterThread(boolean value) {
    useMasterThread = value;
  }

  protected boolean isUseMasterThread() {
    return useMasterThread;
  }

  protected void setSynchronizeEvents(boolean  value) {
    synchronizeEvents = value;
  }

  protected boolean isSynchronizeEvents() {
    return synchronizeEvents;
  }

  void enterMasterThread() {
    if (useMasterThread) pushThread(Notifier.currentThread());
  }

  void pushThread(Thread newThread) {
    if (currentThread != newThread) {
      threadStack.addElement(currentThread);
      currentThread = newThread;
    }
  }

  void popThread() {
    if (threadStack.size() > 0) {
      currentThread = (Thread)threadStack.elementAt(threadStack.size() - 1);
      threadStack.removeElementAt(threadStack.size() - 1);
    } else {
      currentThread = null;
    }
  }

  @Override
  protected String accessAttribute(AttributeAccess attr) {
    // Each known name either returns its value as text on a get, or applies the attribute's value
    // on a set and returns an empty string; unknown names go to the base class.
    if (attr.hasName("AbsoluteTimeout")) {
      if (attr.isGet()) return "" + isAbsoluteTimeout();
      setAbsoluteTimeout(attr.getBoolean());
    } else if (attr.hasName("UseMasterThread")) {
      if (attr.isGet()) return "" + isUseMasterThread();
      setUseMasterThread(attr.getBoolean());
    } else if (attr.hasName("SynchronizeEvents")) {
      if (attr.isGet()) return "" + isSynchronizeEvents();
      setSynchronizeEvents(attr.getBoolean());
    } else if (attr.hasName("TimeoutInMilliseconds")) {
      // Reported true only when units are milliseconds; setting false restores seconds.
      if (attr.isGet()) return "" + (timeoutPeriod == 1);
      timeoutPeriod = attr.getBoolean() ? 1 : 1000;
    } else if (attr.hasName("GuiAvailable")) {
      if (attr.isGet()) return "" + isGuiAvailable();
      setGuiAvailable(attr.getBoolean());
    } else if (attr.hasName("RecordToFile")) {
      if (attr.isGet()) return getRecordFile();
      setRecordFile(attr.getString());
    } else if (attr.hasName("UseCustomAWTEventQueue")) {
      if (attr.isGet()) return "" + isUseCustomEventQueue();
      setUseCustomEventQueue(attr.getBoolean());
    } else {
      return super.accessAttribute(attr);
    }
    return "";
  }

  public void setAbsoluteTimeout(boolean value) {
    absoluteTimeout = value;
  }
  public boolean isAbsoluteTimeout() {
    return absoluteTimeout;
  }

  private String recordFile = "";
  private FileOutputStream recordStream = null;

  public void setRecordFile(String value) {
    recordFile = value;
  }

  public String getRecordFile() {
    return recordFile;
  }

  public void setTimeoutCount(int value) {
    synchronized(lock) {
      timeoutCount = value;
      // Threads waiting on the lock are woken so they see the new budget.
      Notifier.wakeAll(lock);
    }
  }

  public boolean isUseCustomEventQueue() {
    return useCustomEventQueue;
  }

  public void setUseCustomEventQueue(boolean value) {
    useCustomEventQueue = value;
  }

  void release() {
    synchronized(lock) {
      // With event synchronization on, the calling master thread becomes current before the wait
      // starts.
      if (synchronizeEvents) enterMasterThread();

      markTimeStart();
      waitingCall = null;
    }
  }

  void markTimeStart() {
    timeoutStart = timeoutCount == 0 ? 0 : System.currentTimeMillis();
  }

  void interrupt() {
    synchronized(lock) {
      setException(new ConnectionException(301, "Interrupted."));
      Notifier.wakeAll(lock);
    }
  }

  @Override
  public void interruptIfNeeded(boolean getting) {
    if (getting && !finished) interrupt();
  }

  @Override
  public void setGuiAvailable(boolean value) {
    synchronized(lock) {
      guiAvailable = value;
    }
  }

  public boolean isGuiAvailable() {
    return guiAvailable;
  }

  public void checkTimeout(int timeout) {
    // For a relative timeout the clock restarts on each call, so the budget runs from the latest
    // call; an absolute timeout keeps the first stamp.
    if (!absoluteTimeout && timeoutStart != 0) {
      markTimeStart();
    }
  }

  void computeRemainingTimeout() {
    int timeout;
    if (timeoutStart == 0) {
      // No deadline: a nominal 100 ms, which waitFor still cuts to a 20 ms slice.
      timeout = 100;
    } else {
      // Example: timeoutCount 5, period 1000 and 3200 ms elapsed give 5000 - 3200 = 1800 ms left;
      // once elapsed passes 5000 the value is negative and waitFor throws Timeout.
      timeout = (int)(timeoutStart + timeoutCount * timeoutPeriod - System.currentTimeMillis());
    }
    waitFor(timeout);
  }

  void waitFor(int timeout) {
    synchronized(lock) {
      if (timeout < 0) {
        throw new ConnectionException(201, "Timeout.");
      }

      // Errors are checked before and after the sleep, so an interrupt or failure set by another
      // thread surfaces within one slice.
      throwPendingError();
      if (guiAvailable) Platform.processEvents(this);
      // wait in slices of at most 20 ms
      if (timeout > 0) Notifier.waitOn(lock,(timeout > 20) ? 20 : timeout);
      throwPendingError();
    }
  }

  void openRecording() {
    closeRecording();
    // An empty file name leaves recording off; the file is opened for appending, so earlier
    // transcripts are kept.
    if (recordFile.length() > 0) {
      try {
        recordStream = new FileOutputStream(recordFile, true);
      } catch (IOException ex) {
        throw new ConnectionException(303, "Error opening file to record.");
      }
    }
  }

  void closeRecording() {
    if (recordStream != null) {
      try {
        // Close errors are ignored, and the stream reference is cleared either way, so a later
        // open starts fresh.
        recordStream.close();
      } catch (IOException ex) {
        // no error
      } finally {
        recordStream = null;
      }
    }
  }

  void recordData(int mode, byte[] data, int ofs, int len) {
    recordExpectOrSend(mode, data, ofs, len, "");
  }

  void recordExpectOrSend(int mode, byte[] data, int ofs, int len, String text) {
    if (recordStream == null) return;
    // Nothing is written when both the data slice and the text are empty, and modes other than 0
    // and 1 write nothing; the data slice is written before the text, both escaped inside one
    // quoted command.
    if (len > 0 || text.length() > 0) {
      try {
        switch (mode) {
        case 0: // expect
          recordStream.write(ByteUtil.bytesOf("\r\nexpect -exact \""));
          writeEscapedBytes(ByteUtil.slice(data, ofs, len));
          writeEscapedBytes(ByteUtil.encodeText(text));
          recordStream.write(ByteUtil.bytesOf("\"\r\n"));
          break;
        case 1: // send
          recordStream.write(ByteUtil.bytesOf("\r\nsend -nonewline \""));
          writeEscapedBytes(ByteUtil.slice(data, ofs, len));
          writeEscapedBytes(ByteUtil.encodeText(text));
          recordStream.write(ByteUtil.bytesOf("\"\r\n"));
          break;
        }
      } catch (IOException ex) {
        throw new ConnectionException(304, "Error writing recorded data to file.");
      }
    }
  }

  void writeEscapedBytes(byte[] data) {
    try {
      for (int i = 0; i < data.length; i++) {
        char c = (char)data[i];
        // Bytes below space or above 'z', except CR and LF, become three-digit octal escapes: 0x1B
        // gives \033, and byte -1 (char 0xFFFF) gives \377.
        if (c != '\n' && c != '\r' && (c < ' ' || c > 'z')) {
          byte b = data[i];
          // three-digit octal escape of the byte
          String val = "\\" + ((b >> 6) & 3) + ((b >> 3) & 7) + (b & 7);
          recordStream.write(ByteUtil.bytesOf(val));
        } else {
          // Backslash, dollar, double quote and square brackets are written with a preceding
          // backslash.
          if (c == '\\' || c == '$' || c == '\"' || c == '{' || c == '}' || c == '[' || c == ']') {
            recordStream.write(ByteUtil.bytesOf("\\"));
          }
          recordStream.write(c);
        }
      }
    } catch (IOException ex) {
      throw new ConnectionException(304, "Error writing recorded data to file.");
    }
  }


  static {
    try {
      awtAvailable = !(Class.forName("java.awt.EventQueue") == null);
    } catch (ClassNotFoundException ex) {
      awtAvailable = false;
    }

    selectEventQueue(Platform.jdkVersion);
  }

  private static boolean isJdkSupported(int JDKVersion) {
    boolean supported = JDKVersion <= Platform.jdkVersion;
    if (!supported) {
      System.err.println("Cannot simulate JDK " + JDKVersion + ". Current JDK is " + System.getProperty("java.version", "unknown") + ".");
    }
    return supported;
  }

  private static void selectEventQueue(int JDKVersion) {
    if (isJdkSupported(JDKVersion)) {
      // Versions below 2 get the JDK 1 factory, 2 and 3 the JDK 2 factory, 4 and above the JDK 4
      // factory; a version above the running one prints a message to standard error and leaves the
      // factory unchanged.
      if (JDKVersion < 2) {
        eventQueueFactory = new Jdk1EventQueueFactory();
      } else if (JDKVersion < 4) {
        eventQueueFactory = new Jdk2EventQueueFactory();
      } else {
        eventQueueFactory = new Jdk4EventQueueFactory();
      }
    }
  }



  SessionRecorder(Object owner) {
    super(owner);

    try {
      // Starts with GUI use matching AWT presence; a ConnectionException raised here is ignored.
      setGuiAvailable(awtAvailable);
    } catch(ConnectionException ex) {
    }
  }
}
