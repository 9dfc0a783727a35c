package belvomex;

/**
 * The engine's log.
 */
public interface RSBLogService {
  public void logError(Exception ex);
  public void logError(String msg);
  public void log(String cat, String msg);
}
