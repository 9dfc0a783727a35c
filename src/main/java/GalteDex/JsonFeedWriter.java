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
   
   private void writeAttributes(AttributeBag attributebag)
   {
      Vector vector = attributebag.matchNames(null, false);
      if (vector.size() > 0) {
      }
      boolean first = true;
      for (int i = 0; i < vector.size(); i++)
      {
         String s = "";
         String s1 = (String)vector.elementAt(i);
         // Names that don't parse are skipped, and so are "rss"-prefixed names when excludeRss is
         // set.
         ParseState parsestate = PathUtil.parseName(s1);
         if ((parsestate == null) || ((parsestate.prefix != null) && (parsestate.prefix.equals("rss")) && (excludeRss)))
         {
            continue;
         }
         Vector values = attributebag.findValues(s1, true);
         // Exactly one value is written as a string. Any other count is written as an array:
         // values a and b give ["a","b"], and no values give [].
         if ((values.size() == 1) && (types != null) && (types.get(s1.toLowerCase()) != null))
         {
            s = s + typed((String)types.get(s1.toLowerCase()), (String)values.elementAt(0));
         }
         else if (values.size() == 1)
         {
            s = s + "\"" + escape((String)values.elementAt(0)) + "\"";
         }
         else
         {
            s = s + "[";
            for (int j = 0; j < values.size(); j++)
            {
               if (j != 0) {
                  s = s + ",";
               }
               s = s + "\"";
               s = s + escape((String)values.elementAt(j));
               s = s + "\"";
            }
            s = s + "]";
         }
         // first tracks written pairs rather than the loop index, so skipped names leave no stray
         // comma.
         if (!first) {
            buffer.append(",");
         }
         first = false;
         buffer.append("\"" + escape(s1) + "\":" + s);
      }
   }
   
   public void writeEntry(ScriptContext scriptcontext, AttributeBag attributebag)
   {
      buffer.append(separator + "{");
      writeAttributes(attributebag);
      buffer.append("}");
      separator = ",\n";
      
      flushBuffer(scriptcontext);
   }
   
   public void writeEnd(ScriptContext scriptcontext)
   {
      if (closing != null) {
         buffer.append(closing);
      } else if (PathUtil.hasOption("exparen", scriptcontext.state)) {
         buffer.append("]}");
      } else {
         buffer.append("]})");
      }
      
      flushBuffer(scriptcontext);
   }
   
   protected void flushBuffer(ScriptContext scriptcontext)
   {
      try
      {
         byte[] bytes = BufferCodec.toBytes(buffer.toString());
         if (scriptcontext.output != null)
         {
            scriptcontext.output.write(bytes);
            scriptcontext.output.flush();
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
   
   public void writeError(ScriptContext scriptcontext, RSBException rsbexception)
   {
      // The error becomes one more array element, joined with the same separator as entries.
      buffer.append(separator + "{");
      buffer.append("\"" + escape("rsb:ecode") + "\":\"" + escape(rsbexception.getCode()) + "\",");
      buffer.append("\"" + escape("rsb:emessage") + "\":\"" + escape(rsbexception.getMessage()) + "\"");
      buffer.append("}");
      separator = ",\n";
      flushBuffer(scriptcontext);
   }
   
   /**
    * null and "" both give "". Only the characters listed below are escaped; all others pass
    * through unchanged.
    */
   protected String escape(String s)
   {
      String s1 = "";
      if ((s != null) && (s.length() > 0))
      {
         for (int i = 0; i < s.length(); i++)
         {
            char c = s.charAt(i);
            if (c == '"') {
               s1 = s1 + "\\\"";
            } else if (c == '\n') {
               s1 = s1 + "\\n";
            } else if (c == '\r') {
               s1 = s1 + "\\r";
            } else if (c == '\t') {
               s1 = s1 + "\\t";
            } else if (c == '\b') {
               s1 = s1 + "\\b";
            } else if (c == '\f') {
               s1 = s1 + "\\f";
            } else if (c == '/') {
               s1 = s1 + "\\/";
            } else if (c == '\\') {
               s1 = s1 + "\\\\";
            } else {
               s1 = s1 + c;
            }
         }
      }
      return s1;
   }
   
   public void writeStart(ScriptContext scriptcontext)
   {
      if (PathUtil.hasOption("ex_non_rss", scriptcontext.state)) {
         excludeRss = true;
      }
      // The download name is the root's rss:title plus ".json", or "belvomex.json" when there is no
      // title.
      String s = "belvomex.json";
      String s1 = scriptcontext.rootMeta().getValue("rss:title");
      if (s1 != null) {
         s = s1 + ".json";
      }
      if (scriptcontext.getItem("_httpheaders") != null) {
         scriptcontext.getItem("_httpheaders").assign("Content-Disposition", "attachment; filename=" + s);
      }
      if ("odata_json".equals(scriptcontext.state.format)) {
         buffer.append("{\"d\":[");
         closing = "]}";
         types = fieldTypes(scriptcontext);
      } else if ("jsonp".equals(scriptcontext.state.format)) {
         buffer.append(scriptcontext.state.jsonpCallback + "({\"items\":[");
         closing = "]})";
      } else if (PathUtil.hasOption("exparen", scriptcontext.state)) {
         buffer.append("{\"items\":[");
      } else {
         buffer.append("({\"items\":[");
      }
   }
   
   /**
    * The types the operation on the top frame declares for its fields, keyed by lower-cased alias
    * or name; empty when there is no such operation.
    */
   private Hashtable fieldTypes(ScriptContext scriptcontext)
   {
      Hashtable hashtable = new Hashtable();
      FeedOperation operation = (scriptcontext.state.frames.size() > 0) ? ((OperationFrame)scriptcontext.state.frames.peek()).getOperation() : null;
      if (operation != null)
      {
         Vector vector = operation.fields;
         for (int i = 0; i < vector.size(); i++)
         {
            FieldDef fielddef = (FieldDef)vector.get(i);
            String s = TextUtil.isEmpty(fielddef.alias) ? fielddef.name : fielddef.alias;
            if (fielddef.type != null) {
               hashtable.put(s.toLowerCase(), fielddef.type.toLowerCase());
            }
         }
      }
      return hashtable;
   }
   
   /**
    * An OData JSON value: dates as "\/Date(ms)\/", booleans and numbers bare, the rest as strings.
    */
   private String typed(String type, String s)
   {
      if ((type.equals("datetime")) || (type.equals("date"))) {
         return "\"" + JsonFormat.toJsonDate(s) + "\"";
      }
      if ((type.equals("bool")) || (type.equals("boolean"))) {
         return JsonFormat.toJsonBoolean(s);
      }
      if (((type.equals("int")) || (type.equals("integer")) || (type.equals("double"))) && (TextUtil.isNumeric(s))) {
         return s;
      }
      return "\"" + escape(s) + "\"";
   }
}
