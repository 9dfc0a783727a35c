package belvomex.fileops;

import GalteDex.FileInfo;
import GalteDex.FileServiceExt;
import GalteDex.FileServiceRouter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/**
 * Operation to delete the files or directories.
 */
public class Delete implements RSBOperation {
	
	RSBContext context;
	
	/**
	 * Returns the operation info required by rsb.
	 */
	public String info()
	{
		return
		"<rsb:info desc='Deletes a file or directory.'>" +
			"<ns prefix='file' name='http://fileops.example/ns?FileOps/2.0'/>" +
			"<input name=file desc='The name of the file or directory to be deleted.' required=true/>" +
			"<output name=file desc='The name of the file or directory that got deleted.'/>" +
		"</rsb:info>";
	}

	/**
	 * Deletes the file specified by the user.
	 * 
	 */
	public void exec(RSBContext context) 
	{
		// Set the context
		this.context = context;

		// Set the file service
		FileServiceExt fs = (FileServiceRouter) context.getService("file.service");
		
		String path = "";
		try
		{
			path =  context.mapPath(context.getInput("file"));
			path = FileOpsUtils.reencode(path, "utf-8");
		}catch(UnsupportedEncodingException e){
			throw new RSBException("file:delete", FileOpsUtils.exceptionMessage(e));
		}
		String pathType = "";
		
		// if the path does not exist then return failure
		try
		{
			if(!fs.exists(path, ""))
			{
				FileOpsUtils.fail("The specified file or directory \"" + path + "\" could not be found.");
			}
			else
			{
				pathType = fs.getEntryType(path, "");
			}
		}catch(IOException e)
		{
			throw new RSBException("file:delte", FileOpsUtils.exceptionMessage(e));
		}
			
		// if the path is a file then  delete the file. Otherwise delete the directory
		if(pathType.equals("file"))
		{	
			try
			{
				fs.delete(path, "");
				context.setOutput("file", path);
				context.pushItem("File delete.", "Deleted file \"" + path + "\".");
			}catch(IOException e)
			{
				FileOpsUtils.fail("The specified file \"" + path + "\" could not be deleted.");
			}
				
		}else if(pathType.equals("dir"))
		{
			// The contents must go first so that the final delete targets an empty directory.
			deleteDirectory(path);
			try{
				fs.delete(path, "");
				context.setOutput("file", path);
				context.pushItem("Directory delete", "Deleted directory \"" + path +"\".");
			}catch(IOException e)
			{
				FileOpsUtils.fail("The specified directory \"" + path + "\" could not be deleted.");
			}
		}
	}
	
	/**
	 * Empties a directory bottom-up: its files first, then each subdirectory's contents, then the
	 * now-empty subdirectories. exec removes the top directory itself afterwards.
	 */
	private void deleteDirectory(String path)
	{
		FileServiceExt fs = (FileServiceRouter) context.getService("file.service");
		
		try{
			// Delete all the files from the path
			deleteEntries(fs.listFiles(path, "*", "file"));
			
			// Get all the dir from the path.
			FileInfo[] children = fs.listFiles(path, "*", "dir");
			
			// Call delete directory on all the dirs in the path
			for(int i=0; i<children.length; i++)
			{
				deleteDirectory(children[i].fullPath);
			}
			
			// Delete the child directories of the path
			deleteEntries(fs.listFiles(path, "*", "dir"));
		}catch(IOException e)
		{
			throw new RSBException("file:delete", FileOpsUtils.exceptionMessage(e));
		}
	}
	
	/**
	 * Delete all the entries in the list.
	 * @param entries
	 */
	private void deleteEntries(FileInfo[] entries)
	{
		FileServiceExt fs = (FileServiceRouter) context.getService("file.service");
		
		// For all the entry delete the file.
		for(int j=0; j<entries.length; j++)
		{
			// Get the fileInfo object for the entry.
			FileInfo currentEntry = entries[j];
			// Only changes the wording of the pushed message.
			boolean isDir = currentEntry.type.equals("dir") ? true : false;
			
			try{
				// Delete the entry
				fs.delete(currentEntry.fullPath, "");
				// Each deletion overwrites the "file" output; after a directory delete, exec sets
				// it back to the top path.
				context.setOutput("file", currentEntry.fullPath);
				context.pushItem(currentEntry.fullPath, "Deleted " + (isDir ? "directory " : "file \"") + currentEntry.fullPath + "\".");
			}catch(IOException e)
			{
				FileOpsUtils.fail("The specified directory \"" + currentEntry.fullPath + "\" could not be deleted.");
			}
		}
	}
}
