package GalteDex;

/**
 * The request scope of the current thread; null outside a request.
 */
public class RequestTracker
{
   static ThreadLocal scopes = new ThreadLocal();

   public static RequestScope current()
   {
      return (RequestScope)scopes.get();
   }

   public static RequestScope currentScope()
   {
      return current();
   }
}
