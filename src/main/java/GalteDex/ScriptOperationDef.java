package GalteDex;

/**
 * An operation of a script library: a named rsb:script section, called as an operation.
 */
public class ScriptOperationDef {
	public String name;
	private ScriptSource script;
	private ScriptSection section;

	public ScriptOperationDef(String name, ScriptSource script, ScriptSection section) {
		this.name = name;
		this.script = script;
		this.section = section;
	}

	public ScriptSource getScript() {
		return script;
	}

	public void run(ScriptContext context) {
		section.runBody(context);
	}
}
