package GalteDex;

/**
 * Rejects a keyword that has no parent node.
 */
public class ElementValidator {
	public static void validateParent(ScriptNode parent) {
		NodeAssert.notNull(parent);
	}
}
