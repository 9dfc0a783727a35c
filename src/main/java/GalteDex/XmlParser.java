package GalteDex;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import belvomex.RSBException;

/**
 * Reads XML (SAX, no external DTDs or entities) into a RecordWriter: startElement(ns, name, qname)
 * starts an element, endElement ends it, writeBytes gets its text as UTF-8, parseError an error.
 * getEntries() holds the attributes of the element just started.
 */
public class XmlParser extends DefaultHandler {
  protected final RecordWriter listener;
  private boolean validating = false;
  private boolean namespaceAware = true;
  private Vector entries = new Vector();

  public XmlParser(RecordWriter listener, Object owner) {
    this.listener = listener;
  }

  public void setValidating(boolean value) {
    validating = value;
  }

  public void setNamespaceAware(boolean value) {
    namespaceAware = value;
  }

  public Vector getEntries() {
    return entries;
  }

  public void parse(String text) {
    parse(new InputSource(new StringReader(text)));
  }

  // The encoding comes from the document itself.
  void parse(InputStream in) {
    parse(new InputSource(in));
  }

  private void parse(InputSource source) {
    try {
      SAXParserFactory f = SAXParserFactory.newInstance();
      f.setNamespaceAware(namespaceAware);
      f.setValidating(validating);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.newSAXParser().parse(source, this);
    } catch (SAXParseException e) {
      listener.parseError(e.getLineNumber(), e.getMessage());
      throw new RSBException("rsb:xml", "XML error at line " + e.getLineNumber() + ": " + e.getMessage());
    } catch (RSBException e) {
      throw e;
    } catch (Exception e) {
      listener.parseError(0, ConnectionException.describe(e));
      throw new RSBException("rsb:xml", ConnectionException.describe(e));
    }
  }

  public void startElement(String uri, String local, String qname, Attributes attrs) {
    entries = new Vector();
    for (int i = 0; i < attrs.getLength(); i++) {
      String n = namespaceAware ? attrs.getLocalName(i) : attrs.getQName(i);
      entries.addElement(new ParsedEntry(n, attrs.getValue(i)));
    }
    listener.startElement(uri, namespaceAware ? local : qname, qname, false);
  }

  public void endElement(String uri, String local, String qname) {
    listener.endElement(uri, namespaceAware ? local : qname, qname, false);
  }

  public void characters(char[] ch, int start, int length) {
    listener.writeBytes(new String(ch, start, length).getBytes(StandardCharsets.UTF_8));
  }
}
