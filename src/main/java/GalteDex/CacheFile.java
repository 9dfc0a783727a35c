package GalteDex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Where rsb:cache keeps what it caught: in memory under a key (for minutes, -1 for ever) or in a
 * file.
 */
public class CacheFile {
	private static Hashtable memory = new Hashtable();
	private String key;
	private long expires = Long.MAX_VALUE;
	private String path;

	public CacheFile(String key, int minutes, String priority) {
		this.key = key;
		if (minutes >= 0)
			expires = System.currentTimeMillis() + minutes * 60000L;
	}

	public CacheFile(String path, ScriptContext context) {
		this.path = path;
	}

	public void store(Object data) throws IOException {
		if (path == null) {
			memory.put(key, new Object[] { Long.valueOf(expires), data });
			return;
		}
		File f = new File(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		Files.write(f.toPath(), (byte[]) data);
	}

	/** What is kept under key, null when nothing is or it has expired. */
	public static Object lookup(String key) {
		Object[] entry = (Object[]) memory.get(key);
		if (entry == null)
			return null;
		if (System.currentTimeMillis() >= ((Long) entry[0]).longValue()) {
			memory.remove(key);
			return null;
		}
		return entry[1];
	}
}
