package belvomex.rsbops;

import GalteDex.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

/** Items manipulation operations
 */
public class WriteItem implements RSBOperation {

  /** Return the description of this operation.
   * @return The description of this operation.
   */
  public String info() {
    StringBuffer fields = new StringBuffer();      
    fields.append("<rsb:info desc='Reads an rsb item from a file.'>");
    fields.append("<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>");
    fields.append("<input name=file desc='The path of the file to write the item to.' required='true'/>");
    fields.append("<input name=overwrite desc='Determines whether to overwrite the file if exists.' def='true' />");
    fields.append("<input name=format desc='The format of the file to output.' values='XML,JSON,RSS,ATOM,VCARD' def='XML'/>");
    fields.append("<input name=prefix desc='The prefix used to filter the attributes.' def='*'/>");
    fields.append("<input name=cardpropertyonly desc='Indicates whether to output vCard pre-defined properties only.' def='false'/>");
    fields.append("<output name=file desc='The path of the file.'/>");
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
    if (PathUtil.isNullOrEmpty(fileName)) {
      throw new RSBException("rsb:read", "The file name cannot be null.");
    }

    // checks the overwrite options 
    boolean ovr = RSBUtils.getAsBool(context.getInput("overwrite"));
      
    // if the file does exist and overwrite is not specified throw an exception
    File file = new File(fileName);
    if (file.exists() && !ovr) {
      throw new RSBException("rsb:write", "File exists and overwrite is set to false.");
    } 

    // get the appropriate writer for the output file
    ItemFormat itemFormat = ItemFormat.forContext(context);

    // open the streams
    FileOutputStream fos = null;
    OutputStreamWriter writer = null;

    // write the item to the file
    try {
      fos = new FileOutputStream(fileName, false);
      writer = new OutputStreamWriter(fos, "UTF-8");
      itemFormat.write(writer);
      writer.flush();

    } catch (Exception e) {
      throw new RSBException("rsb:read", "Unable to open the file.");
    } finally {
      // tear down stage
      try {
        if (writer != null) {
          writer.close();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (Exception ce){} // just ignore 
    }
  }
}
