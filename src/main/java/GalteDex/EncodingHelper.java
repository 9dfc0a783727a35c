/*
 * Holds a read encoding and a write encoding and converts bytes to text and back with them,
 * falling back to the platform default when one is null or empty. The locale-checking constructor
 * picks mode 1 for Japan or Japanese, which writes ISO-2022-JP, and mode 0 otherwise;
 * parseEncodingSpec and getEncodingName convert between the pair and a single "read/write" name.
 */
package GalteDex;

import java.util.Locale;
import java.util.Vector;

class EncodingHelper extends BufferCodec
{
  private static Vector encodingNames = new Vector();
  private int mode;
  private Vector encodings = new Vector();
  private String primaryEncoding;
  private String secondaryEncoding;

  static
  {
    encodingNames.addElement("");
    encodingNames.addElement("US-ASCII");
  }
  
  public EncodingHelper() 
  {
    this(true);
  }

  /**
   * With checkLocale false no mode is set, so mode stays 0 and both encodings stay null.
   */
  public EncodingHelper(boolean checkLocale)
  {
    if (checkLocale) 
    {
      Locale locale = Locale.getDefault();
      
      if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE))
        this.setMode(1);
      else 
        this.setMode(0);
    }
  }
  
  void setMode(int modeId) 
  {
    // Out-of-range ids fall back to 0, so setMode(5) acts like setMode(0).
    this.mode = (modeId >= 0 && modeId < 2 ? modeId : 0);
    this.encodings = new Vector();
    
    switch (this.mode) 
    {
      case 0:
        this.primaryEncoding = null;
        this.secondaryEncoding = null;
        
        this.encodings.addElement("");
        this.encodings.addElement("US-ASCII");
        
        break;
      case 1:
        this.secondaryEncoding = "ISO-2022-JP";
        this.primaryEncoding = "";
        
        this.encodings.addElement("");
        this.encodings.addElement("US-ASCII");
        this.encodings.addElement("ISO-2022-JP");
        
        break;
    }
  }

  int getMode() 
  {
    return this.mode;    
  }
  
  // Encoding name format: "ReadEncoding/WriteEncoding"
  String getEncodingName() 
  {
    String encoding = (this.primaryEncoding == null ? "" : this.primaryEncoding);
    String writeEncoding = this.secondaryEncoding;
    
    // Example: read "UTF-8" and write "ISO-2022-JP" give "UTF-8/ISO-2022-JP"; equal encodings give
    // just "UTF-8"; an empty read with write "ISO-2022-JP" gives "ISO-2022-JP".
    if (writeEncoding != null && writeEncoding.length() > 0 && !encoding.equals(writeEncoding)) 
    {
      if (encoding.length() > 0)
        encoding += "/";
      encoding += writeEncoding;
    }
    
    return encoding;
  }
  
  // Encoding name format: "ReadEncoding/WriteEncoding"
  void parseEncodingSpec(String encodingName) 
  {
    if (encodingName == null)
      encodingName = "";
    
    // "A/B" sets read A and write B; without a slash the whole name is used for both, and null
    // becomes "" for both.
    int offset = encodingName.indexOf("/");
    this.primaryEncoding = (offset == -1 ? encodingName : encodingName.substring(0, offset));
    this.secondaryEncoding = (offset == -1 ? encodingName : encodingName.substring(offset + 1));
  }

  String getPrimaryEncoding() 
  {
    return (this.primaryEncoding == null ? "" : this.primaryEncoding);    
  }
  
  void setPrimaryEncoding(String encoding) 
  {
    this.primaryEncoding = encoding;
  }

  String decode(byte[] data) 
  {
    return (this.primaryEncoding != null && this.primaryEncoding.length() > 0 ? bytesToString(data, this.primaryEncoding)  : bytesToDefaultString(data));
  }

  byte[] encode(String data) 
  {
    return (this.secondaryEncoding != null && this.secondaryEncoding.length() > 0 ? stringToBytes(data, this.secondaryEncoding) : stringToDefaultBytes(data));    
  }
}
