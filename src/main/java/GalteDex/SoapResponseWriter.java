package GalteDex;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBException;

/**
 * Collects items and any error, then writes the whole SOAP envelope in one go at writeEnd. Nothing
 * reaches the stream before that.
 */
class SoapResponseWriter
implements ResponseWriter
{
   private RSBException error;
   private Vector items = new Vector();
   private StringBuffer xml = new StringBuffer();
   private XmlNamespaceDecl namespaceDecl = new XmlNamespaceDecl();
   private Hashtable prefixes = new Hashtable();
   
   private void openElement(String s)
   {
      xml.append('<').append(s).append(" xmlns='").append("http://www.belvomex.com/ns?RsbOps/v2/anonymous/").append("'>");
   }
   
   private void openEnvelope(ScriptContext scriptcontext)
   {
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      xml.append("<soap:Envelope xmlns:soap='").append("http://schemas.xmlsoap.org/soap/envelope/").append("'>").append("<soap:Body>");
   }
   
   private void closeElement(String s)
   {
      xml.append("</").append(s).append(">");
   }
   
   private void closeEnvelope()
   {
      xml.append("</soap:Body></soap:Envelope>");
   }
   
   public void writeEntry(ScriptContext scriptcontext, AttributeBag attributebag)
   {
      // Items are held until writeEnd.
      items.add(AttributeBag.copyOf(attributebag, false));
   }
   
   public void writeEnd(ScriptContext scriptcontext)
   {
      openEnvelope(scriptcontext);
      // Any recorded error replaces all items with a single Fault, and items collected before it
      // are not written.
      if (error == null)
      {
         // The response element is named after the current operation plus "Response".
         String s = TextUtil.toSafeName("" + scriptcontext.state.operationName) + "Response";
         openElement(s);
         for (int i = 0; i < items.size(); i++) {
            writeItem((AttributeBag)items.get(i));
         }
         closeElement(s);
      }
      else
      {
         writeFault();
      }
      closeEnvelope();
      send(scriptcontext);
   }
   
   private void send(ScriptContext scriptcontext)
   {
      try
      {
         byte[] bytes = BufferCodec.toBytes(xml.toString());
         OutputStream outputstream = scriptcontext.output;
         if (outputstream != null)
         {
            outputstream.write(bytes);
            outputstream.flush();
         }
      }
      catch (Exception exception)
      {
         throw new RSBException("rsb:soap_repsonse", "Unable to write SOAP to the response." + "The write failed because of the following error." + ConnectionException.describe(exception));
      }
   }
   
   public void writeStart(ScriptContext scriptcontext) {}
   
   public void writeError(ScriptContext scriptcontext, RSBException rsbexception)
   {
      // Only the most recent error is kept.
      error = rsbexception;
   }
   
   private void writeItem(AttributeBag attributebag)
   {
      xml.append("<Item>");
      Vector vector = attributebag.findAllValues("*:*");
      if (vector.size() > 0) {
      }
      for (int i = 0; i < vector.size(); i++)
      {
         xml.append("<Attr>").append("<Name");
         String name = (String)vector.get(i);
         int j = name.indexOf(':');
         // A prefixed name such as "rss:title" gets its prefix declared on the Name element. An
         // unknown prefix falls back to a fixed namespace.
         if (j > 0)
         {
            String prefix = name.substring(0, j);
            String namespace = attributebag.getNamespace(prefix);
            if (namespace == null) {
               namespace = "http://backend.userland.com/rss2";
            }
            xml.append(" xmlns:").append(prefix).append("='").append(PathUtil.xmlEncode(namespace)).append("'");
         }
         xml.append(">").append(PathUtil.xmlEncode(name)).append("</Name>");
         // Value positions are 1-based, running from 1 to countValues.
         for (int k = 1; k <= attributebag.countValues(name); k++)
         {
            String value = attributebag.getValueAt(name, k);
            value = PathUtil.xmlEncode(value);
            xml.append("<Value>").append(value).append("</Value>");
         }
         xml.append("</Attr>");
      }
      xml.append("</Item>");
   }
   
   private void writeFault()
   {
      // The fault string carries the message; the stack trace stays on the server.
      xml.append("<soap:Fault>").append("<faultcode>soap:Server</faultcode>").append("<faultstring>").append(PathUtil.xmlEncode(error.getMessage())).append("</faultstring>").append("</soap:Fault>");
   }
}
