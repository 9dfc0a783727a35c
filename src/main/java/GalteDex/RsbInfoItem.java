/*
 * Answers the "_rsb" item's fields from the script state and the engine. Names match
 * case-sensitively, and any other name gives null.
 */
package GalteDex;

/**
 * "_rsb": the engine: "basedir" (app root), "libdir" (connector jars) and "platform".
 */
public class RsbInfoItem extends SingleValueItem
{
   private ScriptContext context;

   public RsbInfoItem(ScriptContext context)
   {
      this.context = context;
      itemName = "_rsb";
   }

   @Override
   public String getValueOf(String name, boolean prefixedName)
   {
      if ( name.equals("basedir") ) return context.state.baseDir;
      // "libdir" is read from state.outputDir.
      if ( name.equals("libdir") ) return context.state.outputDir;
      if ( name.equals("platform") ) return RsbEngine.platform;
      return null;
   }
}
