package GalteDex;

import belvomex.RSBFileService;

/**
 * Adds writing, copying, appending, listing, reading and moving files to RSBFileService.
 */
public interface FileServiceExt extends RSBFileService {

	public void writeFile(String path, String expression, String value);

	public void copyFile(String path, String target);

	public void appendFile(String path, String value);

	public FileInfo[] listFiles(String root, String expression, String options);

	public boolean exists2(String path, String file_name);

	public String readText(String path, String codepage);
	
	public String readAll(String path);

	public void moveFile(String path, String target, String move_peers);

}
