package GalteDex;

/**
 * "_": where the context's run is: "operation" (the outermost operation's name) and "line" (the
 * script line last reached).
 */
public class OperationCounter extends SingleValueItem
{
   private ScriptContext context;

   public OperationCounter(ScriptContext context)
   {
      this.context = context;
      itemName = "_";
   }

   @Override
   public String getValueOf(String name, boolean prefixedName)
   {
      if ( name.equals("operation") ) return context.state.operationName;
      if ( name.equals("line") ) return "" + context.level;
      return null;
   }
}
