/*
 * Parses header-style text line by line into calls on a PropertyHandler: each line's name goes to
 * handleProperty with its value, and each parameter after the name goes to setOutputProperty with
 * its value unescaped.
 */
package belvomex.rsbops;

class HeaderParser {
  private PropertyHandler listener;
  private ValueTokenizer tokenizer;

  public HeaderParser(PropertyHandler listener) {
    this.listener = listener;
    tokenizer = new ValueTokenizer();
  }

  public void parse(String content)
  {
    // A CRLF followed by a space continues the previous line, so those three characters are
    // removed before splitting.
    String src = content.replaceAll("\r\n ", "");
    int lineEndAt;

    int offset = 0;
    while(offset < src.length())
    {
      lineEndAt = src.indexOf("\r\n", offset);
      if(lineEndAt == -1)
        lineEndAt = src.length();

      parseLine(src.substring(offset, lineEndAt).trim());
      // Skips the two-character CRLF; after the last line offset passes the length and the loop
      // ends.
      offset = lineEndAt + 2;
    }
  }

  private void parseLine(String next)
  {
    // The line is tokenized on ':' into key and remainder, then the key is retokenized on ';', so
    // "X;a=1: v" is meant to name X with the parameter a=1.
    tokenizer.setSeparator(':');
    tokenizer.setText(next);

    String key = tokenizer.nextToken();
    String value = tokenizer.remainder();

    tokenizer.setSeparator(';');
    tokenizer.setText(key);

    // With no listener the line is tokenized but nothing is reported.
    if (listener != null) {
      if(tokenizer.hasMore())
        listener.handleProperty(tokenizer.nextToken(), value);

      while(tokenizer.hasMore())
      {
        EscapedValue pair = splitPair(tokenizer.nextToken(), '=');
        listener.setOutputProperty(pair.key, pair.unescapeValue());
      }
    }
  }

  private EscapedValue splitPair(String text, char separator)
  {
    ValueTokenizer tok = new ValueTokenizer();
    EscapedValue escVal = new EscapedValue();

    tok.setSeparator(separator);
    tok.setText(text);
    if(tok.hasMore())
    {
      escVal.key = tok.nextToken();
    }

    // If the text has no tokens the key stays null; the value is whatever the tokenizer holds
    // after the key.
    escVal.value = tok.remainder();
    return escVal;
  }
}
