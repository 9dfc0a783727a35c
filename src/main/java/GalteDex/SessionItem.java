/*
 * Maps "_session" values to the HTTP session of the current RequestScope request, looked up on
 * every call.
 */
package GalteDex;

import javax.servlet.http.HttpSession;

/**
 * "_session": the HTTP session's attributes, read and written as text.
 */
public class SessionItem extends SingleValueItem
{
   public SessionItem()
   {
      itemName = "_session";
   }

   private HttpSession session()
   {
      // getSession() creates a session when none exists, so even a read can start one.
      return RequestScope.current().getRequest().getSession();
   }

   @Override
   public String getValueOf(String name, boolean prefixedName)
   {
      Object v = session().getAttribute(name);
      // Missing attributes give null; others use toString.
      return v == null ? null : v.toString();
   }

   @Override
   public void assign(String name, String value)
   {
      session().setAttribute(name, value);
   }
}
