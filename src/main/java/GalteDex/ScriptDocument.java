package GalteDex;

/**
 * The root of a script or library file (not a template); its named rsb:script sections are operations.
 */
public class ScriptDocument extends ScriptRoot {
	public ScriptDocument(ScriptSource source) {
		super(source);
	}
}
