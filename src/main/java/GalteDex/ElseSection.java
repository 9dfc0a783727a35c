/*
 * Handler for rsb:else, checked when built to have no attributes and a parent whose command is a
 * MatchStatement; execute sets the context to this node's level and runs its children.
 */
package GalteDex;

/**
 * rsb:else: the branch of its rsb:check parent that runs when the check fails.
 */
public class ElseSection implements ScriptHandler {
	private ScriptNode node;

	public ElseSection(ScriptNode node) {
		this.node = node;
		NodeAssert.notNull(node.getParent());
		if (!(node.getParent().command instanceof MatchStatement))
			throw new ScriptSyntaxException("rsb:else", "rsb:else can only be within rsb:check.", node);
		if (node.attributes.size() != 0)
			throw new ScriptSyntaxException("rsb:else", "rsb:else should not have any attributes.", node);
	}

	public void execute(ScriptContext context) {
		context.flushHandler();
		context.setLevel(node.level);
		ScriptNode.runChildren(node, context);
	}
}
