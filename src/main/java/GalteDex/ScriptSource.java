package GalteDex;

import java.io.File;

/**
 * The file a script (or one operation of a library) comes from, with its rsb:info markup.
 */
public class ScriptSource {
	public String path;
	public String scriptName;
	public String title = "";
	String info = "";

	public ScriptSource(String path) {
		this.path = path;
		this.scriptName = new File(path).getName();
	}

	/** The rsb:info markup, "" when there is none. */
	public String describe() {
		return info;
	}
}
