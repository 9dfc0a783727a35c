package GalteDex;

import java.util.Vector;

import belvomex.RSBException;

/**
 * The sqlite cache format, which rsb:cache refuses in this version.
 */
public class SqliteCache {
	public static void replay(ScriptContext context, Vector records, String path, String table) {
		restore(context, path, table);
	}

	public static void restore(ScriptContext context, String path, String table) {
		throw new RSBException("rsb:cache", "Java version doesn't support Sqlite cache format.");
	}
}
