package GalteDex;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP request: the query parameters, then each child of the call element in the SOAP body
 * as an input.
 */
public class SoapRequestProcessor extends FormRequestProcessor
{
   public void process(ScriptContext context, SystemInfo info)
   {
      super.process(context, info);
      AttributeBag input = context.getOrCreateInternal("_input");
      String body = readBody(info);
      if ( body.trim().length() == 0 )
         return;
      try
      {
         DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
         f.setNamespaceAware(true);
         Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(BufferCodec.toBytes(body))).getDocumentElement();
         Node call = firstElement(firstElement(env, "Body").getFirstChild(), null);
         for ( Node n = firstElement(call == null ? null : call.getFirstChild(), null); n != null; n = firstElement(n.getNextSibling(), null) )
            assignAll(input, n.getLocalName(), new String[] { n.getTextContent() });
      }
      catch (Exception ex)
      {
         throw new RsbStackTraceException(ex);
      }
   }

   /** The first element from n on (among n and its following siblings), or the named child of n. */
   private static Node firstElement(Node n, String child)
   {
      if ( child != null )
      {
         for ( Node c = n.getFirstChild(); c != null; c = c.getNextSibling() )
            if ( c.getNodeType() == Node.ELEMENT_NODE && child.equals(c.getLocalName()) ) return c;
         return null;
      }
      while ( n != null && n.getNodeType() != Node.ELEMENT_NODE ) n = n.getNextSibling();
      return n;
   }
}
