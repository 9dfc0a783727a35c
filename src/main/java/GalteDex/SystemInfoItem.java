package GalteDex;

/**
 * "_system": the Java system properties (os.name, java.version, user.name, ...).
 */
public class SystemInfoItem extends SingleValueItem
{
   public static String NAME = "_system";

   public SystemInfoItem(ScriptContext context)
   {
      itemName = NAME;
   }

   @Override
   public String getValueOf(String name, boolean prefixedName)
   {
      return System.getProperty(name);
   }
}
