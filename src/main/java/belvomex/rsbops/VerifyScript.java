package belvomex.rsbops;

import GalteDex.ConnectionException;
import GalteDex.PathUtil;
import GalteDex.ScriptSignature;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class VerifyScript implements RSBOperation {
  String scriptName = null;
  RSBContext context = null;

  /** Return the description of this operation.
    * @return The description of this operation.
    */
  public String info() {
    StringBuffer fields = new StringBuffer();
    fields.append("<rsb:info desc='Verifies a digital signature of an RSBScript.' treatas='list'>");
    fields.append("<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>");
    fields.append("<input name=certificate desc='The file containing the certificate to be used for the verification.'/>");
    fields.append("<input name=file desc='The filename of the script. If data is specified the filename is ignored.'/>");
    fields.append("<input name=data desc='The data to be verified.'/>");
    fields.append("<output name=other desc='Other data (like time stamp etc.) included in the signature.'/>");
    fields.append("<output name=result desc='Returns SUCCESS if the signature could be matched or returns FAILURE.'/>");
    fields.append("<output name=hash desc='The computed hash of the script.'/>");
    fields.append("<output name=reason desc='The reason that caused the verification to fail. On success this attribute has no relevance and should be ignored.'/>");
    fields.append("</rsb:info>");
    return fields.toString();
  }

  /** Execute the operation passed in the name. Get the Input arguments from the
    * items data and set the result back to the items data. If any output collection
    * elements are required then create them.
    * @param context [INPUT/OUTPUT] The current context (prepared elsewhere).
    */
  public void exec(RSBContext context) {
 
    this.context = context;
  
    String result   = "SUCCESS";
    String failure  = "";

    // get the arguments from the context
    String data     = context.getInput("data");
    String filename = context.getInput("file");
    String cert     = context.getInput("certificate");
    byte[] decert   = null;

    if (data == null && filename == null) {
      throw new RSBException("rsbVerifyScript", "Either data or file must be specified to verify a script.");
    } else if (data == null && filename != null) {
      // extract the data from the file
      data = PathUtil.readFile(context, filename);
    }  
    
    // load the script data to be verified
    ScriptSignature sig = new ScriptSignature(null);
    sig.init(null, null, data, null, null);
 
    // verify the given data exception is thrown on failure
    try {
      context.setOutput("other", sig.verify(cert, decert));
    } catch (Exception e) {
      result = "FAILURE";
      failure = ConnectionException.describe(e);
    } 

    context.setOutput("result", result);
    context.setOutput("reason", failure);

    // push the item back into script stack
    context.pushItem();

  }
}
