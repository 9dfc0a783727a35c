/*
 * Extends the BelvoMex file service contract with further file-system operations on string paths,
 * most of which take an extra string of flags or options for implementations to interpret.
 */
package GalteDex;

import java.io.IOException;

import belvomex.RSBFileService;

public interface FileServiceExt extends RSBFileService {

	public void move(String path, String target, String flags);

	public void delete(String path, String flags) throws IOException;

	public void makeDir(String path, String flags) throws IOException;

	public FileInfo[] listFiles(String root, String expression, String options) throws IOException;

	public boolean exists(String path, String options);

	public String getEntryType(String path, String options) throws IOException;
	
	public String getParentDirName(String path);

	public void copy(String path, String target, String flags) throws IOException;

}
