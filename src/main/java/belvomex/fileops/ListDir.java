package belvomex.fileops;

import GalteDex.FileInfo;
import GalteDex.FileServiceExt;
import GalteDex.FileServiceRouter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

/**
 * Operation to list files and directories in a given path, optionally
 * applying recursive directory traversal.
 */
public class ListDir implements RSBCallback, RSBOperation {
	
	// The rsb context.
	private RSBContext context;
	
	// Whether to include files or directories in the output.
	private boolean includeFiles = true;
	private boolean includeDirs = true;
	private boolean recurse = false;
	
	// The filtering mask.
	private String mask = "*";
	
	public String info() {
		
		return
		"<rsb:info desc='Lists the files and directories in the specified path.'>" +
			"<ns prefix='file' name='http://fileops.example/ns?FileOps/2.0'/>" +
			"<input name='path' desc='The path whose directories and files will be listed.' default='.' required=true/>" +
			"<input name='mask' desc='The pattern that will be used for filtering the result entries.' default='*'/>" +
			"<input name='recurse' desc='To list entries recursively.' default='false' values='false,true'/>" +
			"<input name='fileordir' desc='To list only files or directories.' default='all' values='all,files,dirs'/>" +
			"<output name='fullname' desc='The full path of the file or directory in the current entry.'/>" +
			"<output name='name' desc='The name of the file or directory in the current entry.'/>" +
			"<output name='mtime' desc='The time at which the file or directory in the current entry was written to.'/>" +
			"<output name='extension' desc='The extension of the entry.'/>" +
			"<output name='size' desc='The size of the file in bytes.'/>" +
			"<output name='isdir' desc='Whether the entry is a file or directory.'/>" +
		"</rsb:info>";
	}
	
	/**
	 * Lists files and directories for a specified path. 
	 * The files and directories information is returned as a set of items that is pushed to belvomex console.
	 * 
	 * @param context
	 */
	public void exec(RSBContext context) {
		
		this.context = context;
		
		FileServiceExt fs = (FileServiceRouter) context.getService("file.service");
		
		String path;
		try{
			path = context.mapPath(context.getInput("path"));
			path = FileOpsUtils.reencode(path, "utf-8");
		}catch(UnsupportedEncodingException e){
			throw new RSBException("file:listDir", FileOpsUtils.exceptionMessage(e));
		}
		
		String fileordir = context.getInput("fileordir");
		
		// Check whether to list only dir or files or both
		if (fileordir == null) fileordir = "";
		// "all", null or any other value keeps both files and directories.
		if (fileordir.equals("files"))
		{
			includeDirs = false;
		} else if (fileordir.equals("dirs"))
		{
			includeFiles = false;
		}
		
		
		mask = context.getInput("mask");
		
		recurse = RSBUtils.getAsBool(context.getInput("recurse"));
		
		// Check whether the source path contains '*' or '?'
		if (path.indexOf("*") != -1 
				|| path.indexOf("?") != -1)
		{
			//If the path contains '*' or '?' and mask is also set
			if (mask != null && !mask.equals("*"))
			{
				FileOpsUtils.fail("Mask cannot be repeated both as part of the source path and as an input attribute.");
			} 
			
			//If the path contains '*' or '?' and mask is not set
			else
			{
				String tmpPath =  context.getInput("path");
				
				//Check if path ends with '/' then remove it
				if(tmpPath.endsWith(File.separator)){
					tmpPath = tmpPath.substring(0, tmpPath.length()-1);
				}
				
				//Find the last File.Separator and get parent path
				int index = tmpPath.lastIndexOf(File.separator);
				
				if (index != -1)
				{
					path = tmpPath.substring(0, index);
					path = context.mapPath(path);
					mask = tmpPath.substring(index + 1);
				}
				else
				{
					// Without a separator there is no parent to list, so a bare pattern is
					// rejected.
					FileOpsUtils.fail("Can't find parent path and mask");
				}
			}
		}
			
		try
		{
			// Check if path exist or not. Also check whether path is dir or not
			if (!fs.exists(path, ""))
			{
				FileOpsUtils.fail("The source path \"" + path + "\" specified does not exist.");
			} else if(!fs.getEntryType(path, "").equals("dir"))
			{
				FileOpsUtils.fail("The source path \"" + path + "\" specified is not a valid directory.");
			}
			
			listEntries(path, fs);
			
		} catch (IOException e) {
			FileOpsUtils.failWith(e, "Unable to list directory \"" + path + "\". Error: " + FileOpsUtils.exceptionMessage(e) + ".");
		}
	}

	/**
	 * Required by RSBCallback; items passed in are ignored.
	 */
	public void fireItem(RSBItem item) {}

	/**
	 * Traverse all the item in given path using a combination of recursion and list call.
	 * 
	 * @param pathString
	 * @param fs
	 */
	private void listEntries(String pathString, FileServiceExt fs) throws IOException {
		
		// In each directory, files are pushed before directories, then every subdirectory is
		// visited depth-first.
		if(includeFiles)
			pushEntries(fs.listFiles(pathString, mask, "file"));
		
		if (includeDirs)
			pushEntries(fs.listFiles(pathString, mask, "dir"));
		
		// If recursing, traverse all subdirectories.
		if (recurse) {
			
			// Get the list of directories.
			FileInfo dirs[] = fs.listFiles(pathString, "*", "dir");
			
			// recurse into each subdirectory.
			if (dirs!=null) {
				for (int i=0;i<dirs.length;i++) {
					listEntries(dirs[i].fullPath, fs);
				}
			}
		}
		
	}
	
	/**
	 * Pushes the files and directories that are either returned by calling list function 
	 * or retrieved from the recursive call. 
	 * 
	 * @param entries
	 */
	private void pushEntries(FileInfo [] entries) {
		
		if (entries==null) return;
		
		for (int i=0;i<entries.length;i++) {
			// Every output is assigned on each pass, so none keeps the previous entry's value.
			context.setOutput("name", entries[i].name);
			context.setOutput("fullname", entries[i].fullPath);
		
			String extension = "";
			int index = entries[i].name.lastIndexOf('.');
			// The extension keeps the dot and only the last one counts: "a.tar.gz" gives ".gz",
			// "README" gives "", ".profile" gives ".profile".
			if (index>=0) extension = entries[i].name.substring(index);
			
			context.setOutput("extension", extension);
			context.setOutput("ctime", entries[i].ctime);
			context.setOutput("atime", entries[i].atime);
			context.setOutput("mtime", entries[i].mtime);
			context.setOutput("attributes", entries[i].attributes);

			// Anything that is not a file reports size "0".
			context.setOutput("size", entries[i].type.equals("file") ? ""+entries[i].size: "0");
			context.setOutput("isdir", entries[i].type.equals("dir") ? "true":"false");
			// The guid joins the full path and guidSuffix with "-".
			context.setOutput("rss:guid", entries[i].fullPath + "-" + entries[i].guidSuffix);
			
			context.pushItem(entries[i].fullPath, entries[i].name + (entries[i].type.equals("dir") ? " (directory)" : " (file)"));
		}
	}
}
