package GalteDex;

/**
 * One entry of a directory listing.
 */
public class FileInfo {
	public String name;
	public String fullPath;
	// "file" or "dir"
	public String type;
	public String ctime;
	public String atime;
	public String mtime;
	public String attributes;
	public long size;
	// The modified time in ms, so the guid changes when the file does.
	public long guidSuffix;
}
