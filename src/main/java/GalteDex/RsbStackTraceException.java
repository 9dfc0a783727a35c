package GalteDex;

/**
 * An unchecked error that keeps its cause's stack trace.
 */
public class RsbStackTraceException extends RuntimeException
{
   public RsbStackTraceException(String message)
   {
      super(message);
   }

   public RsbStackTraceException(Throwable cause)
   {
      super(cause);
   }
}
