package GalteDex;

/**
 * Base of rsb:check: with operator "hasvalue", runs the children when the attribute named by
 * attrMatcher has a value in the item named by itemMatcher (default: the input), and the else
 * branch (an rsb:else child) otherwise.
 */
public class MatchStatement implements ScriptHandler, CommandContainer {
	protected ScriptNode node;
	protected ScriptHandler elseNode;
	protected ValueExpression attrMatcher;
	protected ValueExpression itemMatcher;
	protected ValueExpression pattern;
	protected String action;
	protected String operator;

	public void addChild(ScriptNode child) {
		if (child.command instanceof ElseSection) {
			if (elseNode != null)
				throw new ScriptSyntaxException("rsb:else", "rsb:else can not be repeated within " + node.describe() + ".", child);
			elseNode = (ScriptHandler) child.command;
			node.removeChild(child);
		}
	}

	public void execute(ScriptContext sc) {
		sc.flushHandler();
		sc.setLevel(node.level);
		check(sc);
	}

	public void check(ScriptContext sc) {
		AttributeBag item = sc.peekInput();
		if (itemMatcher != null) {
			String name = itemMatcher.evaluate(sc);
			item = sc.findItem(name);
			if (item == null)
				throw new ScriptException(node.describe(), "The item '" + name + "' could not be found.", node);
		}
		String value = ValueExpression.valueOf(item, attrMatcher.evaluate(sc));
		if (value != null && value.length() > 0)
			ScriptNode.runChildren(node, sc);
		else if (elseNode != null)
			elseNode.execute(sc);
	}
}
