package GalteDex;

/**
 * Receives a connection's messages and the server certificate to accept (accept[0]).
 */
public interface DataEmitter {
  void fireMessage(String message);
  void dispatchData(byte[] certificate, String subject, String issuer, String status, boolean[] accept);
}
