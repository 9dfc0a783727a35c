/*
 * Converts between vCard text and item attributes. write prints one BEGIN:VCARD to END:VCARD block
 * from the input item's attributes: known vCard names first, then, unless cardpropertyonly is set,
 * the rest as extension properties, with parameters drawn from params: attributes. read buffers
 * the whole stream and hands it to HeaderParser, which calls back through the PropertyHandler
 * methods. These split structured values into output attributes suffixed with an occurrence
 * number, mirror them as rows of an HTML table and push an item at each END. Failures inside the
 * callbacks are kept in error and thrown after parsing.
 */
package belvomex.rsbops;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBUtils;

class VCardFormatter extends ItemFormat implements PropertyHandler {
  /**
   * Every written line ends with CRLF.
   */
  private static String NEWLINE = "\r\n";
  private StringBuffer output;
  private RSBException error;
  private String currentName;
  /**
   * Lower-cased property name to a Counter for the current card; its count becomes the #n suffix
   * that keeps repeated properties apart.
   */
  private Hashtable occurrences = new Hashtable();
  /**
   * Filled by write: a qualified name such as tel:type mapped to its values, one per occurrence of
   * that property.
   */
  private Hashtable params = new Hashtable();
  private boolean cardPropertyOnly;
  private String itemName;
  /**
   * Only key membership matters; the shared sentinel carries nothing. Names listed here are
   * written bare, others as X- properties.
   */
  private static Hashtable knownProperties = new Hashtable();
  private static Object sentinel = new Object();
  static {
    knownProperties.put("BEGIN",sentinel);
    knownProperties.put("END",sentinel);
    knownProperties.put("SOURCE",sentinel);
    knownProperties.put("KIND",sentinel);
    knownProperties.put("BDAY",sentinel);
    knownProperties.put("ANNIVERSARY",sentinel);
    knownProperties.put("PRODID",sentinel);
    knownProperties.put("REV",sentinel);
    knownProperties.put("UID",sentinel);
    knownProperties.put("VERSION",sentinel);
    knownProperties.put("TITLE",sentinel);    
    knownProperties.put("ROLE",sentinel);
    knownProperties.put("LANG",sentinel);
    knownProperties.put("TZ",sentinel);
    knownProperties.put("EMAIL",sentinel);
    knownProperties.put("XML",sentinel);
    knownProperties.put("NICKNAME",sentinel);
    knownProperties.put("ORG",sentinel);
    knownProperties.put("MEMBER",sentinel);
    knownProperties.put("RELATED",sentinel);
    knownProperties.put("CATEGORIES",sentinel);
    knownProperties.put("NOTE",sentinel);
    knownProperties.put("URL",sentinel);
    knownProperties.put("FBURL",sentinel);
    knownProperties.put("CALADRURI",sentinel);
    knownProperties.put("CALURI",sentinel);
    knownProperties.put("FN",sentinel);
    knownProperties.put("N",sentinel);
    knownProperties.put("PHOTO",sentinel);
    knownProperties.put("LOGO",sentinel);
    knownProperties.put("SOUND",sentinel);
    knownProperties.put("KEY",sentinel);
    knownProperties.put("GENDER",sentinel);
    knownProperties.put("ADR",sentinel);
    knownProperties.put("TEL",sentinel);
    knownProperties.put("IMPP",sentinel);
    knownProperties.put("GEO",sentinel);
    knownProperties.put("CLIENTPIDMAP",sentinel);
  }
  @Override
  public void reset() {
    // Runs at each BEGIN, so every card starts with a fresh table, counters, parameters and the
    // item name unnamed; it also drops any error stored for an earlier card.
    this.output = new StringBuffer();
    this.occurrences.clear();
    this.params.clear();
    this.error = null;
    this.currentName = "";
    this.itemName = "unnamed";
  }
  @Override
  public void write(OutputStreamWriter osw) {
    checkContext();
    RSBContext context = getContext();
    boolean cardpropertyonly = RSBUtils.getAsBool(context.getInput("cardpropertyonly"));
    try {
      osw.write("BEGIN:VCARD"+NEWLINE);
      String prefix = context.getInput("prefix");
      // An empty prefix selects every attribute.
      if(StringUtils.isEmpty(prefix)) {
        prefix = "*";
      }
      String[] props = context.getInputItem().listAttrs(prefix);
      String prop;
      Vector knownProps = new Vector();
      Vector unknownProps = new Vector();
      for(int i=0;i<props.length;i++) {
        prop = props[i];
        if(StringUtils.isEmpty(prop)) {
          continue;
        }
        String propKind = "";
        String propType = props[i];
        // Split at the first colon: params:tel:type gives kind params and type tel:type; a name
        // with no colon has an empty kind and is never read as parameters.
        int index = props[i].indexOf(':');
        if(index>-1) {
          propKind = props[i].substring(0,index).toLowerCase();
          propType = props[i].substring(index+1);
        }
        // The whole name is tested upper-cased, so tel and TEL are both known.
        if(knownProperties.containsKey(prop.toUpperCase())) {
          knownProps.add(prop);
        } else if (propKind.equals("params")) {
          int propCount = context.getInputCount(prop);
          Vector paramSetArray = new Vector(propCount);
          if (!StringUtils.isEmpty(propType)) {
            for (int m = 0; m < propCount; m++) {
              // Values are read as prop#1 to prop#n, so the list index matches the occurrence
              // index collectParams uses.
              paramSetArray.add(context.getInput(prop + "#" + (m + 1)));
            }
          }
          this.params.put(propType,paramSetArray);
        } else {
          if(!cardpropertyonly) {
            unknownProps.add(prop);
          }
        }
      }
      // All known properties are written before all others, whatever the attribute order.
      for(int i=0;i<knownProps.size();i++) {
        writeProperty(osw,(String)knownProps.get(i),true);
      }
      if(!cardpropertyonly) {
        for(int i=0;i<unknownProps.size();i++) {
          writeProperty(osw,(String)unknownProps.get(i),false);
        }
      }
      osw.write("END:VCARD"+NEWLINE);
    } catch (Exception ex) {
      // Any failure, including one rethrown from writeValue, becomes a rsb:write error; lines
      // already written stay in the writer.
      this.error = new RSBException("rsb:write",ex.getMessage());
    }
    if(this.error!=null) {
      throw this.error;
    }
  }
  private void writeProperty(OutputStreamWriter osw,String name,boolean known) {
    // Zero or one value writes a single line; more write one line per value.
    int count = getContext().getInputCount(name);
    if(count>1) {
      for(int i=0;i<count;i++) {
        writeValue(osw,name,i,known);        
      }
    } else {
      writeValue(osw,name,0,known);
    }    
  }
  private void writeValue(OutputStreamWriter osw,String name,int count,boolean known) {
    RSBContext context = getContext();
    String key = name;
    // The output name is upper-cased, with any text up to the first colon dropped.
    String altName = name.toUpperCase();
    int index = altName.indexOf(':');
    if(index>-1) {
      altName = altName.substring(index+1);
    }
    // A single value is read under the bare name; several are read as name#1, name#2 and so on.
    if(count>0 || context.getInputCount(name)>1) {
      key += "#"+(count+1);
    }
    // Example: unknown nickname2 becomes X-CUSTOM-NICKNAME2 and X-foo becomes X-FOO, but x-foo
    // fails the case-sensitive test and becomes X-CUSTOM-X-FOO.
    if (!known && !name.startsWith("X-")) {
      altName = "X-CUSTOM-" + altName;
    }
    Vector escapedParams = new Vector();
    collectParams(name,count,escapedParams);
    String propValue = context.getInput(key);
    try {
        osw.write(altName);
        if(escapedParams.size()>0) {
          for(int m=0;m<escapedParams.size();m++) {
            EscapedValue ev = (EscapedValue)escapedParams.get(m);
            osw.write(";");
            osw.write(ev.key);
            osw.write("=");
            osw.write(ev.quoteValue());
          }
        }
        osw.write(":"+propValue+NEWLINE);
    }
    catch (Throwable thrown) {
      // Lets a checked IOException leave this method; write's catch turns it into a rsb:write
      // error.
      throw rethrowUnchecked(thrown);
    }
  }
  /**
   * Adds one parameter for each params entry whose type starts with this property name and a
   * separator ('@' or ':') and holds a value for this occurrence. The text after the separator
   * becomes the upper-cased parameter name. Example: for tel occurrence 1, entry tel:type with
   * values [work, home] gives TYPE=home; entry nickname:type is not taken for n.
   */
  private void collectParams(String name,int count,Vector escapedParams) {
    Enumeration en = this.params.keys();
    while(en.hasMoreElements()) {
      String skey = (String)en.nextElement();
      if(skey.startsWith(name+"@")||skey.startsWith(name+":")) {
        Vector paramSubVector = (Vector)this.params.get(skey);
        if(count>=paramSubVector.size()) {
          continue;
        }
        // A key of just the name and separator gives no parameter name and is skipped.
        if(name.length()+1>=skey.length()) {
          continue;
        }
        EscapedValue ev = new EscapedValue();        
        ev.key = skey.substring(name.length()+1).toUpperCase();
        ev.value = (String)paramSubVector.get(count);
        escapedParams.add(ev);
      }
    }    
  }
  @Override
  public void read(InputStreamReader isr) {
    checkContext();
    // Kept in a field because handleProperty checks it for properties with no specific handling.
    this.cardPropertyOnly = RSBUtils.getAsBool(getContext().getInput("cardpropertyonly"));
    HeaderParser propertyParser = new HeaderParser(this);
    char buffer[] = new char[1024];
    int nread = 0;
    StringBuffer vCardHeaderBuffer = new StringBuffer();
    try {
      // The whole input is buffered before parsing, read in chunks of up to 1024 characters.
      while ((nread = isr.read(buffer,0,1024)) > 0) {
        vCardHeaderBuffer.append(buffer, 0, nread);
      }
    } catch (Exception ex) {
      // The cause is replaced by a fixed message.
      throw new RSBException("rsb:read", "Unable to read from the file.");
    }
    propertyParser.parse(vCardHeaderBuffer.toString());
    // Only the last error stored during parsing is thrown, after every property was handled.
    if (error != null) {
      throw error;
    }    
  }
  public void handleProperty(String name, String value) {
    // Counting ignores case, so tel and TEL share one counter.
    this.currentName = name.toLowerCase();
    String upperName = name.toUpperCase();
    Counter count = null;
    // The first occurrence creates the counter and later ones increment it, so a second TEL gets a
    // suffix different from the first.
    if (!this.occurrences.containsKey(this.currentName)) {
       count = new Counter();
       this.occurrences.put(this.currentName, count);
    } else {
       count = (Counter)this.occurrences.get(this.currentName);
       count.increment();       
    }
    RSBContext context = getContext();
    ValueTokenizer tokenizer = new ValueTokenizer();
    // Without a context only the counter moves; nothing is recorded.
    if (context == null) {
      return;
    }
    String tmpStr = null;
    try {
      if (upperName.equals("BEGIN")) {
          reset();
          this.output.append("<table>");
          // Clears the output item's attributes so values from the previous card do not carry
          // over.
          context.getOutputItem().clearAttrs("*");          
      } else if (upperName.equals("END")) {
          this.output.append("</table>");
          // The item is named by FN, or unnamed when the card had none, and holds the HTML table.
          context.pushItem(this.itemName,this.output.toString());
      } else if (upperName.equals("SOURCE")||
                 upperName.equals("KIND")||
                 upperName.equals("BDAY")||
                 upperName.equals("ANNIVERSARY")||
                 upperName.equals("PRODID")||
                 upperName.equals("REV")||
                 upperName.equals("UID")||
                 upperName.equals("VERSION")||
                 upperName.equals("TITLE")||
                 upperName.equals("ROLE")||
                 upperName.equals("LANG")||
                 upperName.equals("TZ")||
                 upperName.equals("EMAIL")||
                 upperName.equals("XML")||
                 upperName.equals("NICKNAME")||
                 upperName.equals("ORG")||
                 upperName.equals("MEMBER")||
                 upperName.equals("RELATED")||
                 upperName.equals("CATEGORIES")||
                 upperName.equals("NOTE")||
                 upperName.equals("URL")||
                 upperName.equals("FBURL")||
                 upperName.equals("CALADRURI")||
                 upperName.equals("CALURI")) {
          addOutput(context, this.currentName + "#" + count.count, value);
      } else if (upperName.equals("FN")) {
        this.itemName = value;
        addOutput(context,this.currentName + "#" + count.count,value);
      } else if (upperName.equals("N")) {
        // Example: Doe;John;;Dr. splits into Doe, John, an empty part and Dr., feeding familyname,
        // givenname, additionalnames and honorificprefixes; these names get no #n suffix, unlike
        // most other properties.
        Vector nameVector = new Vector(5);
        tokenizer.setSeparator(';');
        tokenizer.setText(value);
        while(tokenizer.hasMore()) {
          nameVector.add(tokenizer.nextToken());
        }
        int partCount = nameVector.size();
        if(partCount>0) {
          addOutput(context,"familyname",
                    StringUtils.toSafeString(nameVector.get(0)));
          if(partCount>1) {
            addOutput(context,"givenname",
                      StringUtils.toSafeString(nameVector.get(1)));
            if(partCount>2) {
              addOutput(context,"additionalnames",
                        StringUtils.toSafeString(nameVector.get(2)));
              if(partCount>3) {
                addOutput(context,"honorificprefixes",
                          StringUtils.toSafeString(nameVector.get(3)));
                if(partCount>4) {
                  addOutput(context,"honorificsuffixes",
                            StringUtils.toSafeString(nameVector.get(4)));
                }
              }
            }
          }
        }
      } else if (upperName.equals("PHOTO")||
                 upperName.equals("LOGO")||
                 upperName.equals("SOUND")||
                 upperName.equals("KEY")) {
        // Example: data:image/png;base64,AAAA gives _type image/png, _encoding base64 and the
        // value AAAA; a value not starting with data, such as an http link, is stored whole with
        // _type URI.
        tokenizer.setSeparator(':');
        tokenizer.setText(value);
        if (tokenizer.hasMore() && 
            tokenizer.nextToken().toLowerCase().equals("data")) {
          tokenizer.setSeparator(';');
          if (tokenizer.hasMore()) {
            addOutput(context,this.currentName+"_type#"+count.count,
                      tokenizer.nextToken());
          }
          String tmpVal = tokenizer.remainder();
          // Without a comma, the whole text after the media type becomes the value and no encoding
          // is recorded.
          if (tmpVal.indexOf(",") > -1) {
            tokenizer.setSeparator(',');
            if (tokenizer.hasMore()) {
              addOutput(context, this.currentName + "_encoding#" + count.count, 
                           tokenizer.nextToken());
            }
          }
          addOutput(context, this.currentName + "#" + count.count,tokenizer.remainder());
        } else {
          addOutput(context,this.currentName+"_type#"+count.count,"URI");
          addOutput(context,this.currentName+"#"+count.count,value);
        }
      } else if (upperName.equals("GENDER")) {
        // Only the first letter counts, ignoring case; an empty or unmatched value gives unknown,
        // stored without a suffix.
        tmpStr = "unknown";
        if(!StringUtils.isEmpty(value)) {
          char fch = value.toUpperCase().charAt(0);
          switch(fch) {
          case 'M': tmpStr = "male"; break;
          case 'F': tmpStr = "female"; break;
          case 'O': tmpStr = "other"; break;
          case 'N': tmpStr = "none"; break;
          case 'U': tmpStr = "unknown"; break;
          default: tmpStr = "unknown";
          }
        }
        addOutput(context,"gender",tmpStr);
      }  else if (upperName.equals("ADR")) {
        // Up to seven components in order, post box through country, each stored with the
        // occurrence suffix.
        Vector addrVector = new Vector(5);
        tokenizer.setSeparator(';');
        tokenizer.setText(value);
        while(tokenizer.hasMore()) {
          addrVector.add(tokenizer.nextToken());
        }        
        if(0<addrVector.size()) {
          addOutput(context,"adr_pobox#"+count.count,
                   StringUtils.toSafeString(addrVector.get(0)));
          if(1<addrVector.size()) {
            addOutput(context,"adr_ext#"+count.count,
                      StringUtils.toSafeString(addrVector.get(1)));
            if(2<addrVector.size()) {
              addOutput(context,"adr_street#"+count.count,
                        StringUtils.toSafeString(addrVector.get(2)));
              if(3<addrVector.size()) {
                addOutput(context,"adr_locality#"+count.count,
                          StringUtils.toSafeString(addrVector.get(3)));
                if(4<addrVector.size()) {
                  addOutput(context,"adr_region#"+count.count,
                            StringUtils.toSafeString(addrVector.get(4)));
                  if(5<addrVector.size()) {
                    addOutput(context,"adr_code#"+count.count,
                              StringUtils.toSafeString(addrVector.get(5)));
                    if(6<addrVector.size()) {
                      addOutput(context,"adr_country#"+count.count,
                                StringUtils.toSafeString(addrVector.get(6)));
                    }
                  }
                }
              }
            }
          }
        }
      } else if (upperName.equals("TEL")) {
        // Example: tel:+1-555;ext=12 skips the scheme, finds ext in the rest and stores ext#n as
        // 12 and tel#n as +1-555; without ext the whole rest is the number, and a value with no
        // colon leaves it empty.
        tokenizer.setText(value);
        tokenizer.setSeparator(':');
        tokenizer.nextToken();
        String tmpVal = StringUtils.toSafeString(tokenizer.remainder());
        if(tmpVal.indexOf("ext")>-1) {
          tokenizer.setSeparator(';');
          tmpVal = tokenizer.nextToken();
          tokenizer.setSeparator('=');
          tokenizer.nextToken();
          String extvalue = StringUtils.toSafeString(tokenizer.remainder());
          addOutput(context,"ext#"+count.count,extvalue);
          
        }
        addOutput(context,"tel#"+count.count,tmpVal);
      } else if (upperName.equals("IMPP")) {
        // Example: sip:user gives impp_protocol sip and impp user; text after a second colon is
        // dropped.
        tokenizer.setSeparator(':');
        tokenizer.setText(value);
        addOutput(context,"impp_protocol#"+count.count,
                  StringUtils.toSafeString(tokenizer.nextToken()));
        addOutput(context,"impp#"+count.count,
                  StringUtils.toSafeString(tokenizer.nextToken()));
      } else if (upperName.equals("GEO")) {
        // The coordinates follow the scheme: geo:59.9,10.7 gives 59.9,10.7. A value with no ':' is
        // kept whole.
        tokenizer.setSeparator(':');
        tokenizer.setText(value);
        String geoVal = tokenizer.nextToken();
        addOutput(context,"geo#"+count.count,
                  StringUtils.toSafeString(value.indexOf(':')>-1 ? tokenizer.remainder() : geoVal));        
      } else if (upperName.equals("CLIENTPIDMAP")) {
        // Example: 1;urn:x gives clientpidmap_1 with value urn:x; the map id goes into the name
        // instead of an #n suffix.
        tokenizer.setSeparator(';');
        tokenizer.setText(value);
        String pidmapname = StringUtils.toSafeString(tokenizer.nextToken());
        String pidmapvalue = StringUtils.toSafeString(tokenizer.nextToken());
        addOutput(context,this.currentName+"_"+pidmapname,pidmapvalue);        
      } else if (!this.cardPropertyOnly) {
        // Other properties keep their upper-cased name, unlike the lower-cased names above, and
        // are dropped when cardpropertyonly is set.
        addOutput(context, upperName + "#" + count.count, value);
      }
    } catch (RSBException rsbe) {
        // Stored rather than thrown, so the rest of the input is still parsed.
        this.error = rsbe;
    }
  }
  private void addOutput(RSBContext context,String outputName,String outputValue) {
     try {
        // An empty value adds neither a table row nor an output attribute.
        if (StringUtils.isEmpty(outputValue)) {
            return;
        }
        this.output.append("<tr><td>");
        appendHtmlText(this.output,outputName);
        this.output.append("</td><td>");
        appendHtmlText(this.output,outputValue);
        this.output.append("</td></tr>");
        // The row is appended first, so if setOutput fails the row stays while the error is kept.
        context.setOutput(outputName,outputValue);
    }
    catch (RSBException ex) {
      this.error = ex;
    }
  }
  public void setOutputProperty(String key, String value) {
    RSBContext context = getContext();
    if (context != null) {
        // Must follow handleProperty for the current property, whose counter supplies the suffix:
        // key type while handling tel sets tel_type#, then the tel count.
        Counter count = (Counter)this.occurrences.get(this.currentName);
        try {
            context.setOutput(this.currentName+"_"+key+"#"+count.count,value);
        } catch (RSBException ex) {
          this.error = ex;
        }
    }
  }
  // Appends text to an HTML buffer, encoding markup characters.
  private static void appendHtmlText(StringBuffer sb,String text) {
    if (text == null) {
      return;
    }
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(ch);
      }
    }
  }
  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    // The unchecked cast lets a checked throwable pass; the RuntimeException return type only lets
    // callers write throw before the call.
    throw (T) t;
  }
}
