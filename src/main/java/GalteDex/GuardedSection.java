package GalteDex;

import java.util.Vector;

import belvomex.RSBException;

/**
 * A section that takes its rsb:catch, rsb:finally and rsb:last children out of the body, as
 * TrySection does: the body runs guarded by the catch handlers, then finally runs once.
 */
abstract class GuardedSection implements ScriptCommand, CommandContainer {
	protected ScriptNode node;
	protected Vector catchers = new Vector();
	protected FinallySection finallySection = null;
	protected LastSection lastSection = null;

	GuardedSection(ScriptNode node) {
		this.node = node;
	}

	public void addChild(ScriptNode child) {
		if (child.command instanceof CatchHandler) {
			node.removeChild(child);
			catchers.addElement(child.command);
		} else if (child.command instanceof FinallySection) {
			if (finallySection != null)
				throw new ScriptSyntaxException("rsb:finally", "rsb:finally can not be repeated within a " + node.describe() + " section.", node);
			finallySection = (FinallySection) child.command;
			node.removeChild(child);
		} else if (child.command instanceof LastSection) {
			if (lastSection != null)
				throw new ScriptSyntaxException("rsb:last", "rsb:last can not be repeated within a " + node.describe() + " section.", node);
			lastSection = (LastSection) child.command;
			node.removeChild(child);
		}
	}

	/** Runs the body; an error goes to the catch handlers, and is rethrown if none catches it. */
	protected void guard(ScriptContext ctx, Runnable body) {
		try {
			body.run();
		} catch (RSBException e) {
			handleFailure(e, ctx);
		} catch (RuntimeException e) {
			// Without handlers the error goes on as it is.
			if (catchers.isEmpty())
				throw e;
			handleFailure(new RSBException("system", ConnectionException.describe(e)), ctx);
		} finally {
			if (finallySection != null)
				finallySection.run(ctx);
		}
	}

	private void handleFailure(RSBException e, ScriptContext ctx) {
		for (int i = 0; i < catchers.size(); i++) {
			CatchHandler h = (CatchHandler) catchers.elementAt(i);
			h.setException(e);
			h.run(ctx);
			if (h.isCaught())
				return;
		}
		throw e;
	}

	/** Runs rsb:last with the given item (if any) as the input. */
	protected void runLast(ScriptContext ctx, ScriptItem last) {
		if (lastSection == null)
			return;
		if (last != null)
			ctx.pushInput(last);
		try {
			lastSection.run(ctx);
		} finally {
			if (last != null)
				ctx.popInput();
		}
	}

	public String text() {
		String out = "";
		for (int i = 0; i < node.getChildren().size(); i++)
			out += ((ScriptNode) node.getChildren().elementAt(i)).text();
		return out;
	}
}
