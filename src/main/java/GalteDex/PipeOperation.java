/*
 * Represents the deprecated rsb:pipe keyword: constructing it throws a ScriptError and executing
 * it throws an RSBException, both directing scripts to rsb:call.
 */
package GalteDex;

import belvomex.RSBException;

public class PipeOperation extends ScriptNode implements ScriptKeyword,
		Operation {
	@Override
	public void execute(ScriptContext context) {
		throw new RSBException("deprecate",
				"The rsb:pipe keyword has been deprecated. Please change the script to use rsb:call.");
	}

	public PipeOperation(ScriptRoot root) {

		throw new ScriptError("deprecate",
				"The rsb:pipe keyword has been deprecated. Please change the script to use rsb:call.",
				location);

	}

}
