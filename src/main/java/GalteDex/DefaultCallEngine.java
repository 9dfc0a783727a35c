package GalteDex;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBFeedFormatter;
import belvomex.RSBFormatter;
import belvomex.RSBItemFormatter;
import belvomex.RSBOperation;

/**
 * Finds component classes on the class path and in the saved jars (the lib dir), and the
 * operations of imported script libraries. Kinds: 1 operation, 2 formatter, 3 item formatter,
 * 4 feed formatter.
 */
public class DefaultCallEngine implements CallEngine {
	Vector jars = new Vector();
	ClassLoader loader = null;
	Hashtable scripts = new Hashtable();

	public DefaultCallEngine(CallEngineBackend backend, ServerSettings settings) {
	}

	public void saveEntry(String jarPath, String alias, String passphrase) {
		jars.add(jarPath);
		loader = null;
	}

	public ComponentEntry findEntry(String name, int kind) {
		ComponentEntry entry = (ComponentEntry) scripts.get(name);
		if (entry != null)
			return (kind == 1) ? entry : null;
		try {
			Class cls = Class.forName(name, false, classLoader());
			Class[] kinds = { RSBOperation.class, RSBFormatter.class, RSBItemFormatter.class, RSBFeedFormatter.class };
			if (!kinds[kind - 1].isAssignableFrom(cls))
				return null;
			entry = new ComponentEntry();
			entry.componentClass = cls;
			return entry;
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/**
	 * Registers each operation of the library as prefix:name (or name without a prefix) and as
	 * file.name, the library's file name without its extension (as ScriptOperation names it).
	 */
	public void importLibrary(String lib, String ns, String prefix) {
		ScriptParser parser = new ScriptParser(lib);
		parser.strict = false;
		parser.parse();
		if (!(parser.root instanceof ScriptDocument))
			return;
		String file = new File(lib).getName();
		if (file.lastIndexOf('.') != -1)
			file = file.substring(0, file.lastIndexOf('.'));
		for (int i = 0; i < parser.root.operations.size(); i++) {
			ScriptOperationDef def = (ScriptOperationDef) parser.root.operations.elementAt(i);
			ComponentEntry entry = new ComponentEntry();
			entry.scriptFile = lib;
			entry.scriptName = def.name;
			scripts.put(prefix == null ? def.name : prefix + ":" + def.name, entry);
			scripts.put(file + "." + def.name, entry);
		}
	}

	public ClassLoader classLoader() {
		if (loader == null) {
			URL[] urls = new URL[jars.size()];
			try {
				for (int i = 0; i < urls.length; i++)
					urls[i] = new File((String) jars.get(i)).toURI().toURL();
			} catch (Exception e) {
				urls = new URL[0];
			}
			loader = urls.length == 0 ? getClass().getClassLoader() : new URLClassLoader(urls, getClass().getClassLoader());
		}
		return loader;
	}
}
