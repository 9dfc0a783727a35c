package GalteDex;

/**
 * "_httpheaders": reads the request's headers; assigning sets a response header.
 */
public class HttpHeadersItem extends SingleValueItem
{
   public HttpHeadersItem(ScriptContext context)
   {
      itemName = "_httpheaders";
   }

   @Override
   public String getValueOf(String name, boolean prefixedName)
   {
      return RequestScope.current().getRequest().getHeader(name);
   }

   @Override
   public void assign(String name, String value)
   {
      RequestScope.current().getResponse().setHeader(name, value);
   }
}
