package GalteDex;

/**
 * A namespace declaration "xmlns:prefix=uri"; prefix stays null when the text is not one.
 */
public class NamespaceDecl
{
   public String prefix = null;
   public String uri = null;

   public void parse(String decl)
   {
      int eq = decl.indexOf('=');
      if ( !decl.startsWith("xmlns:") || eq < 7 )
         return;
      prefix = decl.substring(6, eq);
      uri = decl.substring(eq + 1);
   }
}
