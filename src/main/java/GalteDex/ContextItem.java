/*
 * Reads the context's render state anew on each call, so values follow changes to context.state;
 * unknown names give null.
 */
package GalteDex;

/**
 * "_context": the context's render state: "format", "mode", "operation" and "source".
 */
public class ContextItem extends SingleValueItem
{
   private ScriptContext context;

   public ContextItem(ScriptContext context)
   {
      this.context = context;
      itemName = "_context";
   }

   @Override
   public String getValueOf(String name, boolean prefixedName)
   {
      RenderState s = context.state;
      if ( name.equals("format") ) return s.format;
      if ( name.equals("mode") ) return s.mode;
      if ( name.equals("operation") ) return s.operationName;
      if ( name.equals("source") ) return s.source;
      return null;
   }
}
