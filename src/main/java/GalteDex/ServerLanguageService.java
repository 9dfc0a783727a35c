package GalteDex;

/**
 * The "language.service" of a context.
 */
public class ServerLanguageService
{
   ScriptContext context;

   public ServerLanguageService(ScriptContext context)
   {
      this.context = context;
   }
}
