package GalteDex;

/**
 * Events of an HTTP transfer: the status line, each piece of the body as it arrives, and each
 * redirect (accept[0] false stops following it).
 */
public interface TransferListener {
  void onReplyReceived(String version, int status, String description);
  void onData(int direction, long bytesSoFar, int percentDone, byte[] data);
  void onCompletion(String location, boolean[] accept);
}
