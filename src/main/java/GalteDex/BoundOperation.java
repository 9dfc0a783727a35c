package GalteDex;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.Vector;

import belvomex.RSBException;
import belvomex.RSBOperation;
import rsbserver.InfoDocument;

/**
 * A name bound to what runs it: a remote feed ("://"), a script file (.rsb/.rsd/.rst), a feed
 * file (any other existing file), or an operation (compiled, or of a script library). A "?query"
 * after the name is added to the call's input.
 */
public class BoundOperation {
	String name;
	String query = null;
	String base;
	String feed = null;
	String script = null;
	RSBOperation op = null;

	public BoundOperation(ScriptContext ctx, String base, String name) {
		this.base = base;
		if (isUrl(name)) {
			// A feed URL keeps its query; a name with a URL only in its query is an operation.
			this.name = this.feed = name;
			return;
		}
		int q = name.indexOf('?');
		if (q != -1) {
			query = name.substring(q + 1);
			name = name.substring(0, q);
		}
		this.name = name;
		String lower = name.toLowerCase();
		File file = find(name, base, ctx.state.baseDir);
		if (lower.endsWith(".rsb") || lower.endsWith(".rsd") || lower.endsWith(".rst") || lower.endsWith(".rsc")) {
			if (file == null)
				throw new RSBException("rsb:load_operation", "The operation '" + name + "' could not be found.");
			script = file.getPath();
		} else if (file != null) {
			// Any other existing file is a feed to read.
			feed = name;
		} else {
			op = ctx.getOperation(name);
		}
	}

	/** A scheme and "://" at the start: "http://..." is a URL, "op?feed=http://..." is not. */
	static boolean isUrl(String name) {
		return name.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*");
	}

	static File find(String name, String base, String baseDir) {
		File f = new File(name);
		if (!f.isAbsolute()) {
			if (base != null && new File(base, name).isFile())
				return new File(base, name);
			f = new File(baseDir == null ? "." : baseDir, name);
		}
		return f.isFile() ? f : null;
	}

	public void invoke(ScriptContext ctx, boolean request) {
		ScriptItem input = new ScriptItem();
		input.mergeFrom(ctx.peekInput(), true);
		if (query != null) {
			StringTokenizer st = new StringTokenizer(query, "&");
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				int eq = pair.indexOf('=');
				input.assign(URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		// A script is read and parsed once, for its info and to run it.
		ScriptParser parser = script == null ? null : parse();
		if (feed == null) {
			// Inputs the caller left out take the defaults of the operation's or script's info.
			InfoDocument doc = new InfoDocument(name);
			doc.parse(parser == null ? info(ctx) : parser.root.info());
			doc.applyDefaults(input);
			doc.bindNamespaces(ctx.peekOutput());
		}
		ctx.pushInput(input);
		try {
			if (feed != null) {
				FeedCall call = new FeedCall(base, feed);
				call.mode = FeedCall.FEED;
				call.hasInput = true;
				call.execute(ctx);
				Vector results = call.results();
				if (results != null && results.size() > 0) {
					ctx.peekMeta().mergeFrom((AttributeBag) results.get(0), false);
					for (int i = 1; i < results.size(); i++)
						ctx.runOperation((ScriptItem) results.get(i));
				}
			} else if (script != null) {
				ctx.callNames.push(new File(script).getAbsoluteFile().getParent());
				// The script reads its input as "_input" too, as a script library operation does.
				Object outer = ctx.items().put("_input", input);
				try {
					parser.root.run(ctx);
				} finally {
					ctx.callNames.pop();
					ctx.items().put("_input", outer);
				}
			} else if (op instanceof ScriptOperation) {
				((ScriptOperation) op).invoke(ctx, request);
			} else {
				op.exec(new ContextAdapter(ctx));
			}
		} finally {
			ctx.popInput();
		}
	}

	/**
	 * The info markup of the operation or script; of a remote one as it answers ?@infoxml; "" for
	 * a feed file (a path or a file:// URL).
	 */
	public String info(ScriptContext ctx) {
		if (op != null)
			return op.info();
		if (feed != null && isUrl(feed) && !feed.toLowerCase().startsWith("file://"))
			return new String(new FeedCall(base, feed + (feed.indexOf('?') == -1 ? "?" : "&") + "@infoxml").fetch(ctx), StandardCharsets.UTF_8);
		if (script != null)
			return parse().root.info();
		return "";
	}

	private ScriptParser parse() {
		ScriptParser parser = new ScriptParser(script);
		parser.parse();
		return parser;
	}
}
