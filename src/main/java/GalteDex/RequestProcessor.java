package GalteDex;

/**
 * Puts a request into the context's "_input". The base form takes an OData request: odata:path
 * (path info), odata:query (query string) and odata:postdata (body).
 */
public class RequestProcessor
{
   public void process(ScriptContext context, SystemInfo info)
   {
      AttributeBag input = context.getOrCreateInternal("_input");
      input.assign("odata:path", info.getPathInfo() == null ? "" : info.getPathInfo());
      input.assign("odata:query", info.getQueryString() == null ? "" : info.getQueryString());
      input.assign("odata:postdata", readBody(info));
   }

   static String readBody(SystemInfo info)
   {
      try
      {
         return BufferCodec.toText(info.openStream().readAllBytes());
      }
      catch (Exception ex)
      {
         throw new RsbStackTraceException(ex);
      }
   }

   /** Assigns every value of a parameter, the name made safe as the engine does for console input. */
   static void assignAll(AttributeBag input, String name, String[] values)
   {
      if ( PathUtil.namespaceOf(name) == null )
         name = TextUtil.toSafeName(name);
      for ( int i = 0; values != null && i < values.length; i++ )
         input.assign(name + "#", values[i]);
   }
}
