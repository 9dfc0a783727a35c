/*
 * Writes an item as an Atom entry by extending the RSS item writer with the "entry" root tag and
 * "atom" prefix, then adding title, content, category and link elements in writeExtra. writeExtra
 * reads the input item from the context, falls back from Atom to RSS attributes, and builds all of
 * its markup in a StringBuffer before a single write. Categories and links go through appendLinks,
 * which handles single and indexed multi-valued attributes, and appendElement, which drops an
 * element that ends up empty.
 */
package belvomex.rsbops;

import java.io.OutputStreamWriter;

import belvomex.RSBItem;

class AtomEntryWriter extends RssItemWriter {
  public AtomEntryWriter() {
    // Categories and links join the inherited skipPrefixes, and writeExtra writes them itself
    // through appendLinks.
    skipPrefixes.add("atom:category");
    skipPrefixes.add("atom:link");
  }

  @Override
  protected String getRootTag() {
    return "entry";
  }

  @Override
  protected String getPrefix() {
    return "atom";
  }

  @Override
  protected void writeExtra(OutputStreamWriter writer) {
    try {
      RSBItem inputItem = getContext().getInputItem();

      // Each fallback treats null and "" alike: content tries atom:content, then rss:description,
      // then the inherited buffer text; title tries atom:title, then rss:title, then the fixed
      // "Untitled Item".
      String atContent = inputItem.getAttr("atom:content");
      String atTitle = inputItem.getAttr("atom:title");

      if (atContent == null || atContent.equals("")) {
        atContent = inputItem.getAttr("rss:description");
      }

      if (atContent == null || atContent.equals("")) {
        atContent = buffer.toString();
      }

      if (atTitle == null || atTitle.equals("")) {
        atTitle = inputItem.getAttr("rss:title");
      }

      if (atTitle == null || atTitle.equals("")) {
        atTitle = "Untitled Item";
      }

      StringBuffer sb = new StringBuffer();

      appendAttr(sb, "title", atTitle);
      appendAttr(sb, "content", atContent);

      appendLinks(inputItem, sb, "atom:category", new String[] {"label","scheme","term"});
      appendLinks(inputItem, sb, "atom:link", new String[] {"href","rel","type","title"});

      writer.write(sb.toString());
    }
    catch (Throwable t) {
      // Catching Throwable lets the IOException from write leave this method, which declares none,
      // by way of rethrow.
      throw rethrow(t);
    }
  }

  /**
   * With more than one value the attribute is read with the suffixes "#1" to "#count"; with a
   * count of 0 or 1 the plain name is used once, and appendElement decides whether anything is
   * written.
   */
  private void appendLinks(RSBItem inputItem, StringBuffer sb, String baseLabel, String[] parts) {
    int count = inputItem.getAttrCount(baseLabel);
    
    if (count > 1) {
      for (int i = 1; i <= count; i++) {
        appendElement(inputItem, sb, baseLabel, parts, i);
      }
    }
    else {
      appendElement(inputItem, sb, baseLabel, parts, 0);
    }
  }

  private void appendElement(RSBItem inputItem, StringBuffer sb, String baseLabel, String[] parts, int ndx) {
    // Drops the five-character "atom:" prefix, so "atom:link" gives the tag "link".
    String tag = baseLabel.substring(5);
    String value = null;
    String attr = null;

    if (ndx > 0) {
      value = inputItem.getAttr(baseLabel + "#" + ndx);
    }
    else {
      value = inputItem.getAttr(baseLabel);
    }

    // start marks where this element begins so it can be cut off again; with no attribute added
    // the buffer has grown by exactly "<" + tag + ">", e.g. 6 characters for "link".
    int start = sb.length();
    sb.append("<" + tag);

    for (int i = 0; i < parts.length; i++) {
      if (ndx > 0) {
        // Attribute names follow base@part with an optional #index, e.g. atom:link@href#2; empty
        // values are left out and the rest pass through escapeXml.
        attr = inputItem.getAttr(baseLabel + "@" + parts[i] + "#" + ndx);
      }
      else {
        attr = inputItem.getAttr(baseLabel + "@" + parts[i]);
      }

      if (attr != null && !attr.equals("")) {
        sb.append(" " + parts[i] + "=\"" + escapeXml(attr) + "\" ");
      }
    }

    sb.append(">");
    if (value != null) {
      sb.append(escapeXml(value));
    }
    else if (sb.length() == start + tag.length() + 2) {
      // Neither a value nor an attribute: no element is written.
      sb.setLength(start);
      return;
    }
    sb.append("</" + tag + ">");
  }

  // Rethrows any exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
