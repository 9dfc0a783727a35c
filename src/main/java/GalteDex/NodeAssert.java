package GalteDex;

/**
 * Rejects a keyword that has no parent node; ElementValidator does the same.
 */
public class NodeAssert {
	public static void notNull(ScriptNode parent) {
		if (parent == null)
			throw new ScriptSyntaxException("rsb:script", "The keyword must be within a script.", null);
	}
}
