/*
 * Builds a SOAP envelope for the whole response at once. writeEntry only stores copies of items,
 * writeError only records the error, and writeEnd builds the XML and writes it. Without an error,
 * the body holds one element named after the operation plus "Response", containing an Item for
 * each stored entry. With an error, a Fault takes that element's place and the stored items are
 * not written.
 */
package GalteDex;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBException;

class SoapResponseWriter
implements ResponseWriter
{
   /**
    * Only the last error passed to writeError is kept.
    */
   private RSBException error;
   private Vector items = new Vector();
   private StringBuffer xml = new StringBuffer();
   private XmlNamespaceDecl namespaceDecl = new XmlNamespaceDecl();
   private Hashtable prefixes = new Hashtable();
   
   private void openElement(String name)
   {
      xml.append('<').append(name).append(" xmlns='").append("http://www.belvomex.com/ns?RsbOps/v2/anonymous/").append("'>");
   }
   
   private void openEnvelope(ScriptContext context)
   {
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      xml.append("<soap:Envelope xmlns:soap='").append("http://schemas.xmlsoap.org/soap/envelope/").append("'>").append("<soap:Body>");
   }
   
   private void closeElement(String name)
   {
      xml.append("</").append(name).append(">");
   }
   
   private void closeEnvelope()
   {
      xml.append("</soap:Body></soap:Envelope>");
   }
   
   public void writeEntry(ScriptContext context, AttributeBag item)
   {
      // A copy is stored because items are serialized only at writeEnd.
      items.add(AttributeBag.copyOf(item, false));
   }
   
   public void writeEnd(ScriptContext context)
   {
      openEnvelope(context);
      if (error == null)
      {
         // Example: an operation named "getOrders" gives the element "getOrdersResponse", opened
         // in the anonymous namespace by openElement.
         String elementName = TextUtil.toSafeName("" + context.state.operationName) + "Response";
         openElement(elementName);
         for (int i = 0; i < items.size(); i++) {
            writeItem((AttributeBag)items.get(i));
         }
         closeElement(elementName);
      }
      else
      {
         writeFault();
      }
      closeEnvelope();
      send(context);
   }
   
   private void send(ScriptContext context)
   {
      try
      {
         byte[] bytes = BufferCodec.toBytes(xml.toString());
         OutputStream stream = context.output;
         if (stream != null)
         {
            stream.write(bytes);
            stream.flush();
         }
      }
      catch (Exception exception)
      {
         throw new RSBException("rsb:soap_repsonse", "Unable to write SOAP to the response." + "The write failed because of the following error." + ConnectionException.describe(exception));
      }
   }
   
   public void writeStart(ScriptContext context) {}
   
   public void writeError(ScriptContext context, RSBException rsbError)
   {
      error = rsbError;
   }
   
   private void writeItem(AttributeBag item)
   {
      xml.append("<Item>");
      // Each returned string is used as an attribute name; a prefixed name declares its prefix on
      // the Name element, using the item's namespace, or a fixed RSS namespace when the item has
      // none.
      Vector names = item.findAllValues("*:*");
      if (names.size() > 0) {
      }
      for (int i = 0; i < names.size(); i++)
      {
         xml.append("<Attr>").append("<Name");
         String name = (String)names.get(i);
         int j = name.indexOf(':');
         if (j > 0)
         {
            String prefix = name.substring(0, j);
            String namespace = item.getNamespace(prefix);
            if (namespace == null) {
               namespace = "http://backend.userland.com/rss2";
            }
            xml.append(" xmlns:").append(prefix).append("='").append(PathUtil.xmlEncode(namespace)).append("'");
         }
         xml.append(">").append(PathUtil.xmlEncode(name)).append("</Name>");
         // Values are indexed from 1 through countValues, so an attribute with three values yields
         // three Value elements.
         for (int k = 1; k <= item.countValues(name); k++)
         {
            String value = item.getValueAt(name, k);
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
