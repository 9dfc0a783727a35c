package core;

import java.nio.charset.StandardCharsets;

/**
 * A streaming JSON reader: the root object is named "json", and for each member the handler gets
 * startTag(name), the raw value token (quotes included, UTF-8) and setOutput(name). Nested objects
 * are reported between startTag and endTag; array elements repeat their member's name.
 */
public class ContentParser {
  protected ParserHandler handler;
  protected boolean strict = true;
  private String text;
  private int pos;

  public ContentParser(ParserHandler handler, Object userData) {
    this.handler = handler;
  }

  public void setStrict(boolean value) {
    strict = value;
  }

  /** Values always come whole, so there is nothing to coalesce. */
  public void setCoalescing(boolean value) {
  }

  /**
   * Parses the whole text; a syntax error goes to handler.setError and ends the parse.
   */
  public void parse(String json) {
    text = json;
    pos = 0;
    try {
      skipSpace();
      readValue("json");
      skipSpace();
      if (pos < text.length() && strict) throw new IllegalStateException("Unexpected text after the root value at " + pos + ".");
    } catch (RuntimeException ex) {
      if (handler != null) handler.setError(1, ex.getMessage());
    }
  }

  private void readValue(String name) {
    char c = peek();
    if (c == '{') {
      pos++;
      if (handler != null) handler.startTag(name);
      skipSpace();
      if (peek() == '}') pos++;
      else {
        while (true) {
          skipSpace();
          if (peek() != '"') throw new IllegalStateException("A member name is expected at " + pos + ".");
          String raw = readString();
          String member = raw.substring(1, raw.length() - 1);
          skipSpace();
          expect(':');
          skipSpace();
          readValue(member);
          skipSpace();
          if (peek() == ',') { pos++; continue; }
          expect('}');
          break;
        }
      }
      if (handler != null) {
        if (name.equals("json")) handler.setOutput(name);
        handler.endTag(name);
      }
    } else if (c == '[') {
      pos++;
      skipSpace();
      if (peek() == ']') { pos++; return; }
      while (true) {
        skipSpace();
        readValue(name);
        skipSpace();
        if (peek() == ',') { pos++; continue; }
        expect(']');
        break;
      }
    } else {
      String token;
      if (c == '"') token = readString();
      else {
        int start = pos;
        while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) == -1) pos++;
        token = text.substring(start, pos);
        if (token.length() == 0) throw new IllegalStateException("A value is expected at " + pos + ".");
      }
      if (handler != null) {
        handler.startTag(name);
        handler.appendBytes(token.getBytes(StandardCharsets.UTF_8));
        handler.setOutput(name);
        handler.endTag(name);
      }
    }
  }

  // Returns the string token with its quotes and escapes as written.
  private String readString() {
    int start = pos++;
    while (pos < text.length()) {
      char c = text.charAt(pos++);
      if (c == '\\') pos++;
      else if (c == '"') return text.substring(start, pos);
    }
    throw new IllegalStateException("Unterminated string at " + start + ".");
  }

  private char peek() {
    if (pos >= text.length()) throw new IllegalStateException("Unexpected end of the JSON text.");
    return text.charAt(pos);
  }

  private void expect(char c) {
    if (peek() != c) throw new IllegalStateException("'" + c + "' is expected at " + pos + ".");
    pos++;
  }

  private void skipSpace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
  }
}
