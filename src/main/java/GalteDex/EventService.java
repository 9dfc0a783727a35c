package GalteDex;

/**
 * The "event.service" of a context.
 */
public class EventService
{
   public EventService(ScriptContext context)
   {
   }
}
