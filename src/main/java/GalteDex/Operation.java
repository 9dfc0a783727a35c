package GalteDex;

/**
 * Receives the items an operation pushes. process and write are one call under two names.
 */
public interface Operation
{
   void write(ScriptContext context, AttributeBag item);

   default void process(ScriptContext context, ScriptItem item)
   {
      write(context, item);
   }
}
