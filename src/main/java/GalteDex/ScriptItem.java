package GalteDex;

/**
 * A named item of a script: the attribute bag that scripts, stacks and operations pass around.
 */
public class ScriptItem extends AttributeBag
{
   public ScriptItem()
   {
   }

   public ScriptItem(String name)
   {
      super(name);
   }
}
