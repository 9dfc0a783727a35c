package GalteDex;

/**
 * A keyword object of the script tree: run it, or get the literal text it stands for.
 */
public interface ScriptCommand {
	public void run(ScriptContext context);

	public String text();
}
