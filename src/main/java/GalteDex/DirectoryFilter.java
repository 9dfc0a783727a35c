package GalteDex;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filename filter that accepts any directory whose name matches
 * the pattern.
 */
class DirectoryFilter implements FilenameFilter {

	/**
	 * Stored filter reference.
	 */
	private String pattern = "*";
	
	/**
	 * Create a new filter that accepts any directory name.
	 */
	public DirectoryFilter() {
	}
	
	/**
	 * Create a new filter that accepts only directory names that
	 * match the supplied file glob pattern.
	 * 
	 * @param pattern The file glob expression.
	 */
	public DirectoryFilter(String pattern) {
		this.pattern = pattern;
	}
	
	/**
	 * Both conditions must hold. The directory check reads the file system at call time, and the
	 * default "*" pattern accepts every directory.
	 */
	public boolean accept (File directory, String filename) {
		// Ensure it is a directory matching our filter.
		return new File(directory.getAbsolutePath(), filename).isDirectory() && PathUtil.matchesPattern (filename, pattern);
	}
}
