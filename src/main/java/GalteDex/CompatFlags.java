package GalteDex;

/**
 * Compatibility switches, on when listed in the system property feedhub.compat (e.g. "5,7").
 */
public class CompatFlags
{
   public static boolean isEnabled(int flag)
   {
      String flags = "," + System.getProperty("feedhub.compat", "").replace(" ", "") + ",";
      return flags.indexOf("," + flag + ",") != -1;
   }
}
