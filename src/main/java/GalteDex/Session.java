/*
 * Reports the request's user, reading the servlet request on each call.
 */
package GalteDex;

import javax.servlet.http.HttpServletRequest;

/**
 * The HTTP session's user.
 */
public class Session
{
   private HttpServletRequest request;

   public Session(HttpServletRequest request)
   {
      this.request = request;
   }

   public boolean isAuthenticated()
   {
      // True only when the container supplied a principal.
      return request.getUserPrincipal() != null;
   }

   public String getUserName()
   {
      return request.getRemoteUser();
   }
}
