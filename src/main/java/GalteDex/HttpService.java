package GalteDex;

/**
 * The "http.service": the servlet request and response of the current request scope.
 */
public class HttpService extends rsbserver.HttpService
{
   public Object getRequest()
   {
      RequestScope scope = RequestScope.current();
      return scope == null ? null : scope.getRequest();
   }

   public Object getResponse()
   {
      RequestScope scope = RequestScope.current();
      return scope == null ? null : scope.getResponse();
   }
}
