/*
 * Chooses one of several shared item formatters from the context's "format" input and hands it
 * that context for reading or writing an item. Each format has a single static instance, so
 * forContext resets it and replaces its context on every call, and callers using the same format
 * share that instance's state.
 */
package belvomex.rsbops;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import belvomex.RSBContext;
import belvomex.RSBException;

abstract class ItemFormat {
  public static ItemFormat xmlFormat = new XmlItemWriter();
  public static ItemFormat jsonFormat = new JsonFormat();
  public static ItemFormat atomFormat = new AtomEntryWriter();
  public static ItemFormat rssFormat = new RssItemWriter();
  public static ItemFormat vcardFormat = new VCardFormatter();

  private RSBContext context = null;

  public static ItemFormat forContext(RSBContext context) {
    if (context == null) throw new RSBException("rsb:context", "The context cannot be null.");

    String format = context.getInput("format");
    ItemFormat formatter = null;
    // Matching ignores case, so "json" and "Json" both select jsonFormat; the format input is
    // expected to be set, and any unlisted value raises an RSBException.
    String upFormat = format.toUpperCase();

    if (upFormat.equals("XML"))
      formatter = xmlFormat;
    else if (upFormat.equals("JSON"))
      formatter = jsonFormat;
    else if (upFormat.equals("RSS"))
      formatter = rssFormat;
    else if (upFormat.equals("ATOM"))
      formatter = atomFormat;
    else if (upFormat.equals("VCARD"))
      formatter = vcardFormat;

    if (formatter == null) {
      throw new RSBException("rsb:format", "Unable to read the item from the file. The format of the file is not supported.");
    }

    // reset runs before setContext so state from the previous use is cleared first.
    formatter.reset();
    formatter.setContext(context);
    return formatter;
  }

  void setContext(RSBContext context) {
    this.context = context;
  }

  RSBContext getContext() {
    return this.context;
  }

  public abstract void read(InputStreamReader reader);

  public abstract void write(OutputStreamWriter writer);

  public abstract void reset();

  /**
   * Subclasses call this first in read and write, since the context is only set through forContext
   * or setContext.
   */
  protected void checkContext() {
    if (getContext() == null) {
      throw new RSBException("rsb:context", "Cannot retrieve the execution context.");
    }
  }
}
