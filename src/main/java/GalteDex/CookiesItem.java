package GalteDex;

import javax.servlet.http.Cookie;

/**
 * "_cookies": reads the request's cookies; assigning adds a cookie to the response.
 */
public class CookiesItem extends SingleValueItem
{
   public CookiesItem(ScriptContext context)
   {
      itemName = "_cookies";
   }

   @Override
   public String getValueOf(String name, boolean prefixedName)
   {
      // Reads the current request's cookies through RequestScope; the constructor's context is not
      // used.
      Cookie[] cookies = RequestScope.current().getRequest().getCookies();
      // The request has no cookie array when it sent none; the loop guards that, and the first
      // cookie with the name wins.
      for ( int i = 0; cookies != null && i < cookies.length; i++ )
         if ( cookies[i].getName().equals(name) ) return cookies[i].getValue();
      return null;
   }

   @Override
   public void assign(String name, String value)
   {
      // The new cookie goes to the response, so getValueOf still reads the request's old value
      // during the same request.
      RequestScope.current().getResponse().addCookie(new Cookie(name, value));
   }
}
