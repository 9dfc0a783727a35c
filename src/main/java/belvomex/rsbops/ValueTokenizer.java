/*
 * Splits a string into tokens at a separator that may change between calls, ignoring separators
 * inside double quotes, and can return the unread rest. position marks the start of the last token
 * and tokenLength its length plus the separator consumed, so each nextToken starts right after the
 * previous separator. setText must come first and resets both.
 */
package belvomex.rsbops;

class ValueTokenizer {
  private String text;
  private int position = 0;
  private int tokenLength = 0;  
  private char separator = ':';
  public ValueTokenizer() {

  }
  public void setText(String newText) {
    this.position = 0;
    this.tokenLength = 0;
    this.text = newText;
  }
  public void setSeparator(char separator) {
    this.separator = separator;
  }
  public boolean hasMore() {
    if(StringUtils.isEmpty(this.text)) {
      return false;
    }
    return (this.position + this.tokenLength) < this.text.length();    
  }
  public String nextToken() {
    String returnValue = "";
    boolean quoted = false;
    this.position += this.tokenLength;
    this.tokenLength = 0;
    char ch;
    while((this.position+this.tokenLength)<text.length()) {
      ch = this.text.charAt(this.position+this.tokenLength);
      // Separators inside double quotes do not end a token.
      if(ch=='"') {
        // Quote characters stay in the token.
        quoted = !quoted;
      }
      if(ch==this.separator&&!quoted) {
        // Two separators in a row give an empty token.
        if(this.tokenLength>0) {
          returnValue = this.text.substring(this.position,this.position+this.tokenLength);
        }
        this.tokenLength++;
        return returnValue;
      }
      this.tokenLength += 1;  
    }
    if(this.tokenLength>0) {
      returnValue = this.text.substring(this.position,this.position+this.tokenLength);
    }
    return returnValue;    
  }
  public String remainder() {
    if((this.position+this.tokenLength)<this.text.length()) {
      return this.text.substring(this.position+this.tokenLength);
    } else {
      return "";
    }
  }
}
