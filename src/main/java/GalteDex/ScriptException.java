package GalteDex;

import belvomex.RSBException;

/**
 * An error raised by a script or found in it: a code (the keyword at parse time, the user's code
 * at run time), a message and details; the node it points at is not kept.
 */
public class ScriptException extends RSBException {

	public ScriptException(String code, String message, ScriptNode at) {
		super(code, message);
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
