package GalteDex;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/**
 * Wraps one named operation from a script file so it can be invoked like an operation, sending
 * each record back through the caller's writer.
 */
public class ScriptOperation implements Operation, RSBOperation
{
  private Operation writer = null;
  private ScriptContext scriptContext = null;
  private AttributeBag inputData = null;
  private AttributeBag meta = null;
  private AttributeBag output = null;
  private ScriptOperationDef operation = null;

  public ScriptOperation()
  {
  }

  public ScriptOperation(String scriptPath, String operationName)
  {
    ScriptParser parser = new ScriptParser(scriptPath);
    // Non-strict parse. A root that is not a ScriptDocument finds no match and ends in the
    // not-found exception below.
    parser.strict = false;
    parser.parse();

    if (parser.root instanceof ScriptDocument)
    {
      for (int i = 0; i < parser.root.operations.size(); i++)
      {
        ScriptOperationDef child = (ScriptOperationDef)parser.root.operations.elementAt(i);
        if (child.name.equals(operationName))
        {
          ScriptSource scriptSource = child.getScript();

          String scriptName = scriptSource.scriptName;
          int indexOfDot = scriptName.lastIndexOf('.');
          if (indexOfDot != -1)
            scriptName = scriptName.substring(0, indexOfDot);

          // The script name loses its extension and takes the operation name, so "feeds.rsb" with
          // operation "list" becomes "feeds.list".
          scriptName = scriptName + "." + child.name;
          scriptSource.scriptName = scriptName;

          this.operation = child;
          break;
        }
      }
    }

    if (this.operation == null)
      throw new RSBException(
        "rsb:script_operation_not_found",
        "Operation '" + operationName + "' could not be found in " + scriptPath + ".");
  }

  /**
   * Returns quietly only when no operation was resolved. A resolved operation must run through
   * invoke.
   */
  public void exec(RSBContext context)
  {
    // Script based operations run through invoke, not through exec.
    if (this.operation == null)
      return;

    throw new RSBException(
      "rsb:script_operation_execution",
      "Unable to execute a script based operation. Please report this to support@vendor.example.");
  }

  public void invoke(ScriptContext parentContext, boolean request)
  {
    // These capture the caller's current output, input, operation and meta before the child
    // exists. write depends on output and writer.
    output = parentContext.peekOutput();
    inputData = parentContext.peekInput();
    writer = parentContext.peekOperation();
    meta = parentContext.peekMeta();

    this.scriptContext = parentContext;
    // The child context, which shares the parent's state.
    ScriptContext scope = this.scriptContext.createChild(this, null, null);
    scope.state = this.scriptContext.state;

    // Share the parent's profile with the child scope.
    scope.items.put("_profile", this.scriptContext.items.get("_profile"));

    // Make sure that any namespaces we have imported appear in the current
    // context.
    for (int i = 0; i < scope.state.namespaces.size(); i++)
    {
      // The child shares the parent's state, so this walks the parent's own namespace list.
      String ns = (String)this.scriptContext.state.namespaces.get(i);
      scope.items.put(ns, this.scriptContext.items.get(ns));
    }

    if (this.operation.name != null)
      scope.state.prefixStack = this.operation.name;

    scope.ready = this.scriptContext.ready;
    
    // Inherit the parent's current call name.
    scope.callNames.push(this.scriptContext.callNames.peek());

    // Make sure the input is added as a child to the internal
    // _input bag.
    AttributeBag input = scope.getOrCreateInternal("_input");
    input.addChild(inputData);

    this.operation.run(scope);
  }

  /**
   * The parent's output bag is emptied and refilled for every record, then passed on with the
   * parent's context.
   */
  @Override
  public void write(ScriptContext scope, AttributeBag data)
  {
    // Pass the result on to the parent's operation through the parent's output.
    output.removeAttribute(null);
    output.mergeFrom(data, false);
    writer.write(this.scriptContext, this.output);
    // Emptied again, so the caller's next operation starts with an empty output.
    output.removeAttribute(null);
  }

  public String info()
  {
    if (this.operation == null)
      return "";

    return this.operation.getScript().describe();
  }
}
