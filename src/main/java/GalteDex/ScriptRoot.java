package GalteDex;

import java.util.Vector;

import rsbserver.InfoDocument;

/**
 * The parsed file: its top-level nodes under an implicit rsb:script section, the library
 * operations it declares, and its rsb:info.
 */
public class ScriptRoot extends TagElement {
	public Vector operations = new Vector();

	public ScriptRoot(ScriptSource source) {
		super("script", null, source, 1);
		command = new ScriptSection(this, this);
	}

	/** Runs the top-level nodes; the script's frame is on state.frames meanwhile. */
	public void run(ScriptContext ctx) {
		FeedOperation op = null;
		if (source.info.length() > 0)
			op = new FeedOperation(source.scriptName, source.info);
		ctx.state.frames.push(new ScriptFrame(source, source.path, op));
		try {
			((ScriptSection) command).runBody(ctx);
		} finally {
			ctx.state.frames.pop();
		}
	}

	public String info() {
		return source.info;
	}
}
