package GalteDex;

/**
 * A keyword run through execute; run and execute are one call under two names.
 */
public interface ScriptHandler extends ScriptCommand {
	public void execute(ScriptContext context);

	default void run(ScriptContext context) {
		execute(context);
	}

	default String text() {
		return "";
	}
}
