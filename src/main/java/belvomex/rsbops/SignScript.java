package belvomex.rsbops;

import GalteDex.PathUtil;
import GalteDex.ScriptSignature;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class SignScript implements RSBOperation {
  String scriptName = null;
  RSBContext context = null;

  /** Return the description of this operation.
    * @return The description of this operation.
    */
  public String info() {
    StringBuffer fields = new StringBuffer();
    fields.append("<rsb:info desc='Adds a digital signature to the RSBScript.' treatas='list'>");
    fields.append("<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>");
    fields.append("<input name=key desc='The key used to be used to sign.' req='true'/>");
    fields.append("<input name=sigtype desc='The type of the signature.' def='hash-exact'/>");
    fields.append("<input name=file desc='The filename of the script. If data is specified the filename is ignored.'/>");
    fields.append("<input name=data desc='The data to be signed.'/>");
    fields.append("<input name=other desc='Other data (like time stamp etc.) included in the signature.'/>");
    fields.append("<output name=data desc='The signed script.'/>");
    fields.append("<output name=hash desc='The hash computed for the script.'/>");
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

    // get the arguments from the context
    String sigtype  = context.getInput("sigtype");
    String data     = context.getInput("data");
    String filename = context.getInput("file");
    String key      = context.getInput("key");
    String other    = context.getInput("other");

    if (data == null && filename == null) {
      throw new RSBException("rsbSignScript", "Either data or file must be specified to sign a script.");
    } else if (data == null && filename != null) {
      // extract the data from the file
      data = PathUtil.readFile(context, filename);
    }  
    
    // load the script data to be signed
    ScriptSignature sig = new ScriptSignature(null);
    sig.init(null, null, data, null, null);
 
    // sign the given data exception is thrown on error
    String signature = sig.sign(sigtype, key, other);
    context.setOutput("hash", sig.getHash());
    context.setOutput("hashsemantic", sig.hashDescriptor.getSemantic());

    // also return the data
    context.setOutput("data", signature);

    // push the item back into script stack
    context.pushItem();

  }
}
