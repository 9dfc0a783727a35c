package GalteDex;

import belvomex.RSBException;

/**
 * A connection, protocol or encoding error with a numeric code.
 */
public class ConnectionException extends RuntimeException {
    private final int code;

    public ConnectionException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public ConnectionException(Throwable cause) {
        this(cause, 0, cause == null ? null : cause.getMessage());
    }

    public ConnectionException(Throwable cause, int code, String msg) {
        super(msg, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The message to show for an error: the message, or the class name where there is none.
     */
    public static String describe(Throwable t) {
        if (t == null) return "";
        String msg = t.getMessage();
        return msg == null || msg.length() == 0 ? t.getClass().getName() : msg;
    }

    public static String getErrorMessage(Throwable t) {
        return describe(t);
    }
}
