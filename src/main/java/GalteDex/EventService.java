package GalteDex;

/**
 * The "event.service" of a context.
 */
public class EventService
{
   ScriptContext context;

   public EventService(ScriptContext context)
   {
      this.context = context;
   }
}
