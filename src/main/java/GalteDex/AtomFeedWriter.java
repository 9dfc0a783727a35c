package GalteDex;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBException;

/**
 * Writes entries as an Atom feed with OData properties. With FormatAsEntry it writes a single
 * entry document instead. Feed entries are streamed as they come, while the single entry is held
 * back until finish.
 */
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
    * Text not yet written out. It is flushed after every 151 entries and at the end.
    */
   protected StringBuffer output = new StringBuffer();
   private boolean headerWritten = false;
   private boolean entryWritten = false;
   private boolean multipleEntries = false;
   /**
    * When set, it is used instead of the context's response stream.
    */
   public OutputStream outputStream = null;
   protected AttributeBag params = null;
   private String entryDocument = "";
   protected String baseUrl = "";
   protected String feedTitle = "";
   /**
    * Set by the FormatAsEntry option and also by writeErrorBody. Once set, no feed header is
    * started and finish appends no </feed>.
    */
   private boolean formatAsEntry = false;
   private FeedOperation operation = null;
   private String httpMethod = null;
   protected Hashtable selectedFields = new Hashtable();
   private StringBuffer entryBuffer = new StringBuffer();
   private StringBuffer namespaceDecls = new StringBuffer();
   protected StringBuffer keyBuffer = new StringBuffer();
   protected Hashtable properties = new Hashtable();
   private String keyName = null;
   protected int entryCount = 0;
   private String container = "";
   
   /**
    * headerWritten is set before writing, so a failing header is never retried. A header error is
    * written as the error body instead of being thrown.
    */
   private void beginFeed(ScriptContext scriptcontext, AttributeBag attributebag)
   {
      headerWritten = true;
      try
      {
         writeFeedHeader(scriptcontext, attributebag);
      }
      catch (RSBException rsbexception)
      {
         writeError(scriptcontext, rsbexception);
      }
   }
   
   /**
    * Builds "(value)" from the key attribute, e.g. key 5 gives "(5)". A missing or empty key gives
    * "()", except on GET, where it throws.
    */
   protected void writeKey(AttributeBag attributebag)
   {
      keyBuffer.setLength(0);
      keyBuffer.append("(");
      if ((keyName != null) && (!PathUtil.isEmpty(attributebag.getValue(keyName)))) {
         keyBuffer.append(attributebag.getValue(keyName));
      } else if ((httpMethod != null) && (httpMethod.equalsIgnoreCase("get"))) {
         throw new RSBException("key_not:found", "The key for a data table should exist in every entry.");
      }
      keyBuffer.append(")");
   }
   
   public void writeEnd(ScriptContext scriptcontext)
   {
      if ((!headerWritten) && (!formatAsEntry)) {
         beginFeed(scriptcontext, null);
      }
      finish(scriptcontext);
   }
   
   public void writeEntry(ScriptContext scriptcontext, AttributeBag attributebag)
   {
      if ((!headerWritten) && (!formatAsEntry)) {
         beginFeed(scriptcontext, attributebag);
      }
      addEntry(scriptcontext, attributebag);
   }
   
   /**
    * Matching is case-insensitive. null or "string" map to Edm.String. Unknown types give "", and
    * buildEntry then writes no m:type.
    */
   protected String toEdmType(String s)
   {
      String s1 = getPropertyType(s);
      if ((s1 == null) || (s1.toLowerCase().equals("string"))) {
         return edmString;
      }
      if ((s1.toLowerCase().equals("datetime")) || (s1.toLowerCase().equals("date"))) {
         return edmDateTime;
      }
      if ((s1.toLowerCase().equals("int")) || (s1.toLowerCase().equals("integer"))) {
         return edmInt32;
      }
      if ((s1.toLowerCase().equals("bool")) || (s1.toLowerCase().equals("boolean"))) {
         return edmBoolean;
      }
      if (s1.toLowerCase().equals("double")) {
         return edmDouble;
      }
      return "";
   }
   
   protected void flushOutput(ScriptContext scriptcontext)
   {
      try
      {
         OutputStream outputstream = outputStream;
         byte[] bytes = BufferCodec.toBytes(output.toString());
         if ((outputstream == null) && (scriptcontext.output != null)) {
            outputstream = scriptcontext.output;
         }
         if (outputstream != null)
         {
            outputstream.write(bytes);
            outputstream.flush();
         }
         // Cleared only after a successful write. With no stream available the text is dropped.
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
   protected void setLocationHeader(ScriptContext scriptcontext, String s)
   {
      if ((httpMethod != null) && (httpMethod.equalsIgnoreCase("post")) && (scriptcontext.getItem("_httpheaders") != null))
      {
         scriptcontext.getItem("_httpheaders").assign("Location", baseUrl + feedTitle + s);
         scriptcontext.getItem("_response").assign("statuscode", "201");
      }
   }
   
   /**
    * Writes an XML error document in place of the feed. Any failure here is swallowed.
    */
   protected void writeErrorBody(ScriptContext scriptcontext, RSBException rsbexception)
   {
      try
      {
         scriptcontext.getItem("_httpheaders").assign("Content-Type", "application/xml");
         output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
         output.append("<error xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\r\n");
         output.append("<code>" + PathUtil.xmlEncode(rsbexception.getCode()) + "</code>\r\n");
         output.append("<message>" + PathUtil.xmlEncode(rsbexception.getMessage()) + "</message>\r\n");
         output.append("</error>");
         flushOutput(scriptcontext);
         // Set only after the error was flushed, so finish then adds no </feed> nor held entry to
         // the error document.
         formatAsEntry = true;
         entryWritten = false;
      }
      catch (Exception exception) {}
   }
   
   protected void writeFeedHeader(ScriptContext scriptcontext, AttributeBag attributebag)
   {
      output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      output.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" ");
      output.append("xml:base=\"" + PathUtil.xmlEncode(baseUrl) + "\" ");
      output.append("xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" ");
      output.append("xmlns:info=\"http://www.belvomex.com/ns?RsbOps/v2/\" ");
      output.append("xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"");
      output.append(">\r\n");
      output.append(indent + "<title type=\"text\">");
      output.append(PathUtil.xmlEncode(feedTitle));
      output.append("</title>\r\n");
      output.append(indent + "<id>" + PathUtil.xmlEncode(baseUrl + feedTitle + "/") + "</id>\r\n");
      output.append(indent + "<updated>");
      // params must already be set by writeStart. atom:updated, when given, replaces the current
      // time.
      if (params.firstValue("atom:updated", true) == null) {
         output.append(PathUtil.now());
      } else {
         output.append(PathUtil.xmlEncode(params.firstValue("atom:updated", true)));
      }
      output.append("</updated>\r\n");
      if (operation != null) {
         output.append(operation.headerXml());
      }
      output.append(indent + "<link rel=\"self\" title=\"" + PathUtil.xmlEncode(feedTitle) + "\" href=\"" + PathUtil.xmlEncode(feedTitle) + "\" />\r\n");
      String s = params.firstValue("odata:count", true);
      if (!PathUtil.isEmpty(s)) {
         output.append(indent + "<m:count>" + PathUtil.xmlEncode(s) + "</m:count>");
      }
   }
   
   protected void addEntry(ScriptContext scriptcontext, AttributeBag attributebag)
   {
      // Entry mode allows a single item. A second one sets multipleEntries, so writeError answers
      // 500 instead of 400.
      if (formatAsEntry)
      {
         if (entryWritten)
         {
            multipleEntries = true;
            throw new RSBException("rsb:dataservices", "Multiple entries found for key-based query.");
         }
         entryDocument = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
         entryDocument += buildEntry(scriptcontext, attributebag);
         entryWritten = true;
      }
      else
      {
         output.append(buildEntry(scriptcontext, attributebag));
         entryCount += 1;
         // Flushes when the count reaches 151 and then starts again from 0, which keeps memory
         // bounded on large feeds.
         if (entryCount > 150)
         {
            flushOutput(scriptcontext);
            entryCount = 0;
         }
      }
   }
   
   protected void finish(ScriptContext scriptcontext)
   {
      if (!formatAsEntry)
      {
         output.append("</feed>\r\n");
         flushOutput(scriptcontext);
      }
      else if (entryWritten)
      {
         output.append(entryDocument);
         flushOutput(scriptcontext);
      }
   }
   
   private String buildEntry(ScriptContext scriptcontext, AttributeBag attributebag)
   {
      entryBuffer.setLength(0);
      // Must run first, because keyBuffer feeds the title, id, edit link and Location header.
      writeKey(attributebag);
      if (formatAsEntry)
      {
         entryBuffer.append("<entry");
         entryBuffer.append(namespaceDecls.toString());
         entryBuffer.append(">\n");
      }
      else
      {
         entryBuffer.append("<entry>\n");
         setLocationHeader(scriptcontext, keyBuffer.toString());
      }
      entryBuffer.append("<title>").append(PathUtil.xmlEncode(keyBuffer.toString())).append("</title>");
      entryBuffer.append("<id>").append(PathUtil.xmlEncode(baseUrl + feedTitle + keyBuffer.toString())).append("</id>");
      if ((container != null) && (container.length() > 0)) {
         entryBuffer.append("<category term=\"Internal" + PathUtil.xmlEncode(container) + "Schema." + PathUtil.xmlEncode(feedTitle) + "\"" + " scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"" + " />");
      }
      entryBuffer.append("<link rel=\"edit\" title=\"").append(PathUtil.xmlEncode(feedTitle)).append("\" href=\"").append(PathUtil.xmlEncode(feedTitle)).append(PathUtil.xmlEncode(keyBuffer.toString())).append("\"/>");
      entryBuffer.append("<content type=\"application/xml\">\n").append("\t\t<m:properties>\n");
      // Declared properties missing from the item are added empty so they are still written
      Enumeration enumeration = properties.keys();
      while (enumeration.hasMoreElements())
      {
         String s = (String)enumeration.nextElement();
         // An empty selectedFields means every field is selected.
         if (((selectedFields.size() <= 0) || (selectedFields.containsKey(s))) && (attributebag.countValues(s) == 0)) {
            attributebag.assign(s, "");
         }
      }
      Vector vector = attributebag.matchNames(null, false);
      for (int i = 0; i < vector.size(); i++)
      {
         String s1 = (String)vector.elementAt(i);
         if ((isProperty(s1)) && ((selectedFields.size() <= 0) || (selectedFields.containsKey(s1))))
         {
            String s2 = attributebag.getValue(s1);
            String s3 = toEdmType(s1);
            String s4 = getPropertyName(s1);
            entryBuffer.append("<d:").append(s4);
            if (!PathUtil.isEmpty(s3))
            {
               entryBuffer.append(" m:type=\"").append(s3).append("\"");
               // An empty typed value is written self-closed with m:null="true". An empty untyped
               // value is self-closed without it.
               if (PathUtil.isEmpty(s2)) {
                  entryBuffer.append(" m:null=\"true\"");
               } else if (s3.equals(edmDateTime)) {
                  // Dates are written as "yyyy-MM-dd'T'HH:mm:ss" with no zone. Booleans become
                  // "true" or "false", and unparseable values become false.
                  s2 = DateTimeValue.parse(s2).format("yyyy-MM-dd'T'HH:mm:ss");
               } else if (s3.equals(edmBoolean)) {
                  s2 = TextUtil.parseBoolean(s2, false) ? "true" : "false";
               }
            }
            if (PathUtil.isEmpty(s2)) {
               entryBuffer.append("/>");
            } else {
               entryBuffer.append(">").append(PathUtil.xmlEncode(s2)).append("</d:").append(s4).append(">");
            }
         }
      }
      entryBuffer.append("\t\t</m:properties>\n");
      entryBuffer.append("</content>\n");
      entryBuffer.append("</entry>");
      return entryBuffer.toString();
   }
   
   /**
    * properties keys are lower-cased in writeStart, so a name matches only if it is already lower
    * case.
    */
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
         return "";
      }
      return ((FieldInfo)properties.get(s)).name;
   }
   
   protected String getPropertyType(String s)
   {
      if ((PathUtil.isEmpty(s)) || (!properties.containsKey(s))) {
         return "";
      }
      return ((FieldInfo)properties.get(s)).type;
   }
   
   /**
    * The status is raised only while it is still below 400: to 500 after multiple entries,
    * otherwise to 400. A failure to set the status is ignored and the body is still written.
    */
   public void writeError(ScriptContext scriptcontext, RSBException rsbexception)
   {
      HttpContext httpcontext = RequestScope.current();
      if (httpcontext != null) {
         try
         {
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
      writeErrorBody(scriptcontext, rsbexception);
   }
   
   /**
    * params must be set before httpmethod and the options are read. The operation comes from the
    * top frame, or from _opname when no frames exist.
    */
   public void writeStart(ScriptContext scriptcontext)
   {
      if (PathUtil.hasOption("FormatAsEntry", scriptcontext.state)) {
         formatAsEntry = true;
      }
      if (params == null) {
         params = scriptcontext.rootMeta();
      }
      httpMethod = params.getValue("data:httpmethod");
      if (scriptcontext.state.frames.size() > 0)
      {
         OperationFrame operationframe = (OperationFrame)scriptcontext.state.frames.peek();
         if (operationframe != null) {
            operation = operationframe.getOperation();
         }
      }
      else
      {
         String s = params.firstValue("_opname", false);
         if (s != null) {
            operation = ((FeedOperation)scriptcontext.state.operations.get(s));
         }
      }
      if ((params != null) && (params.getValue("odata:title") != null))
      {
         feedTitle = params.getValue("odata:title");
         baseUrl = params.getValue("odata:link");
         if (baseUrl == null) {
            baseUrl = "";
         }
         // The base URL is cut just after ".rsc" and given a trailing slash, e.g. "a.rsc/items"
         // becomes "a.rsc/".
         int i = baseUrl.indexOf(".rsc");
         if (i > -1) {
            baseUrl = (baseUrl.substring(0, i + 4) + "/");
         }
      }
      // In entry mode no <feed> element carries the namespaces, so they are declared on <entry>
      // itself.
      if ((formatAsEntry) && (namespaceDecls != null))
      {
         namespaceDecls.append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"");
         namespaceDecls.append(" xmlns=\"").append("http://www.w3.org/2005/Atom").append("\"");
         namespaceDecls.append(" xmlns:m=\"").append("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata").append("\"");
         namespaceDecls.append(" xmlns:info=\"").append("http://www.belvomex.com/ns?RsbOps/v2/").append("\"");
         namespaceDecls.append(" xml:base=\"").append(PathUtil.xmlEncode(baseUrl)).append("\"");
      }
      String s1 = params.firstValue("odata:select", true);
      if (!PathUtil.isEmpty(s1))
      {
         String[] names = TextUtil.splitList(s1, true);
         for (int i2 = 0; i2 < names.length; i2++) {
            // Keyed in lower case to match the lower-cased property keys. The value keeps the
            // original spelling.
            selectedFields.put(names[i2].toLowerCase(), names[i2]);
         }
      }
      if (operation != null) {
         for (int i1 = 0; i1 < operation.fields.size(); i1++)
         {
            FieldDef fielddef = (FieldDef)operation.fields.get(i1);
            // alias wins over name. The key is lower-cased, but FieldInfo keeps the original case
            // for the element name.
            String s2 = fielddef.alias;
            if (TextUtil.isEmpty(s2)) {
               s2 = fielddef.name;
            }
            String s3 = fielddef.type;
            properties.put(s2.toLowerCase(), new FieldInfo(this, s2, s3));
         }
      }
      keyName = params.getValue("odata:key");
      // Only the part after the first colon is kept, e.g. "x:id" becomes "id".
      if ((keyName != null) && (keyName.indexOf(":") > -1)) {
         keyName = keyName.substring(keyName.indexOf(":") + 1);
      }
      container = params.getValue("odata:container");
   }
}
