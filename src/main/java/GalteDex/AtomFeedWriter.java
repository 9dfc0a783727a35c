/*
 * Serializes result items as an Atom/OData XML response, either as a whole feed or, under the
 * FormatAsEntry option, as a single standalone entry. writeStart must run first: it reads the
 * request meta into params, the operation's declared fields into properties, and the select list,
 * key name and titles. On its first call, writeEntry writes the feed header, then builds each
 * entry through buildEntry into the shared output buffer, which flushOutput drains to the stream.
 * writeEnd closes the feed or emits the one held entry. writeError turns the response into an XML
 * error document and switches to entry mode, so finish adds nothing after it.
 */
package GalteDex;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBException;

public class AtomFeedWriter
implements ResponseWriter
{
   public static String edmString = "Edm.String";
   public static String edmDateTime = "Edm.DateTime";
   public static String edmInt32 = "Edm.Int32";
   public static String edmBoolean = "Edm.Boolean";
   public static String edmDouble = "Edm.Double";
   private static String indent = "  ";
   private static String indent2 = indent + indent;
   private static String indent3 = indent2 + indent;
   private static String indent4 = indent3 + indent;
   private static String indent5 = indent4 + indent;
   /**
    * Pending XML not yet written; flushOutput empties it after each successful write.
    */
   protected StringBuffer output = new StringBuffer();
   /**
    * Set before the header is written, so a header that fails is not attempted again.
    */
   private boolean headerWritten = false;
   private boolean entryWritten = false;
   /**
    * Set when a key-based query yields a second entry; writeError then picks status 500 instead of
    * 400.
    */
   private boolean multipleEntries = false;
   public OutputStream outputStream = null;
   protected AttributeBag params = null;
   /**
    * Entry mode only: the complete one-entry document, held until finish so that a second entry
    * can still turn the response into an error.
    */
   private String entryDocument = "";
   protected String baseUrl = "";
   protected String feedTitle = "";
   private boolean formatAsEntry = false;
   private FeedOperation operation = null;
   private String httpMethod = null;
   /**
    * Lower-cased names from odata:select mapped to their original spelling; when empty, every
    * declared property is written.
    */
   protected Hashtable selectedFields = new Hashtable();
   private StringBuffer entryBuffer = new StringBuffer();
   private StringBuffer namespaceDecls = new StringBuffer();
   /**
    * Holds the current entry's key in parentheses, e.g. "(42)"; the title, id, edit link and
    * Location header all read it.
    */
   protected StringBuffer keyBuffer = new StringBuffer();
   /**
    * Declared fields of the operation, keyed by lower-cased alias or name, each stored as a
    * FieldInfo carrying a name and a type.
    */
   protected Hashtable properties = new Hashtable();
   private String keyName = null;
   /**
    * Entries appended since the last flush in feed mode.
    */
   protected int entryCount = 0;
   private String container = "";
   
   private void beginFeed(ScriptContext context, AttributeBag item)
   {
      headerWritten = true;
      try
      {
         writeFeedHeader(context, item);
      }
      catch (RSBException error)
      {
         writeError(context, error);
      }
   }
   
   protected void writeKey(AttributeBag item)
   {
      // Cleared on every call because the buffer is reused for each entry.
      keyBuffer.setLength(0);
      keyBuffer.append("(");
      // With key "id" and value 42 the buffer becomes "(42)"; without a key name or with an empty
      // value it stays "()", unless the method is GET, which then fails.
      if ((keyName != null) && (!PathUtil.isEmpty(item.getValue(keyName)))) {
         keyBuffer.append(item.getValue(keyName));
      } else if ((httpMethod != null) && (httpMethod.equalsIgnoreCase("get"))) {
         throw new RSBException("key_not:found", "The key for a data table should exist in every entry.");
      }
      keyBuffer.append(")");
   }
   
   public void writeEnd(ScriptContext context)
   {
      // Reached with no entries written, this still writes the header, so an empty result yields
      // an empty but complete feed.
      if ((!headerWritten) && (!formatAsEntry)) {
         beginFeed(context, null);
      }
      finish(context);
   }
   
   public void writeEntry(ScriptContext context, AttributeBag item)
   {
      // Entry mode skips the feed header entirely; the entry carries its own namespaces.
      if ((!headerWritten) && (!formatAsEntry)) {
         beginFeed(context, item);
      }
      addEntry(context, item);
   }
   
   protected String toEdmType(String name)
   {
      // getPropertyType yields "" for an undeclared name, which matches none of the cases and
      // returns "", so that property gets no m:type; a declared field with a null type counts as a
      // string.
      String type = getPropertyType(name);
      if ((type == null) || (type.toLowerCase().equals("string"))) {
         return edmString;
      }
      // Comparisons ignore case, so "Date", "DATETIME" and "datetime" all map to Edm.DateTime.
      if ((type.toLowerCase().equals("datetime")) || (type.toLowerCase().equals("date"))) {
         return edmDateTime;
      }
      if ((type.toLowerCase().equals("int")) || (type.toLowerCase().equals("integer"))) {
         return edmInt32;
      }
      if ((type.toLowerCase().equals("bool")) || (type.toLowerCase().equals("boolean"))) {
         return edmBoolean;
      }
      if (type.toLowerCase().equals("double")) {
         return edmDouble;
      }
      // An unlisted type such as "decimal" also ends here with "", and the property is written
      // without an m:type attribute.
      return "";
   }
   
   protected void flushOutput(ScriptContext context)
   {
      try
      {
         // An explicitly set outputStream takes precedence over the context's stream.
         OutputStream stream = outputStream;
         byte[] bytes = BufferCodec.toBytes(output.toString());
         if ((stream == null) && (context.output != null)) {
            stream = context.output;
         }
         // With no stream at all, the text is still discarded below, so it is never resent.
         if (stream != null)
         {
            stream.write(bytes);
            stream.flush();
         }
         // Cleared only after a successful write; on failure the text stays and the error is
         // rethrown as an RSBException describing the cause.
         output.setLength(0);
      }
      catch (Exception exception)
      {
         throw new RSBException("rsb:ds_response", "Unable to write an ATOM feed to the response stream." + "The write failed because of the following error." + ConnectionException.describe(exception));
      }
   }
   
   /**
    * Only POST gets a Location header (base URL, entity set and key) and status 201.
    */
   protected void setLocationHeader(ScriptContext context, String key)
   {
      // Example: base "svc.rsc/", title "Orders" and key "(7)" give Location "svc.rsc/Orders(7)";
      // this runs once per entry, so with several entries the last entry's key remains.
      if ((httpMethod != null) && (httpMethod.equalsIgnoreCase("post")) && (context.getItem("_httpheaders") != null))
      {
         context.getItem("_httpheaders").assign("Location", baseUrl + feedTitle + key);
         context.getItem("_response").assign("statuscode", "201");
      }
   }
   
   protected void writeErrorBody(ScriptContext context, RSBException error)
   {
      // Any exception here, including a failed flush, is swallowed, so writing the error body
      // never throws.
      try
      {
         context.getItem("_httpheaders").assign("Content-Type", "application/xml");
         output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
         output.append("<error xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\r\n");
         output.append("<code>" + PathUtil.xmlEncode(error.getCode()) + "</code>\r\n");
         output.append("<message>" + PathUtil.xmlEncode(error.getMessage()) + "</message>\r\n");
         output.append("</error>");
         flushOutput(context);
         // Set only after the error was flushed, so finish then adds no </feed> nor held entry to
         // the error document.
         formatAsEntry = true;
         entryWritten = false;
      }
      catch (Exception exception) {}
   }
   
   protected void writeFeedHeader(ScriptContext context, AttributeBag item)
   {
      output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      // The feed root declares Atom as the default namespace along with the m, info and d prefixes
      // that entries use; xml:base is the base URL as trimmed in writeStart.
      output.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" ");
      output.append("xml:base=\"" + PathUtil.xmlEncode(baseUrl) + "\" ");
      output.append("xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" ");
      output.append("xmlns:info=\"http://www.belvomex.com/ns?RsbOps/v2/\" ");
      output.append("xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"");
      output.append(">\r\n");
      output.append(indent + "<title type=\"text\">");
      output.append(PathUtil.xmlEncode(feedTitle));
      output.append("</title>\r\n");
      // The feed id joins the base URL, the title and a slash, e.g. "svc.rsc/Orders/".
      output.append(indent + "<id>" + PathUtil.xmlEncode(baseUrl + feedTitle + "/") + "</id>\r\n");
      output.append(indent + "<updated>");
      // An atom:updated parameter overrides the current time.
      if (params.firstValue("atom:updated", true) == null) {
         output.append(PathUtil.now());
      } else {
         output.append(PathUtil.xmlEncode(params.firstValue("atom:updated", true)));
      }
      output.append("</updated>\r\n");
      // The operation may contribute extra header XML ahead of the self link.
      if (operation != null) {
         output.append(operation.headerXml());
      }
      output.append(indent + "<link rel=\"self\" title=\"" + PathUtil.xmlEncode(feedTitle) + "\" href=\"" + PathUtil.xmlEncode(feedTitle) + "\" />\r\n");
      String count = params.firstValue("odata:count", true);
      // The count element is written only when the odata:count parameter is non-empty.
      if (!PathUtil.isEmpty(count)) {
         output.append(indent + "<m:count>" + PathUtil.xmlEncode(count) + "</m:count>");
      }
   }
   
   protected void addEntry(ScriptContext context, AttributeBag item)
   {
      if (formatAsEntry)
      {
         // A second entry for a key-based query is an error; multipleEntries makes writeError
         // answer 500.
         if (entryWritten)
         {
            multipleEntries = true;
            throw new RSBException("rsb:dataservices", "Multiple entries found for key-based query.");
         }
         entryDocument = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
         entryDocument += buildEntry(context, item);
         entryWritten = true;
      }
      else
      {
         output.append(buildEntry(context, item));
         entryCount += 1;
         // Flushes after every 151st entry, which bounds the buffered text for large results.
         if (entryCount > 150)
         {
            flushOutput(context);
            entryCount = 0;
         }
      }
   }
   
   protected void finish(ScriptContext context)
   {
      if (!formatAsEntry)
      {
         // The header was already written by writeEnd or writeEntry, so only the closing tag
         // remains.
         output.append("</feed>\r\n");
         flushOutput(context);
      }
      else if (entryWritten)
      {
         // Entry mode with no entry written leaves the response body empty.
         output.append(entryDocument);
         flushOutput(context);
      }
   }
   
   private String buildEntry(ScriptContext context, AttributeBag item)
   {
      entryBuffer.setLength(0);
      // writeKey runs first because the title, id and edit link below all use keyBuffer; a missing
      // key on GET aborts the entry here.
      writeKey(item);
      // Standalone entries need their own namespace declarations, built in writeStart; only feed
      // entries set the Location header.
      if (formatAsEntry)
      {
         entryBuffer.append("<entry");
         entryBuffer.append(namespaceDecls.toString());
         entryBuffer.append(">\n");
      }
      else
      {
         entryBuffer.append("<entry>\n");
         setLocationHeader(context, keyBuffer.toString());
      }
      entryBuffer.append("<title>").append(PathUtil.xmlEncode(keyBuffer.toString())).append("</title>");
      entryBuffer.append("<id>").append(PathUtil.xmlEncode(baseUrl + feedTitle + keyBuffer.toString())).append("</id>");
      if ((container != null) && (container.length() > 0)) {
         // The term joins "Internal", the container, "Schema." and the title, e.g. container "Db"
         // and title "Orders" give "InternalDbSchema.Orders".
         entryBuffer.append("<category term=\"Internal" + PathUtil.xmlEncode(container) + "Schema." + PathUtil.xmlEncode(feedTitle) + "\"" + " scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"" + " />");
      }
      entryBuffer.append("<link rel=\"edit\" title=\"").append(PathUtil.xmlEncode(feedTitle)).append("\" href=\"").append(PathUtil.xmlEncode(feedTitle)).append(PathUtil.xmlEncode(keyBuffer.toString())).append("\"/>");
      entryBuffer.append("<content type=\"application/xml\">\n").append("\t\t<m:properties>\n");
      // Declared properties missing from the item are added empty so they are still written
      Enumeration keys = properties.keys();
      while (keys.hasMoreElements())
      {
         String name = (String)keys.nextElement();
         // Only selected declared properties are filled (all of them when there is no select
         // list), and the caller's item itself gains the empty values.
         if (((selectedFields.size() <= 0) || (selectedFields.containsKey(name))) && (item.countValues(name) == 0)) {
            item.assign(name, "");
         }
      }
      // Properties are written in the item's name order; undeclared or unselected names are
      // skipped.
      Vector names = item.matchNames(null, false);
      for (int i = 0; i < names.size(); i++)
      {
         String name = (String)names.elementAt(i);
         // Lookups use the item's name exactly as given, checked against the lower-cased keys of
         // properties and selectedFields.
         if ((isProperty(name)) && ((selectedFields.size() <= 0) || (selectedFields.containsKey(name))))
         {
            String value = item.getValue(name);
            String edmType = toEdmType(name);
            String propertyName = getPropertyName(name);
            entryBuffer.append("<d:").append(propertyName);
            if (!PathUtil.isEmpty(edmType))
            {
               entryBuffer.append(" m:type=\"").append(edmType).append("\"");
               // An empty typed value gets m:null="true" and falls through to the self-closing
               // form below, e.g. <d:Total m:type="Edm.Int32" m:null="true"/>.
               if (PathUtil.isEmpty(value)) {
                  entryBuffer.append(" m:null=\"true\"");
               } else if (edmType.equals(edmDateTime)) {
                  // Date values are reparsed and rewritten in one fixed pattern, whatever format
                  // the source used.
                  value = DateTimeValue.parse(value).format("yyyy-MM-dd'T'HH:mm:ss");
               } else if (edmType.equals(edmBoolean)) {
                  // Booleans are normalised to the literal text "true" or "false".
                  value = TextUtil.parseBoolean(value, false) ? "true" : "false";
               }
            }
            // An untyped property with an empty value also becomes self-closing, but without
            // m:null.
            if (PathUtil.isEmpty(value)) {
               entryBuffer.append("/>");
            } else {
               entryBuffer.append(">").append(PathUtil.xmlEncode(value)).append("</d:").append(propertyName).append(">");
            }
         }
      }
      entryBuffer.append("\t\t</m:properties>\n");
      entryBuffer.append("</content>\n");
      entryBuffer.append("</entry>");
      return entryBuffer.toString();
   }
   
   protected boolean isProperty(String s)
   {
      if (PathUtil.isEmpty(s)) {
         return false;
      }
      return properties.containsKey(s);
   }
   
   protected String getPropertyName(String s)
   {
      if ((PathUtil.isEmpty(s)) || (!properties.containsKey(s))) {
         // Returns "" rather than null for unknown names, which buildEntry treats as not a
         // property.
         return "";
      }
      // The FieldInfo's name, not the lower-cased key, becomes the element name in buildEntry.
      return ((FieldInfo)properties.get(s)).name;
   }
   
   protected String getPropertyType(String s)
   {
      if ((PathUtil.isEmpty(s)) || (!properties.containsKey(s))) {
         return "";
      }
      return ((FieldInfo)properties.get(s)).type;
   }
   
   public void writeError(ScriptContext context, RSBException error)
   {
      HttpContext httpcontext = RequestScope.current();
      if (httpcontext != null) {
         try
         {
            // A status already at 400 or above is kept; otherwise it becomes 500 for multiple
            // entries and 400 for any other error. Failures to set the status are ignored, so the
            // error body is still written.
            if (httpcontext.response().getStatusCode() < 400) {
               if (multipleEntries) {
                  httpcontext.response().setStatusCode(500);
               } else {
                  httpcontext.response().setStatusCode(400);
               }
            }
         }
         catch (Exception exception) {}
      }
      writeErrorBody(context, error);
   }
   
   public void writeStart(ScriptContext context)
   {
      if (PathUtil.hasOption("FormatAsEntry", context.state)) {
         formatAsEntry = true;
      }
      // A params value set before writeStart is kept; otherwise the root meta supplies it.
      if (params == null) {
         params = context.rootMeta();
      }
      httpMethod = params.getValue("data:httpmethod");
      // The operation comes from the top frame when frames exist, and otherwise from the operation
      // named by _opname.
      if (context.state.frames.size() > 0)
      {
         OperationFrame operationframe = (OperationFrame)context.state.frames.peek();
         if (operationframe != null) {
            operation = operationframe.getOperation();
         }
      }
      else
      {
         String operationName = params.firstValue("_opname", false);
         if (operationName != null) {
            operation = ((FeedOperation)context.state.operations.get(operationName));
         }
      }
      if ((params != null) && (params.getValue("odata:title") != null))
      {
         feedTitle = params.getValue("odata:title");
         baseUrl = params.getValue("odata:link");
         if (baseUrl == null) {
            baseUrl = "";
         }
         // Everything after ".rsc" is cut, e.g. "svc.rsc/Orders(1)" becomes "svc.rsc/".
         int i = baseUrl.indexOf(".rsc");
         if (i > -1) {
            baseUrl = (baseUrl.substring(0, i + 4) + "/");
         }
      }
      // Runs after the base URL is trimmed, so a standalone entry's xml:base matches what a feed
      // would declare.
      if ((formatAsEntry) && (namespaceDecls != null))
      {
         namespaceDecls.append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"");
         namespaceDecls.append(" xmlns=\"").append("http://www.w3.org/2005/Atom").append("\"");
         namespaceDecls.append(" xmlns:m=\"").append("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata").append("\"");
         namespaceDecls.append(" xmlns:info=\"").append("http://www.belvomex.com/ns?RsbOps/v2/").append("\"");
         namespaceDecls.append(" xml:base=\"").append(PathUtil.xmlEncode(baseUrl)).append("\"");
      }
      String select = params.firstValue("odata:select", true);
      if (!PathUtil.isEmpty(select))
      {
         String[] names = TextUtil.splitList(select, true);
         for (int i = 0; i < names.length; i++) {
            // Each listed name is stored lower-cased, e.g. "Total" under the key "total".
            selectedFields.put(names[i].toLowerCase(), names[i]);
         }
      }
      if (operation != null) {
         // Each field is keyed by its lower-cased alias, or by its name when the alias is empty; a
         // later field with the same key replaces an earlier one.
         for (int i = 0; i < operation.fields.size(); i++)
         {
            FieldDef field = (FieldDef)operation.fields.get(i);
            String name = field.alias;
            if (TextUtil.isEmpty(name)) {
               name = field.name;
            }
            String type = field.type;
            properties.put(name.toLowerCase(), new FieldInfo(this, name, type));
         }
      }
      keyName = params.getValue("odata:key");
      // A prefixed key such as "d:id" keeps only "id", the name looked up on each item.
      if ((keyName != null) && (keyName.indexOf(":") > -1)) {
         keyName = keyName.substring(keyName.indexOf(":") + 1);
      }
      container = params.getValue("odata:container");
   }
}
