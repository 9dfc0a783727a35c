/*
 * Exposes the current HTTP response as the "_response" item. Reads and writes of "statuscode" and
 * "contenttype" go straight to the servlet response held by RequestScope, so the item keeps no
 * copy of either value.
 */
package GalteDex;

import javax.servlet.http.HttpServletResponse;

/**
 * "_response": the HTTP response's status code ("statuscode") and content type ("contenttype").
 */
public class ResponseItem extends SingleValueItem
{
   public ResponseItem(ScriptContext context)
   {
      itemName = "_response";
   }

   /**
    * Looked up on every call, so the item always acts on whichever response the current request
    * scope holds.
    */
   private HttpServletResponse http()
   {
      return RequestScope.current().getResponse();
   }

   public int getStatusCode()
   {
      return http().getStatus();
   }

   public void setStatusCode(int code)
   {
      http().setStatus(code);
   }

   @Override
   public String getValueOf(String name, boolean prefixedName)
   {
      // Names match case-insensitively; the status comes back as decimal text, e.g. 404 gives
      // "404".
      if ( name.equalsIgnoreCase("statuscode") ) return "" + getStatusCode();
      if ( name.equalsIgnoreCase("contenttype") ) return http().getContentType();
      return null;
   }

   @Override
   public void assign(String name, String value)
   {
      // The value is trimmed before parsing, so " 404 " sets 404; text that is not an integer
      // throws NumberFormatException. Unknown names go to the superclass.
      if ( name.equalsIgnoreCase("statuscode") ) setStatusCode(Integer.parseInt(value.trim()));
      else if ( name.equalsIgnoreCase("contenttype") ) http().setContentType(value);
      else super.assign(name, value);
   }
}
