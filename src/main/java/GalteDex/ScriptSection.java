package GalteDex;

import java.io.OutputStream;
import java.util.Vector;

/**
 * rsb:script and rsb:render, and the script file itself: a guarded body that may be cached by an
 * rsb:cache child. A named rsb:script is an operation of a library; it runs only when called.
 */
public class ScriptSection extends GuardedSection {
	ScriptOperationDef def = null;
	private CacheElement cache = null;

	public ScriptSection(ScriptNode node, ScriptRoot root) {
		super(node);
		String name = node.attribute("name");
		if (name != null && node.getName().equals("script")) {
			ScriptSource src = new ScriptSource(node.source.path);
			node.source = src;
			def = new ScriptOperationDef(name, src, this);
			root.operations.addElement(def);
		}
	}

	public void addChild(ScriptNode child) {
		if (child.command instanceof CacheElement) {
			cache = (CacheElement) child.command;
			node.removeChild(child);
		} else
			super.addChild(child);
	}

	public void run(ScriptContext ctx) {
		if (def == null)
			runBody(ctx);
	}

	void runBody(final ScriptContext ctx) {
		ctx.flushHandler();
		ctx.setLevel(node.level);
		Runnable body = new Runnable() {
			public void run() {
				ScriptNode.runChildren(node, ctx);
			}
		};
		if (cache == null) {
			guard(ctx, body);
			return;
		}
		OutputStream saved = ctx.outStream;
		cache.run(ctx);
		if (cache.isWritten())
			return;
		final Vector records = new Vector();
		records.add(AttributeBag.copyOf(ctx.peekMeta(), false));
		final Operation under = ctx.peekOperation();
		// The items the body passes on are kept for the cache file.
		ctx.pushOperation(new Operation() {
			public void write(ScriptContext c, AttributeBag item) {
				records.add(AttributeBag.copyOf(item, false));
				under.write(c, item);
			}
		});
		Exception failure = null;
		try {
			guard(ctx, body);
		} catch (RuntimeException e) {
			failure = e;
			throw e;
		} finally {
			ctx.popOperation();
			if (failure == null)
				cache.replayCached(ctx, records);
			cache.finishWrite(ctx, failure);
			ctx.outStream = saved;
		}
	}
}
