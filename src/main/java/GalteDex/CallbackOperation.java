package GalteDex;

import belvomex.RSBCallback;

/**
 * Hands each pushed item to an RSBCallback; with no callback the items are dropped.
 */
public class CallbackOperation implements Operation
{
   private RSBCallback callback;

   public CallbackOperation(RSBCallback callback)
   {
      this.callback = callback;
   }

   public void write(ScriptContext context, AttributeBag item)
   {
      if ( callback != null )
         callback.fireItem(new ItemWrapper(item));
   }
}
