package GalteDex;

/**
 * SslSession under the name its JSSE implementation extends.
 */
abstract class SecureSocketBase extends SslSession {
  SecureSocketBase(SessionRecorder recorder, Object lock) {
    super(recorder, lock);
  }
}
