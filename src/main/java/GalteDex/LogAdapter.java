/*
 * Forwards error and categorized log messages to the owner's environment log, tagging each with
 * owner.state.source; errors use category "error".
 */
package GalteDex;

import belvomex.RSBLogService;

public class LogAdapter implements RSBLogService
{
   private ScriptContext owner = null;

   public LogAdapter(ScriptContext owner)
   {
      this.owner = owner;
   }

	public void logError(Exception ex)
	{
		log("error", ex.getMessage());
	}

	public void logError(String msg)
	{
      log("error", msg);
   }

	public void log(String cat, String msg)
	{
		owner.environment.log(owner.state.source, cat, msg);
   }
}
