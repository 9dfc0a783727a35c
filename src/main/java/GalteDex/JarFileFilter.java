package GalteDex;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the *.jar files of the engine's lib directory.
 */
class JarFileFilter implements FilenameFilter {
	JarFileFilter(RsbEngine engine) {
	}

	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".jar");
	}
}
