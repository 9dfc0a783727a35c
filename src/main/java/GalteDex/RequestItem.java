package GalteDex;

import javax.servlet.http.HttpServletRequest;

/**
 * "_request": the request's method, url, path, querystring, contenttype and remoteaddr; any other
 * name reads a request parameter.
 */
public class RequestItem extends SingleValueItem
{
   public RequestItem()
   {
      itemName = "_request";
   }

   @Override
   public String getValueOf(String name, boolean prefixedName)
   {
      HttpServletRequest r = RequestScope.current().getRequest();
      String n = name.toLowerCase();
      if ( n.equals("method") ) return r.getMethod();
      if ( n.equals("url") ) return r.getRequestURL().toString();
      if ( n.equals("path") ) return r.getRequestURI();
      if ( n.equals("querystring") ) return r.getQueryString();
      if ( n.equals("contenttype") ) return r.getContentType();
      if ( n.equals("remoteaddr") ) return r.getRemoteAddr();
      return r.getParameter(name);
   }
}
