package GalteDex;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBException;

/**
 * Streams items as one JSON object holding an "items" array. writeStart opens it, each writeEntry
 * adds one object and writeEnd closes it. Unless the "exparen" option is set, the whole text is
 * wrapped in parentheses, so writeStart and writeEnd must test the same option. jsonp wraps it in a
 * call of state.jsonpCallback instead; odata_json writes OData's {"d":[...]}.
 */
public class JsonFeedWriter
implements ResponseWriter
{
   /**
    * Set by the "ex_non_rss" option. Attributes with the "rss" prefix are then left out.
    */
   private boolean excludeRss = false;
   /**
    * Empty before the first entry or error and ",\n" after it, so the array never starts with a comma.
    */
   private String separator = "";
   protected StringBuffer buffer = new StringBuffer();
   /**
    * Set by writeStart for jsonp and odata_json: the text that closes what they opened.
    */
   private String closing = null;
   /**
    * odata_json only: the declared field types by lower-cased name, from the top frame's operation.
    */
   private Hashtable types = null;
   
   private void writeAttributes(AttributeBag item)
   {
      Vector names = item.matchNames(null, false);
      if (names.size() > 0) {
      }
      boolean first = true;
      for (int i = 0; i < names.size(); i++)
      {
         String json = "";
         String name = (String)names.elementAt(i);
         // Names that don't parse are skipped, and so are "rss"-prefixed names when excludeRss is
         // set.
         ParseState parsestate = PathUtil.parseName(name);
         if ((parsestate == null) || ((parsestate.prefix != null) && (parsestate.prefix.equals("rss")) && (excludeRss)))
         {
            continue;
         }
         Vector values = item.findValues(name, true);
         // Exactly one value is written as a string. Any other count is written as an array:
         // values a and b give ["a","b"], and no values give [].
         if ((values.size() == 1) && (types != null) && (types.get(name.toLowerCase()) != null))
         {
            json = json + typed((String)types.get(name.toLowerCase()), (String)values.elementAt(0));
         }
         else if (values.size() == 1)
         {
            json = json + "\"" + escape((String)values.elementAt(0)) + "\"";
         }
         else
         {
            json = json + "[";
            for (int j = 0; j < values.size(); j++)
            {
               if (j != 0) {
                  json = json + ",";
               }
               json = json + "\"";
               json = json + escape((String)values.elementAt(j));
               json = json + "\"";
            }
            json = json + "]";
         }
         // first tracks written pairs rather than the loop index, so skipped names leave no stray
         // comma.
         if (!first) {
            buffer.append(",");
         }
         first = false;
         buffer.append("\"" + escape(name) + "\":" + json);
      }
   }
   
   public void writeEntry(ScriptContext context, AttributeBag item)
   {
      buffer.append(separator + "{");
      writeAttributes(item);
      buffer.append("}");
      separator = ",\n";
      
      flushBuffer(context);
   }
   
   public void writeEnd(ScriptContext context)
   {
      if (closing != null) {
         buffer.append(closing);
      } else if (PathUtil.hasOption("exparen", context.state)) {
         buffer.append("]}");
      } else {
         buffer.append("]})");
      }
      
      flushBuffer(context);
   }
   
   protected void flushBuffer(ScriptContext context)
   {
      try
      {
         byte[] bytes = BufferCodec.toBytes(buffer.toString());
         if (context.output != null)
         {
            context.output.write(bytes);
            context.output.flush();
         }
         // Cleared only after a successful write, so on failure the text stays buffered. With no
         // response stream the text is dropped.
         buffer.setLength(0);
      }
      catch (Exception exception)
      {
         throw new RSBException("rsb:json_repsonse", "Unable to write JSON to the response." + "The write failed because of the following error." + ConnectionException.describe(exception));
      }
   }
   
   public void writeError(ScriptContext context, RSBException error)
   {
      // The error becomes one more array element, joined with the same separator as entries.
      buffer.append(separator + "{");
      buffer.append("\"" + escape("rsb:ecode") + "\":\"" + escape(error.getCode()) + "\",");
      buffer.append("\"" + escape("rsb:emessage") + "\":\"" + escape(error.getMessage()) + "\"");
      buffer.append("}");
      separator = ",\n";
      flushBuffer(context);
   }
   
   /**
    * null and "" both give "". Only the characters listed below are escaped; all others pass
    * through unchanged.
    */
   protected String escape(String text)
   {
      String escaped = "";
      if ((text != null) && (text.length() > 0))
      {
         for (int i = 0; i < text.length(); i++)
         {
            char c = text.charAt(i);
            if (c == '"') {
               escaped = escaped + "\\\"";
            } else if (c == '\n') {
               escaped = escaped + "\\n";
            } else if (c == '\r') {
               escaped = escaped + "\\r";
            } else if (c == '\t') {
               escaped = escaped + "\\t";
            } else if (c == '\b') {
               escaped = escaped + "\\b";
            } else if (c == '\f') {
               escaped = escaped + "\\f";
            } else if (c == '/') {
               escaped = escaped + "\\/";
            } else if (c == '\\') {
               escaped = escaped + "\\\\";
            } else {
               escaped = escaped + c;
            }
         }
      }
      return escaped;
   }
   
   public void writeStart(ScriptContext context)
   {
      if (PathUtil.hasOption("ex_non_rss", context.state)) {
         excludeRss = true;
      }
      // The download name is the root's rss:title plus ".json", or "belvomex.json" when there is no
      // title.
      String fileName = "belvomex.json";
      String title = context.rootMeta().getValue("rss:title");
      if (title != null) {
         fileName = title + ".json";
      }
      if (context.getItem("_httpheaders") != null) {
         context.getItem("_httpheaders").assign("Content-Disposition", "attachment; filename=" + fileName);
      }
      if ("odata_json".equals(context.state.format)) {
         buffer.append("{\"d\":[");
         closing = "]}";
         types = fieldTypes(context);
      } else if ("jsonp".equals(context.state.format)) {
         buffer.append(context.state.jsonpCallback + "({\"items\":[");
         closing = "]})";
      } else if (PathUtil.hasOption("exparen", context.state)) {
         buffer.append("{\"items\":[");
      } else {
         buffer.append("({\"items\":[");
      }
   }
   
   /**
    * The types the operation on the top frame declares for its fields, keyed by lower-cased alias
    * or name; empty when there is no such operation.
    */
   private Hashtable fieldTypes(ScriptContext context)
   {
      Hashtable result = new Hashtable();
      FeedOperation operation = (context.state.frames.size() > 0) ? ((OperationFrame)context.state.frames.peek()).getOperation() : null;
      if (operation != null)
      {
         Vector fields = operation.fields;
         for (int i = 0; i < fields.size(); i++)
         {
            FieldDef field = (FieldDef)fields.get(i);
            String name = TextUtil.isEmpty(field.alias) ? field.name : field.alias;
            if (field.type != null) {
               result.put(name.toLowerCase(), field.type.toLowerCase());
            }
         }
      }
      return result;
   }
   
   /**
    * An OData JSON value: dates as "\/Date(ms)\/", booleans and numbers bare, the rest as strings.
    */
   private String typed(String type, String value)
   {
      if ((type.equals("datetime")) || (type.equals("date"))) {
         return "\"" + JsonFormat.toJsonDate(value) + "\"";
      }
      if ((type.equals("bool")) || (type.equals("boolean"))) {
         return JsonFormat.toJsonBoolean(value);
      }
      if (((type.equals("int")) || (type.equals("integer")) || (type.equals("double"))) && (TextUtil.isNumeric(value))) {
         return value;
      }
      return "\"" + escape(value) + "\"";
   }
}
