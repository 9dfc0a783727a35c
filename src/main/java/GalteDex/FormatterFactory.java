/*
 * Gives ScriptContext create* names for the ComponentLoader's load* methods, each of which passes
 * the reference and context straight through.
 */
package GalteDex;

import belvomex.RSBFeedFormatter;
import belvomex.RSBFormatter;
import belvomex.RSBItemFormatter;
import belvomex.RSBOperation;

/**
 * The ComponentLoader under the names ScriptContext uses.
 */
public class FormatterFactory extends ComponentLoader {
	/**
	 * Each method returns whatever the matching load method returns.
	 */
	public RSBFeedFormatter createFeedFormatter(String ref, ScriptContext ctx) { return loadFeedFormatter(ref, ctx); }

	public RSBFormatter createFormatter(String ref, ScriptContext ctx) { return loadFormatter(ref, ctx); }

	public RSBItemFormatter createItemFormatter(String ref, ScriptContext ctx) { return loadItemFormatter(ref, ctx); }

	public RSBOperation createOperation(String ref, ScriptContext ctx) { return loadOperation(ref, ctx); }
}
