package GalteDex;

import belvomex.RSBException;

/**
 * Writes a call's items to the response. Two shapes: the console and binary writers take
 * configure / writeItem (and flushOutput at the end); the feed writers take writeStart /
 * writeEntry / writeEnd. Both write errors.
 */
interface ResponseWriter {
	public void writeError(ScriptContext sc, RSBException rsbError);

	default void configure(ScriptContext sc) {}

	default void writeItem(ScriptContext sc, AttributeBag item) {}

	default void writeStart(ScriptContext sc) {}

	default void writeEntry(ScriptContext sc, AttributeBag item) {}

	default void writeEnd(ScriptContext sc) {}
}
