package GalteDex;

/**
 * The engine's log: messages and errors go to the standard error stream.
 */
public class ServerEnvironment {
	public void log(String source, String cat, String msg) {
		System.err.println((source == null ? "" : source + " ") + "[" + cat + "] " + msg);
	}

	public void logError(String msg, Exception e) {
		log(null, "error", msg + " " + ConnectionException.getErrorMessage(e));
	}
}
