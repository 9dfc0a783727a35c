/*
 * Maps each file call onto java.io or java.nio for one path string, turning file: URIs into Files
 * first; flags arrive as letter strings tested with indexOf. Methods without a throws clause still
 * raise IOException unchecked through sneakyThrow, so their callers must catch it themselves.
 */
package GalteDex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.Vector;

/**
 * The file service for local paths and file: URIs, over java.io and java.nio. Flags: "r" read,
 * "w" write, "+" append, "f" force (create missing folders, overwrite on copy and move).
 */
public class NativeFileServiceImpl implements FileServiceExt {

	public NativeFileServiceImpl(ScriptContext sc) {
	}

	private static File file(String path) {
		// A file: path must be an absolute file URI, or URI.create and the File constructor throw
		// IllegalArgumentException.
		return path.startsWith("file:") ? new File(URI.create(path)) : new File(path);
	}

	public InputStream open(String path, String options, boolean throwNotFound) throws IOException {
		return new FileInputStream(file(path));
	}

	public OutputStream openWrite(String path, String options, boolean truncate) throws IOException {
		File f = file(path);
		// The absolute form gives a bare name the working folder as its parent; only a root path
		// has none.
		if (options.indexOf('f') != -1 && f.getAbsoluteFile().getParentFile() != null)
			f.getAbsoluteFile().getParentFile().mkdirs();
		// Appends only for '+' without truncate; every other case overwrites the file.
		return new FileOutputStream(f, options.indexOf('+') != -1 && !truncate);
	}

	public void move(String source, String target) {
		move(source, target, "");
	}

	public void move(String source, String target, String flags) {
		try {
			// Without 'f' an existing target makes the move fail with FileAlreadyExistsException.
			CopyOption[] opts = flags.indexOf('f') != -1 ? new CopyOption[] {StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0];
			Files.move(file(source).toPath(), file(target).toPath(), opts);
		} catch (IOException e) {
			// Move's callers declare nothing but catch IOException.
			throw sneakyThrow(e);
		}
	}

	public void copy(String source, String target, String flags) throws IOException {
		CopyOption[] opts = flags.indexOf('f') != -1 ? new CopyOption[] {StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0];
		Files.copy(file(source).toPath(), file(target).toPath(), opts);
	}

	public void delete(String path) {
		try {
			delete(path, "");
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public void delete(String path, String flags) throws IOException {
		// A missing path or a non-empty folder makes Files.delete throw.
		Files.delete(file(path).toPath());
	}

	public void createDir(String path) {
		try {
			makeDir(path, "");
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public void makeDir(String path, String flags) throws IOException {
		// With 'f' missing ancestors are made and an existing folder is accepted; without it the
		// parent must exist and the folder must not.
		if (flags.indexOf('f') != -1)
			Files.createDirectories(file(path).toPath());
		else
			Files.createDirectory(file(path).toPath());
	}

	// The last segment of the string as given, wildcards included.
	public String getFileName(String path) throws IOException {
		return PathUtil.getFileName(path);
	}

	public long getLastModified(String path) {
		File f = file(path);
		// File.lastModified returns 0 for a missing file, so absence is reported as
		// FileNotFoundException instead.
		if (!f.exists())
			throw sneakyThrow(new FileNotFoundException(path));
		return f.lastModified();
	}

	public boolean exists(String path, String options) {
		return file(path).exists();
	}

	public String getEntryType(String path, String options) throws IOException {
		File f = file(path);
		// A missing path is neither, which gives the empty string.
		return f.isDirectory() ? "dir" : f.isFile() ? "file" : "";
	}

	// The parent folder's name.
	public String getParentDirName(String path) {
		return file(path).getParent();
	}

	public FileInfo[] listFiles(String path, String mask, String type) throws IOException {
		File dir = file(path);
		String[] names = dir.list();
		// File.list returns null when the path is not a readable folder.
		if (names == null)
			throw new IOException("Unable to list directory \"" + path + "\".");
		Vector list = new Vector();
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			// Anything that is not a folder counts as a file for the type filter.
			String t = f.isDirectory() ? "dir" : "file";
			if ((type.equals("all") || type.equals(t)) && PathUtil.matchesPattern(names[i], mask))
				list.add(describe(f, t));
		}
		FileInfo[] result = new FileInfo[list.size()];
		list.copyInto(result);
		return result;
	}

	private static FileInfo describe(File f, String type) throws IOException {
		BasicFileAttributes a = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
		FileInfo info = new FileInfo();
		info.name = f.getName();
		info.fullPath = f.getPath();
		info.type = type;
		info.size = a.size();
		info.ctime = new DateTime(new Date(a.creationTime().toMillis())).format("s");
		info.atime = new DateTime(new Date(a.lastAccessTime().toMillis())).format("s");
		info.mtime = new DateTime(new Date(a.lastModifiedTime().toMillis())).format("s");
		// Four flags; for example a readable, writable, visible file gives -rw-.
		info.attributes = (f.isDirectory() ? "d" : "-") + (f.canRead() ? "r" : "-") + (f.canWrite() ? "w" : "-") + (f.isHidden() ? "h" : "-");
		info.guidSuffix = a.lastModifiedTime().toMillis();
		return info;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original exception leaves unchanged; the
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
