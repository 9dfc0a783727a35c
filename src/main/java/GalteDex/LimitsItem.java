package GalteDex;

/**
 * "_limits": the engine's limits: "maxvalues", the most values one attribute can hold.
 */
public class LimitsItem extends SingleValueItem
{
   public static String NAME = "_limits";

   public LimitsItem(ScriptContext context)
   {
      itemName = NAME;
   }

   @Override
   public String getValueOf(String name, boolean prefixedName)
   {
      return name.equals("maxvalues") ? "4096" : null;
   }
}
