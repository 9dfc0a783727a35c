package GalteDex;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * rsb:call: calls an operation or script (op, with the item named by input as its input, and
 * its other attributes as further input values). Its
 * body runs once for each item the operation passes on, with the item as the input; with no body
 * the items are passed on to the caller. rsb:last runs after the last item.
 */
public class CallSection extends GuardedSection {
	private ValueExpression op = null;
	private ValueExpression input = null;
	private Hashtable params = new Hashtable();
	private ScriptItem last;

	public CallSection(ScriptNode node) {
		super(node);
		for (int i = 0; i < node.attributes.size(); i++) {
			ScriptAttribute attr = (ScriptAttribute) node.attributes.elementAt(i);
			if (attr.getName().equalsIgnoreCase("op"))
				op = new ValueExpression(attr.getValue(), node);
			else if (attr.getName().equalsIgnoreCase("input"))
				input = new ValueExpression(attr.getValue(), node);
			else
				params.put(attr.getName(), new ValueExpression(attr.getValue(), node));
		}
		if (op == null)
			throw new ScriptException("rsb:call", "Attribute 'op' must be specified for rsb:call.", node);
	}

	public void run(final ScriptContext ctx) {
		ctx.flushHandler();
		ctx.setLevel(node.level);
		final Operation under = ctx.peekOperation();
		// The body reads this script's _input, also while a called script has put its own.
		final Object own = ctx.items().get("_input");
		last = null;
		guard(ctx, new Runnable() {
			public void run() {
				ScriptItem in = null;
				if (input != null) {
					String name = input.evaluate(ctx);
					in = ctx.findItem(name);
					if (in == null)
						throw new ScriptException("rsb:call", "The item '" + name + "' could not be found.", node);
				}
				if (!params.isEmpty()) {
					ScriptItem with = new ScriptItem();
					with.mergeFrom(in != null ? in : ctx.peekInput(), true);
					for (Enumeration e = params.keys(); e.hasMoreElements();) {
						String name = (String) e.nextElement();
						with.assign(name, ((ValueExpression) params.get(name)).evaluate(ctx));
					}
					in = with;
				}
				ctx.execute(op.evaluate(ctx), in, new Operation() {
					public void write(ScriptContext c, AttributeBag item) {
						each(ctx, under, item, own);
					}
				}, null, null);
				runLast(ctx, last);
			}
		});
	}

	private void each(ScriptContext ctx, Operation under, AttributeBag item, Object own) {
		if (node.getChildren().size() == 0) {
			under.write(ctx, item);
			if (lastSection == null)
				return;
		}
		last = new ScriptItem();
		last.mergeFrom(item, false);
		last.addChild(ctx.peekInput());
		ctx.pushInput(last);
		Object inner = ctx.items().put("_input", own);
		try {
			ScriptNode.runChildren(node, ctx);
		} finally {
			ctx.popInput();
			ctx.items().put("_input", inner);
		}
	}
}
