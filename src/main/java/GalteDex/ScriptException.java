package GalteDex;

import belvomex.RSBException;

/**
 * An error raised by a script or found in it: a code (the keyword at parse time, the user's code
 * at run time), a message, details, and the node it points at.
 */
public class ScriptException extends RSBException {
	private String details;
	public ScriptNode at;

	public ScriptException(String code, String message, ScriptNode at) {
		super(code, message);
		this.at = at;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getDetails() {
		return details;
	}
}
