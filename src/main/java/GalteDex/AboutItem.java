package GalteDex;

import java.io.File;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * "_about": the product's "product" and "version", from the engine jar's manifest (null when not run from a jar).
 */
public class AboutItem extends SingleValueItem
{
   public AboutItem(ScriptContext context)
   {
      itemName = "_about";
   }

   @Override
   public String getValueOf(String name, boolean prefixedName)
   {
      String attr = name.equals("product") ? "Product" : name.equals("version") ? "Implementation-Version" : null;
      if ( attr == null ) return null;
      try
      {
         File jar = new File(RsbEngine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
         JarFile jf = new JarFile(jar);
         Manifest mf = jf.getManifest();
         jf.close();
         return mf == null ? null : mf.getMainAttributes().getValue(attr);
      }
      catch (Exception ex)
      {
         return null;
      }
   }
}
