package belvomex.rsbops;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/** Items manipulation operations
 */
public class ReadItem implements RSBOperation {

  /** Return the description of this operation.
   * @return The description of this operation.
   */
  public String info() {
    StringBuffer fields = new StringBuffer();      
    fields.append("<rsb:info desc='Reads an rsb item from a file.'>");
    fields.append("<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>");
    fields.append("<input name=file desc='The path of the file from which to read the item.' required='true'/>");
    fields.append("<input name=format desc='The format of the file.' values='XML,JSON,RSS,ATOM,VCARD' def='XML'/>");
    fields.append("<input name=cardpropertyonly desc='Indicates whether to output vCard pre-defined properties only.' def='false'/>");
    fields.append("<input name=params:* desc='Specifies parameters for a vCard properties. For example, params:tel@type=WORK.' />");
    fields.append("<output name=* desc='The output varies depends on the file.'/>");
    fields.append("</rsb:info>");
    return fields.toString();
  }

  /** Execute the operation passed in the name. Get the Input arguments from the 
    * items data and set the result back to the items data. If any output collection
    * elements are required then create them.
    * @param context [INPUT/OUTPUT] The current context (prepared elsewhere).
    */
  public void exec(RSBContext context) {

    // getting the base file name
    String fileName = context.getInput("file");

    // guarding against null files
    if (fileName == null || fileName.equals("")) {
      throw new RSBException("rsb:read", "The file name cannot be null.");
    }
      
    // if the file does not exist then throw an exception
    File file = new File(fileName);
    if (!file.exists()) {
      throw new RSBException("rsb:read", "Unable to find the file specified.");
    } 

    // get the appropriate reader for the input file
    ItemFormat itemFormat = ItemFormat.forContext(context);

    // open the streams
    FileInputStream fis = null;
    InputStreamReader reader = null;

    // read the whole file from input stream
    try {
      fis = new FileInputStream(fileName);
      reader = new InputStreamReader(fis, "UTF-8");
      itemFormat.read(reader);  
    } catch (Exception e) {
      throw new RSBException("rsb:read", "Unable to open the file.");
    } finally {
      // tear down stage
      try {
        if (reader != null) {
          reader.close();
        }
        if (fis != null) {
          fis.close();
        }
      } catch (Exception ce){} // just ignore 
    }
  }
}
