package GalteDex;

import java.io.File;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * The engine as the console, the servlets, the timers and the scheduler use it: streams, input,
 * calls and events over one lazily created context.
 */
public class RsbEngineBridge extends RsbEngine {
	/** The context of this engine; getContext() gives the same. */
	public RSBContext runtime = null;
	ResponseHandler handler = new ResponseHandler();
	OutputStream responseStream = null;
	OutputStream templateStream = null;
	RSBItem[] lastResult = null;

	public RsbEngineBridge(String root, String lib) {
		super(root, lib);
	}

	public RsbEngineBridge() {
		super(null, null);
	}

	public RSBContext getContext() {
		if (runtime == null)
			runtime = createContext(handler, templateStream, responseStream);
		return runtime;
	}

	ScriptContext scriptContext() {
		return ((ContextAdapter) getContext()).getContext();
	}

	public void setResponseStream(OutputStream os) {
		responseStream = os;
		if (runtime != null)
			scriptContext().setOutputStream(os);
	}

	public void setTemplateStream(OutputStream os) {
		templateStream = os;
		if (runtime != null)
			scriptContext().outStream = os;
	}

	public void setInput(Hashtable input) {
		executeWithParams(getContext(), input);
	}

	public void setInput(HttpServletRequest request) {
		executeRequest(getContext(), RequestScope.current().getSystemInfo());
	}

	/**
	 * The OData parts of the request as rsbDataServices reads them (RequestProcessor).
	 */
	public void setOdataInput(HttpServletRequest request) {
		executeOperation(getContext(), RequestScope.current().getSystemInfo());
	}

	/**
	 * Runs an operation, script or feed and writes its items; in info mode writes its info. An
	 * RSBException or RsbStackTraceException is written through the writer (which may rethrow it).
	 */
	public void call(String name) {
		ScriptContext sc = scriptContext();
		handler.reset();
		try {
			if ("info".equals(sc.state.mode))
				handler.info(sc, name);
			else {
				sc.execute(name, null, null, null, null);
				handler.end(sc);
			}
		} catch (RSBException e) {
			handler.error(sc, e);
		} catch (RsbStackTraceException e) {
			// An operation's own check (schedulerStart without url...) answers as any other error.
			handler.error(sc, new RSBException("system", ConnectionException.describe(e)));
		}
	}

	public RSBItem createItem() {
		return getContext().createItem();
	}

	String eventPath(String event) {
		return getBaseDir() + "events" + File.separator + event + ".rsb";
	}

	/**
	 * Event scripts live in the events folder of the app root: events/NAME.rsb.
	 */
	public boolean checkEventExists(String event) {
		return new File(eventPath(event)).isFile();
	}

	/**
	 * Runs the event script with the given input and keeps the items it pushes for getLastResult;
	 * on failure the last result is null. An app without the event's script has nothing to run.
	 */
	public void callEventSync(String event, RSBItem input) {
		lastResult = null;
		if (!checkEventExists(event))
			return;
		final Vector items = new Vector();
		final RSBContext ctx = createContext(new ResponseHandler(), null, null);
		try {
			ctx.call(eventPath(event), input, new RSBCallback() {
				public void fireItem(RSBItem item) {
					RSBItem copy = ctx.createItem();
					copy.copyFrom(item);
					items.add(copy);
				}
			});
			lastResult = (RSBItem[]) items.toArray(new RSBItem[items.size()]);
		} catch (Exception e) {
			logException("Event " + event + " failed.", e);
		}
	}

	public RSBItem[] getLastResult() {
		return lastResult;
	}

	public void logException(String msg, Exception e) {
		getEnvironment().logError(msg, e);
	}

	public void logRequest() {
		ScriptContext sc = scriptContext();
		if ("true".equalsIgnoreCase(sc.state.logOperation))
			logMessage(sc.state.source, "request", "" + sc.state.operationName);
	}

	public void logMessage(String source, String cat, String msg) {
		getEnvironment().log(source, cat, msg);
	}
}
