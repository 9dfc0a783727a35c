package GalteDex;

/**
 * Called by ScriptContext.flushHandler.
 */
public interface ContextHandler {
	public void handle(ScriptContext context);
}
