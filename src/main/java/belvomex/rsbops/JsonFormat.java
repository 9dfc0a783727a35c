/*
 * Reads and writes an item as a flat JSON object. read loads all characters, hands them to
 * ContentParser, and receives parse events through the ParserHandler methods: startTag starts a
 * fresh buffer, appendBytes adds decoded text, and setOutput either stores the buffered value as
 * an output or pushes the finished item. Failures inside those callbacks are kept in error and
 * raised as an RSBException once parsing ends. write emits the input item's attributes as string
 * pairs, numbering multi-valued ones.
 */
package belvomex.rsbops;

import core.ContentParser;
import core.ParserHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

class JsonFormat extends ItemFormat implements ParserHandler {
  private static String jsonName = "json";
  private static String emptyString = "";
  private Exception error = null;

  private StringBuffer buffer;

  @Override
  public void reset() {
    // Clears both the pending error and the value buffer; forContext calls this before each use of
    // the shared instance.
    error = null;
    buffer = new StringBuffer();
  }

  @Override
  public void read(InputStreamReader reader) {
    checkContext();

    ContentParser parser = new ContentParser(this, new Object());
    parser.setStrict(false);
    parser.setCoalescing(false);

    // The whole input is gathered first, 1024 characters at a time, because parse takes one
    // string.
    char[] cbuf = new char[1024];
    int bytes = 0;
    
    StringBuffer content = new StringBuffer();
    try {
      while ((bytes = reader.read(cbuf, 0, 1024)) > 0) {
        content.append(cbuf, 0, bytes);
      }
    }
    catch (Exception ex) {
      throw new RSBException("rsb:read", "Unable to read from the file.");
    }
    
    parser.parse(content.toString());

    // Errors recorded by callbacks surface here, after parse returns.
    if (error != null) {
      throw new RSBException("rsb:read", error.getMessage());
    }
  }

  @Override
  public void write(OutputStreamWriter writer) {
    checkContext();

    RSBItem inputItem = getContext().getInputItem();

    try {
      writer.write("{");

      String[] keys = new String[0];
      String prefix = inputItem.getAttr("prefix");
      // Without a prefix every attribute is listed; a prefix without a colon gets ":*", so "rss"
      // lists "rss:*".
      if (prefix == null || prefix.equals("")) {
        keys = inputItem.listAttrs();
      }
      else {
        if (prefix.indexOf(":") == -1) prefix = prefix + ":*";
        keys = inputItem.listAttrs(prefix);
      }

      for (int index = 0; index < keys.length; index++) {
        String key = keys[index];
        String value = "";
        // 44 is the comma character; it separates pairs here and numbered values below.
        if (index > 0) writer.write(44);

        int count = inputItem.getAttrCount(key);

        // An attribute with several values becomes key#1, key#2 and so on, each its own pair, e.g.
        // "tag#1":"a","tag#2":"b".
        if (count > 1) {
          for (int i = 0; i < count; i++) {
            if (i > 0) writer.write(44);
            writeAttr(writer, key + "#" + (i + 1), inputItem.getAttr(key + "#" + (i + 1)));
          }
        }
        else {
          writeAttr(writer, key, inputItem.getAttr(key));
        }
      }

      writer.write("}");
    }
    catch (Exception ex) {
      throw new RSBException("rsb:write", "Unable to write to file.");
    }
  }

  private static void writeAttr(OutputStreamWriter writer, String key, String value)
    throws IOException
  {
    // 34 is the double-quote character, so both key and value are always written as JSON strings.
    writer.write(34);
    writer.write(escape(key));
    writer.write(34);
    writer.write(":");
    writer.write(34);
    writer.write(escape(value));
    writer.write(34);
  }

  // Runs of characters that need no escaping are copied in one piece.
  private static String escape(String s) {
    StringBuffer sb = null;
    if (s != null && !s.equals("")) {
      // last is where the pending run of plain characters starts and pos is its length; the run is
      // flushed before each escaped character and once more at the end.
      int last = 0;
      int pos = 0;
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c == '\r' || c == '\t' || c == '"' || c == '\'' || c == '<' || c == '>' ||
          c == '\\' || c == '\n' || c == '\b' || c == '\f' || c < ' ') {
          // sb is created on the first character that needs escaping, so the switch below only
          // appends to it once it exists.
          if (sb == null) {
            sb = new StringBuffer();
          }
          if (pos > 0) {
            sb.append(s.toCharArray(), last, pos);
          }
          last = i + 1;
          pos = 0;
        }

        switch (c) {
          case '"':
            sb.append("\\");
            sb.append('"');
            break;
          case '\\':
            sb.append("\\\\");
            break;
          case '\b':
            sb.append("\\b");
            break;
          case '\f':
            sb.append("\\f");
            break;
          case '\n':
            sb.append("\\n");
            break;
          case '\r':
            sb.append("\\r");
            break;
          case '\t':
            sb.append("\\t");
            break;
          case '\'':
          case '<':
          case '>':
            appendUnicodeEscape(sb, c);
            break;
          default:
            if (c < ' ') {
              appendUnicodeEscape(sb, c);
            }
            else {
              pos++;
            }
        }
      }
      // When nothing needed escaping the input string is returned as it is; null or "" gives "".
      if (sb == null) {
        return s;
      }
      if (pos > 0) {
        sb.append(s.toCharArray(), last, pos);
      }
      return sb.toString();
    }
    return emptyString;
  }

  private static String unescape(String s) {
    StringBuffer sb = new StringBuffer();
    // Drops the first and last characters, the surrounding quotes, so s must be at least two
    // characters long.
    String subString = s.substring(1, s.length() - 1);
    boolean isSlash = false;
    for (int i = 0; i < subString.length(); i++) {
      char c = subString.charAt(i);
      if (c == '\\') {
        if (!isSlash) {
          isSlash = true;
          continue;
        }
        sb.append("\\");
        isSlash = false;
      }
      else if (isSlash) {
        if (c == '"' || c == '\'' || c == '/') {
          sb.append(c);
        }
        else if (c == 'b') {
          sb.append('\b');
        }
        else if (c == 'f') {
          sb.append('\f');
        }
        else if (c == 'n') {
          sb.append('\n');
        }
        else if (c == 'r') {
          sb.append('\r');
        }
        else if (c == 't') {
          sb.append('\t');
        }
        else if (c == 'u' && i + 4 < subString.length()) {
          sb.append((char)Integer.parseInt(subString.substring(i + 1, i + 5), 16));
          i += 4;
        }
        else {
          throw new RSBException("rsb:read", "Bad escape character.");
        }
        isSlash = false;
      }
      else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  // Appends the character as a four-digit \\u escape.
  private static void appendUnicodeEscape(StringBuffer sb, char c) {
    sb.append("\\u");
    // OR-ing with 0x10000 forces five hex digits, and dropping the first leaves a zero-padded
    // four: '<' is 0x3c, giving "1003c" and then "003c".
    sb.append(Integer.toHexString((c | 0x10000)).substring(1));
  }

  public void appendBytes(byte[] data) {
    try {
      // Each chunk is decoded as UTF-8 and added to the current value; a decoding failure is kept
      // in error.
      buffer.append(new String(data, "UTF-8"));
    }
    catch (Exception ex) {
      error = ex;
    }
  }

  public void setOutput(String name) {
    RSBContext context = getContext();

    try {
      // A name of "json", in any case, ends an item and pushes it; any other name takes the
      // buffered text, unescaped, as that output's value.
      if (name.toLowerCase().equals(jsonName)) {
        context.pushItem();
      }
      else {
        context.setOutput(name, unescape(buffer.toString()));
      }
    }
    catch (Exception ex) {
      error = ex;
    }
  }

  public void setError(int code, String message) {
    error = new RSBException("rsb:read", Integer.toString(code) + ":" + message);
  }

  public void endTag(String name) {
  }

  public void startTag(String name) {
    RSBContext context = getContext();

    // Each tag starts a new value buffer; a tag named "starttag" also clears all attributes of the
    // output item, and a failure there is not recorded in error.
    buffer = new StringBuffer();

    try {
      if (name.toLowerCase().equals("starttag")) {
        context.getOutputItem().clearAttrs("*");
      }
    }
    catch (Exception ex) {
    }
  }
}
