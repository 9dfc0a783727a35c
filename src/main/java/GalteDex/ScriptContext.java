/*
 * Holds the per-run state of a script: named items, separate stacks of input, output and meta
 * items and of operations, the response and template streams, and the render state. The
 * constructor seeds the built-in items and leaves the root entries at the bottom of every stack.
 * execute binds an operation name against the current call name, pushes whatever new items and
 * callback it is given, invokes the operation, and pops exactly those again in a finally block.
 * parseFormat reads '@' request parameters from _input to choose the output format and mode.
 */
package GalteDex;

import java.io.OutputStream;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import belvomex.RSBException;
import belvomex.RSBFeedFormatter;
import belvomex.RSBFormatter;
import belvomex.RSBItemFormatter;
import belvomex.RSBOperation;

public class ScriptContext {
	private ServerContext engine = null;
	Hashtable cache = new Hashtable();
	ContextHandler handler = null;
	String newline = "\n";
	/**
	 * Filled mostly by parseFormat; it also holds the call engine set by initCallEngine.
	 */
	public RenderState state = new RenderState();
	/**
	 * Keyed by PathUtil.key of a path and holds both ScriptSource entries and AuthInfo
	 * credentials; createChild shares this same table with child contexts.
	 */
	Hashtable registry = new Hashtable();
	/** The operations currently being evaluated. */
	private Stack operations;
	/** Creates formatters and operations. */
	FormatterFactory formatters;
	int level = 0;
	/** Stack of meta items. */
	private Stack metaStack;
	public ServerEnvironment environment = null;
	ServerSettings settings;
	String defaultName = "";
	/** Stack of input items. */
	private Stack inputs;
	/** Items by name. */
	Hashtable items;
	/**
	 * Base names for binding operation names and feed paths; the top entry is the one in use.
	 */
	Stack callNames;
	/** Stack of output items. */
	private Stack outputStack;
	boolean ready = false;
	/**
	 * Template stream, kept apart from the response stream held in output.
	 */
	public OutputStream outStream = null;
	/** The response stream. */
	OutputStream output = null;
	ServiceTable services = null;
	boolean closed = false;
	Hashtable aliases = new Hashtable();

	/**
	 * The order of steps matters. entry_point becomes element 0 of the operations stack, which
	 * rootOperation, runRoot and setRootOperation rely on. initCallEngine runs last because it needs
	 * the settings and engine assigned first.
	 */
	public ScriptContext(ServerContext source, Operation entry_point,
			OutputStream templateStream, OutputStream responseStream) {
		engine = source;
		this.environment = source.getEnvironment();
		this.settings = engine.getSettings();
		this.services = source.getServices();
		formatters = new FormatterFactory();
		setOutput(responseStream);
		outStream = templateStream;

		// new state
		items = new Hashtable();

		// new stacks
		inputs = new Stack();
		this.outputStack = new Stack();
		metaStack = new Stack();
		this.operations = new Stack();
		callNames = new Stack();
		// The null bottom entry means callNames.peek never finds the stack empty, even when there
		// is no request scope.
		callNames.push(null);

		// built-in items
		ScriptItem input = getOrCreateInternal("_input");
		items().put("_input", input);
		ScriptItem meta = getOrCreateInternal("_meta");
		ScriptItem output = getOrCreateInternal("_output");
		// _output holds _input as a child, and _output itself is pushed as the first input as well
		// as the first output, so peekInput and peekOutput return the same item until execute
		// pushes others.
		output.addChild(input);
		items().put("_output", output);
		this.pushInput(output);
		this.pushOutput(output);
		this.pushMeta(meta);
		operations.push(entry_point);
		items().put("_", new OperationCounter(this));
		RequestScope req_scope = RequestTracker.currentScope();
		// Inside a request, newlines render as HTML line breaks and request-bound items are added,
		// with _session only when a session exists.
		if (req_scope != null) {
			newline = "<br/>";
			items().put("_httpheaders", new HttpHeadersItem(this));
			items().put("_request", new RequestItem());
			items().put("_response", new ResponseItem(this));
			items().put("_cookies", new CookiesItem(this));
			if (req_scope.getSession() != null) {
				items().put("_session", new SessionItem());
			}
			this.callNames.push(req_scope.mapPath("~"));
		}
		items().put(SystemInfoItem.NAME, new SystemInfoItem(this));
		items().put("_about", new AboutItem(this));
		items().put("_context", new ContextItem(this));
		items().put(LimitsItem.NAME, new LimitsItem(this));
		items().put("_rsb", new RsbInfoItem(this));
		initCallEngine();
	}

	public void register(ScriptSource source) {
		registry.put(PathUtil.key(source.path), source);
	}

	/**
	 * Keeps the credentials of a feed URL for FeedCall; one without a user leaves those kept.
	 */
	public void register(rsbserver.AuthInfo auth) {
		if (auth.feedUrl != null && (auth.user != null || registry.get(PathUtil.key(auth.feedUrl)) == null)) {
			registry.put(PathUtil.key(auth.feedUrl), auth);
		}
	}

	public void unregister(ScriptSource source) {
		if (registry.get(PathUtil.key(source.path)) != null) {
			registry.remove(PathUtil.key(source.path));
		}
	}

	/**
	 * The name is bound before anything is pushed, so a binding failure leaves every stack
	 * unchanged. A null argument leaves its stack as it is, letting the callee see the caller's
	 * item. state.operationName keeps only the first name executed in this context.
	 */
	public void execute(String func_name, ScriptItem new_input, Operation callback,
			ScriptItem new_output, ScriptItem new_meta) {
		BoundOperation bound = PathUtil
				.bindOperation(this, (String) this.callNames.peek(), func_name);
		try {
			if (new_input != null)
				this.pushInput(new_input);
			if (new_output != null)
				this.pushOutput(new_output);
			if (new_meta != null)
				this.pushMeta(new_meta);

			if (callback != null) {
				pushOperation(callback);
			}

			if (state.operationName == null) {
				state.operationName = func_name;
			}
			bound.invoke(this, true);
		} finally {
			if (new_input != null) {
				this.popInput();
			}
			if (new_output != null) {
				this.popOutput();
			}
			if (new_meta != null) {
				this.popMeta();
			}
			if (callback != null) {
				popOperation();
			}
		}
	}

	public ScriptItem newItem() {
		return new ScriptItem();
	}

	/**
	 * getCallEngine reads the engine back from the render state; it is also registered with the
	 * server context.
	 */
	private void initCallEngine() {
		DefaultCallEngine callEngine = new DefaultCallEngine(new CallEngineBackend(settings), settings);
		state.callEngine = callEngine;
		engine.registerCallEngine(callEngine);

	}

	/**
	 * Internal names beginning with '_' are ignored, as is any name PathUtil rejects with an
	 * RSBException. A removed item also has its name blanked.
	 */
	public void removeItem(String key) {
		try {
			key = PathUtil.normalizeName(key);
			if (key.charAt(0) == '_') {
				return;
			}
			ScriptItem curr_item = (ScriptItem) items().get(key);
			if (curr_item != null) {
				items().remove(key);
				curr_item.name = "";
			}
		} catch (RSBException ex) {
			return;
		}
	}

	public void flushHandler() {
		if (handler != null) {
			handler.handle(this);
		}
	}

	/**
	 * Element 0 is the entry operation from the constructor unless setRootOperation replaced it.
	 */
	public Operation rootOperation() {
		return (Operation) operations.elementAt(0);
	}

	/**
	 * Element 0 is the meta item created by the constructor.
	 */
	public ScriptItem rootMeta() {
		return (ScriptItem) metaStack.elementAt(0);
	}

	public Hashtable items() {
		return items;
	}

	public RSBFeedFormatter formatFeed(String name) {
		return formatters.createFeedFormatter(name, this);
	}

	public RSBFormatter formatter(String name) {
		return formatters.createFormatter(name, this);
	}

	public ScriptItem getItem(String key) {
		return findItem(key);
	}

	/**
	 * An existing item is returned even when its name is internal; only creating a missing item
	 * whose normalized name begins with '_' throws.
	 */
	public ScriptItem getOrCreateItem(String key) {
		key = PathUtil.normalizeName(key);
		ScriptItem curr_item = (ScriptItem) items().get(key);
		if (curr_item == null) {
			if (key.charAt(0) == '_') {
				throw new RSBException("rsb:create_item",
						"Item names starting with the character '_' are reserved for internal items."
								+ "Such items cannot be created.");
			}
			curr_item = new ScriptItem();
			items().put(key, curr_item);
			curr_item.name = key;
		}
		return curr_item;

	}

	/**
	 * Unlike getOrCreateItem, the key is used exactly as given and '_' names are allowed; the
	 * constructor builds the built-in items with it.
	 */
	public ScriptItem getOrCreateInternal(String key) {

		ScriptItem curr_item = (ScriptItem) items().get(key);
		if (curr_item == null) {
			curr_item = new ScriptItem();
			items().put(key, curr_item);
			curr_item.name = key;
		}
		return curr_item;

	}

	public RSBItemFormatter itemFormatter(String name) {

		return formatters.createItemFormatter(name, this);
	}

	/**
	 * Returns null both for unknown names and for names PathUtil rejects.
	 */
	public ScriptItem findItem(String key) {
		try {
			key = PathUtil.normalizeName(key);
			return (ScriptItem) items().get(key);
		} catch (RSBException ex) {
			return null;
		}
	}

	/**
	 * Exact-key lookup with no normalization; uniqueName depends on it.
	 */
	public ScriptItem lookupItem(String key) {
		return (ScriptItem) items().get(key);
	}

	public CallEngine getCallEngine() {
		return state.callEngine;
	}

	public ServerSettings getSettings() {
		return settings;
	}

	public RSBOperation getOperation(String uri) {
		return formatters.createOperation(uri, this);
	}

	public OutputStream getOutputStream() {
		return getOutput();
	}

	/**
	 * Appends 1, 2, 3 and so on to the base name until no item has that exact key. For example,
	 * with "row1" and "row2" present, "row" gives "row3". A null or empty base becomes "_default".
	 * The name is only computed, not stored, so the caller must add the item itself.
	 */
	public String uniqueName(String base_name) {
		String name;
		if (base_name == null || base_name.equals("")) {
			base_name = "_default";
		}
		synchronized (this) {

			int num = 1;

			do {
				name = base_name + (num++);
			} while (this.lookupItem(name) != null);
		}
		return name;

	}

	/**
	 * The child gets fresh items and stacks from the constructor but shares this context's
	 * registry table, so registrations made in either context are visible to both.
	 */
	public ScriptContext createChild(Operation entry_point,
			OutputStream templateStream, OutputStream responseStream) {
		ScriptContext result = new ScriptContext(engine, entry_point,
				templateStream, responseStream);
		result.registry = this.registry;
		return result;
	}

	/**
	 * Builds a new service object on each call; null and unlisted names give null.
	 */
	public Object getService(String name) {
		if (name == null) {
			return null;
		}

		if (name.equals("file.service")) {
			return new FileServiceRouter(this);
		} else if (name.equals("language.service")) {
			return new ServerLanguageService(this);
		} else if (name.equals("http.service")) {

			return new HttpService();
		} else if (name.equals("log.service")) {
			return new LogAdapter(this);
		} else if (name.equals("event.service")) {
			return new EventService(this);
		} else {
			return null;
		}
	}

	// views
	public Operation peekOperation() {
		// Peeking an empty stack throws EmptyStackException; the pop methods below catch that case
		// and return null instead.
		return (Operation) operations.peek();
	}

	public ScriptItem peekInput() {
		return (ScriptItem) inputs.peek();
	}

	public ScriptItem peekMeta() {
		return (ScriptItem) metaStack.peek();
	}

	public ScriptItem peekOutput() {
		return (ScriptItem) outputStack.peek();
	}

	// update
	public Operation popOperation() {
		try {
			return (Operation) operations.pop();
		} catch (EmptyStackException ex) {
			return null;
		}
	}

	public ScriptItem popInput() {
		try {
			return (ScriptItem) inputs.pop();
		} catch (EmptyStackException ex) {
			return null;
		}
	}

	public ScriptItem popMeta() {
		try {
			return (ScriptItem) metaStack.pop();
		} catch (EmptyStackException ex) {
			return null;
		}
	}

	public ScriptItem popOutput() {
		try {
			return (ScriptItem) outputStack.pop();
		} catch (EmptyStackException ex) {
			return null;
		}
	}

	public void parseFormat() {
		ScriptItem curr_item = getOrCreateInternal("_input");
		boolean last_format = false;
		ScriptItem curr_meta = peekMeta();
		try {

			String ua = curr_meta.getValue("data:useragent");
			if (PathUtil.isPhoneAgent(ua)) {
				state.format = "phone";

			}

		} catch (RSBException ex) {
		}
		Vector param_names = curr_item.findAllValues("*");
		for (int pos = 0; pos < param_names.size(); pos++) {
			try {

				String key = (String) param_names.elementAt(pos);
				String value = (String) curr_item.findValues(key, true)
						.elementAt(0);

				if (key.startsWith("@")) {
					last_format = false;
					if (key.equals("@format")) {
						last_format = true;
						key = "@" + value;
					}
					if (key.equals("@html")) {
						state.format = "html";
						continue;
					}
					if (key.equals("@html-x")) {
						state.format = "html";
						PathUtil.setFlag("ex_non_rss", state);
						continue;
					}
					if (key.equals("@info")) {
						state.mode = "info";
						continue;
					}
					// The override is applied only when no method is recorded or the recorded one
					// is POST or GET, and it is stored in lower case.
					if (key.equals("@x-http-method")) {
						String http_method = curr_meta.firstValue(
								"data:httpmethod", false);
						if (http_method == null
								|| http_method.equalsIgnoreCase("post")
								|| http_method.equalsIgnoreCase("get")) {
							curr_meta.setSingleValue("data:httpmethod",
									value.toLowerCase());
						}
						continue;
					}
					if (key.equals("@odata")) {
						state.format = "odata";
						continue;
					}
					if (key.equals("@odataj")) {
						state.format = "odata_json";
						continue;
					}
					if (key.equals("@infoxml")) {
						state.format = "infoxml";
						state.mode = "info";
						continue;
					}
					if (key.equals("@json")) {
						state.format = "json";
						continue;
					}
					if (key.equals("@json-x")) {
						state.format = "json";
						PathUtil.setFlag("ex_non_rss", state);
						continue;
					}
					// The callback name comes from this parameter's value, then a plain callback
					// parameter, then jsonp, else jsonpResponse. For example, @jsonp with an empty
					// value plus callback=cb gives cb.
					if (key.equals("@jsonp") || key.equals("@callback")) {
						state.format = "jsonp";
						if (PathUtil.isEmpty(value)) {
							Vector found = curr_item
									.findValues("callback", true);
							if (found != null) {
								value = (String) found.elementAt(0);
							}
						}
						if (PathUtil.isEmpty(value)) {
							Vector found = curr_item.findValues("jsonp", true);
							if (found != null) {
								value = (String) found.elementAt(0);
							}
						}
						if (PathUtil.isEmpty(value)) {
							value = "jsonpResponse";
						}
						state.jsonpCallback = value;
						continue;
					}
					if (key.equals("@rss")) {
						state.format = "rss";
						continue;
					}
					if (key.equals("@csv")) {
						state.format = "csv";
						continue;
					}
					if (key.equals("@console")) {
						// The console always sends @console: it must not override a format flag
						// that the Hashtable order happened to read first.
						if (state.format == null)
							state.format = "console";
						continue;
					}
					if (key.equals("@csv-x")) {
						state.format = "csv";
						PathUtil.setFlag("ex_non_rss", state);
						continue;
					}
					if (key.equals("@tsv")) {
						state.format = "tsv";
						continue;
					}
					if (key.equals("@tsv-x")) {
						state.format = "tsv";
						PathUtil.setFlag("ex_non_rss", state);
						continue;
					}
					if (key.equals("@ctable")) {
						state.ctable = true;
						continue;
					}
					if (key.equals("@infocon")) {
						state.mode = "info";
						state.format = "infocon";
						continue;
					}
					if (key.equals("@igoogle")) {
						// Only the value info switches to the gadget info format; any other value
						// turns on gadget mode and leaves the format unchanged.
						if (value.equals("info")) {
							state.mode = "info";
							state.format = "googlegadgetinfo";
						} else {
							state.gadgetMode = true;
						}
						continue;
					}
					if (key.equals("@xls")) {
						state.format = "iqy";
						state.mode = "info";
						continue;
					}
					if (key.equals("@xls-x")) {
						state.format = "iqy";
						state.mode = "info";
						PathUtil.setFlag("ex_non_rss", state);
						continue;
					}
					if (key.equals("@atom")) {
						state.format = "atom";
						continue;
					}
					if (key.equals("@csize")) {
						state.csize = value;
						continue;
					}
					if (key.equals("@soap")) {
						state.format = "soap";
						continue;
					}
					if (key.equals("@fmtoptions")) {
						PathUtil.setFlag(value, state);
						continue;
					}
					if (key.equals("@wsdl")) {
						state.mode = "info";
						state.format = "wsdl";
						continue;
					}
					// Keys beginning with @odata other than the two exact ones above fall back to
					// the plain odata format.
					if (key.startsWith("@odata")) {
						state.format = "odata";
						continue;
					}
					if (key.startsWith("@dsdefault")) {
						state.format = "dsdefault";
						continue;
					}
					if (key.equals("@phone")) {
						state.format = "phone";
						continue;
					}
					if (key.equals("@phoneinfo")) {
						state.format = "phoneinfo";
						state.mode = "info";
						continue;
					}
					if (key.equals("@" + FormatOptions.FORMAT_PARAM)) {
						state.formatParam = value;
						continue;
					}
					// Set only when this key came from @format with a value that matched no case
					// above; the raw value becomes the format.
					if (last_format) {

						state.format = value;
						continue;
					}
					// Registers a namespace prefix on _input: @ns:p=uri is parsed as the text
					// xmlns:p=uri, the same text that @xmlns:p=uri gives.
					if (key.startsWith("@ns:")) {
						NamespaceDecl decl = new NamespaceDecl();
						decl.parse("xml" + key.substring(1) + "=" + value);
						if (decl.prefix != null) {
							curr_item.putNamespace(decl.prefix, decl.uri);
						}
						continue;
					} else if (key.startsWith("@xmlns:")) {
						NamespaceDecl decl = new NamespaceDecl();
						decl.parse(key.substring(1) + "=" + value);
						if (decl.prefix != null) {
							curr_item.putNamespace(decl.prefix, decl.uri);
						}
						continue;
					}
					// Unrecognized '@' parameters are cleared from _input; recognized ones skip
					// this step through continue and keep their values.
					curr_item.setValues(key, null);
				}
			} catch (RSBException ex) {
			}
		}

	}

	public void pushOperation(Operation value) {
		operations.push(value);
	}

	public void pushInput(ScriptItem value) {
		inputs.push(value);
	}

	/** A scope is pushed as the input; popInput pops it. */
	public void pushScope(AttributeBag value) {
		pushInput((ScriptItem) value);
	}

	/**
	 * During execute with a callback, the top operation is that callback.
	 */
	public void runOperation(ScriptItem input) {

		peekOperation().process(this, input);
	}

	/**
	 * Uses the bottom operation, whatever callbacks execute has pushed above it.
	 */
	public void runRoot(ScriptItem input) {
		((Operation) operations.elementAt(0)).process(this, input);
	}

	public void pushMeta(ScriptItem value) {
		metaStack.push(value);
	}

	public void pushOutput(ScriptItem value) {
		outputStack.push(value);
	}

	/**
	 * Replaces the bottom entry in place, leaving any operations pushed above it.
	 */
	public void setRootOperation(Operation root_op) {
		operations.setElementAt(root_op, 0);
	}

	public void setLevel(int value) {
		this.level = value;
	}

	public void setOutputStream(OutputStream value) {
		setOutput(value);
	}

	public void setOutput(OutputStream value) {
		this.output = value;
	}

	public OutputStream getOutput() {
		return output;
	}

	public RenderState getState() {
		return state;
	}

	/**
	 * Besides storing the item, this records the name in state.itemNames. Unlike getOrCreateItem,
	 * it applies no normalization or '_' check and replaces any existing entry.
	 */
	public void putItem(String key, ScriptItem value) {
		state.itemNames.add(key);
		items.put(key, value);

	}
}
