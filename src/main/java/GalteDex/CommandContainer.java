package GalteDex;

/**
 * A keyword told of each child the parser adds, so it can take out the children it runs itself.
 */
public interface CommandContainer {
	public void addChild(ScriptNode child);
}
