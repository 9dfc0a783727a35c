package GalteDex;

/**
 * The "language.service" of a context.
 */
public class ServerLanguageService
{
   public ServerLanguageService(ScriptContext context)
   {
   }
}
