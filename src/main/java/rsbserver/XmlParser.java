package rsbserver;

import GalteDex.RecordWriter;

/**
 * GalteDex.XmlParser under the name the feed operations import.
 */
public class XmlParser extends GalteDex.XmlParser {
  public XmlParser(RecordWriter listener, Object owner) {
    super(listener, owner);
  }
}
