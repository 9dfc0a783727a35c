package belvomex.fileops;

import GalteDex.FileInfo;
import GalteDex.FileServiceExt;
import GalteDex.FileServiceRouter;
import GalteDex.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

/**
 * Operation to copy files.
 */
public class Copy implements RSBOperation
{
	/**
	 * These fields live on the instance and keep their values between calls, so exec reassigns
	 * each one it depends on.
	 */
	String sourcePath = null;
	String mask = null;
	boolean sourceIsFile = false;
	boolean force = false;
	boolean recurse = false;
	RSBContext context = null;
	FileServiceExt fileService = null; 
	
	/**
	 * Returns the operation info required by rsb.
	 */
	public String info()
	{
		return
		"<rsb:info desc='Copies a file or directory to the path specified.'>" +
		"<ns prefix='file' name='http://fileops.example/ns?FileOps/2.0'/>" +
		"<input name=force desc='If force is set to true, the operation will create missing directories.' values='true,false' def='true'/>" +
		"<input name=source desc='The name of the file to be copied.' required=true/>" +
		"<input name=destination desc='The name of the file after copying.' required=true/>" +
		"<input name=mask desc='The pattern that will be used to select the entries to be copied.' default='*'/>" +
		"<input name=recurse desc='Recursively copy files and directories. In this case the destination is assumed to be a directory.' values='false,true' defaul='false'/>" +
		"<output name=source desc='The full path of the source file.'/>" +
		"<output name=destination desc='The full path of the destination file.'/>" +
		"</rsb:info>";
	}

	/**
	 * Executes the copy file operation.
	 * @param context 
	 */
	public void exec(RSBContext context)
	{
		this.context = context;
		// Cleared on every run because only the existing-file branch sets it.
		sourceIsFile = false;

		// set the force parameter.
		force = RSBUtils.getAsBool(context.getInput("force"));
		recurse = RSBUtils.getAsBool(context.getInput("recurse"));
		
		
		// map and re-encode the copy-from and copy-to path.
		String source;
		String destination;
		try{
			source = context.mapPath(context.getInput("source"));
			source = FileOpsUtils.reencode(source, "utf-8");
			destination = context.mapPath(context.getInput("destination"));
			destination = FileOpsUtils.reencode(destination, "utf-8");
		} catch(UnsupportedEncodingException e){
			throw new RSBException("file:copy", FileOpsUtils.exceptionMessage(e));
		}
		
		// initialize the mask parameter
		mask = context.getInput("mask");
		
		// set the file service for this to run
		FileServiceExt fs = (FileServiceRouter) context.getService("file.service");
		fileService = fs;
		

		// if the from and the to path are the same then display error
		if (source.equals(destination))
		{
			FileOpsUtils.fail("The source path must be different from the destination.");
		}
		
		// Check whether the source path contains '*' or '?'
		if(source.indexOf("*")!= -1 || source.indexOf("?")!= -1){
			
			// If the source path contains '*' or '?' and mask is also set
			if(mask != null && !mask.equals("*")) {
				FileOpsUtils.fail("Mask cannot be repeated both as part of the source path and as an input attribute.");
			} 
			// If the source path contains '*' or '?' and mask is not set
			else {
				sourcePath = source;
				String sourceParent = sourcePath;
				int index = sourceParent.lastIndexOf(File.separator);
				if(index != -1) {
					sourceParent = sourceParent.substring(0,index);
				}
				sourcePath = sourceParent;
				try {
					mask = fs.getFileName(source);
				} catch (IOException e) {
					throw new RSBException("file:copy", "Could not get source mask"); 
				}
			}
		}
		// If source path does not contains '*' and '?'
		else {
			sourcePath = source;
			// Determine whether the source is a file or directory
			try {
				// if the source doesn't exist then display failure
				if(!fs.exists(sourcePath, ""))
				{	
					throw new IOException();
				}else {
					// Determine whether the source is a file or directory
					if(fs.getEntryType(sourcePath, "").equals("file"))
					{
						sourceIsFile = true;
					}
				}
			} catch (IOException e) {
				FileOpsUtils.fail("The source \"" + sourcePath +"\" specified in file copy does not exist." );
			}
		}
		
		// If source is a file
		if(sourceIsFile){
			String destParent = destination;
			// Takes the destination's parent, e.g. "/out/a.txt" gives "/out", so that folder can
			// be checked or created before the copy.
			int index = destParent.lastIndexOf(File.separator);
			if(index != -1){
				destParent = destParent.substring(0,index);
			}
			try {
				// if the destination directory doesn't exist and force is set to true then create the destination folder.
				// else display failure
				if (!fs.exists(destParent, ""))
				{
					if (force)
					{
						fs.makeDir(destParent, "f");
					}
					else
					{
						FileOpsUtils.fail("The destination directory \"" + destParent +"\" does not exist.");
					}
				}
				
				// copy file
				copyFile(sourcePath,destination);
				
			} catch (IOException e) {
				FileOpsUtils.failWith(e, "Unable to copy file \"" + sourcePath + "\" to \"" + destination + "\". Error: " + FileOpsUtils.exceptionMessage(e) + ".");
			}
			
		// if source is a dir
		}else
		{
			try 
			{
				// With recurse, a directory copied into itself would be copied again, one level
				// deeper each time, without end.
				if (recurse && new File(destination).getPath().startsWith(new File(sourcePath).getPath() + File.separator))
				{
					FileOpsUtils.fail("The destination must not be inside the source.");
				}

				// if the destination exists and is a file then display error
				if (fs.getEntryType(destination, "").equals("file") && fs.exists(destination, ""))
				{
					FileOpsUtils.fail("The source specfied can be one or more files which cannot be copied to a single file.");
				}

				// if the destination directory doesn't exist and force is set to true then create the destination folder.
				// else display failure
				if (!fs.exists(destination, ""))
				{
					if (force)
					{
						fs.makeDir(destination, "f");
					}
					else
					{
						FileOpsUtils.fail("The destination directory \"" + destination +"\" does not exist.");
					}
				}

				// copy directory
				copyDirectory(sourcePath,destination);
				
			}catch (IOException e) {
				FileOpsUtils.failWith(e, "Unable to copy directory \"" + sourcePath + "\" to \"" + destination + "\". Error: " + FileOpsUtils.exceptionMessage(e) + ".");
			}
		}
	}

	/**
	 * Copies a File from the source to the destination
	 * 
	 * @param sourceFile
	 * @param destinationFile
	 */
	private void copyFile(String sourceFile, String destinationFile)
	{
		// if the file cannot be overwriten then display error
		try 
		{
			// force also governs overwriting: an existing destination file is replaced only when
			// force is true.
			if((fileService.exists(destinationFile, "") && fileService.getEntryType(destinationFile, "").equals("file")) && !force)
			{
				throw new IOException("Cannot overwrite existing file " +destinationFile);
			}
			else{
				fileService.copy(sourceFile, destinationFile, "f");
				
				context.setOutput("source", sourceFile);
				context.setOutput("destination", destinationFile);
				
				context.pushItem(sourceFile, "File \"" + sourceFile + "\" was copied to \"" + destinationFile + "\" on " + FileOpsUtils.currentDate() + ".");
			}
		} catch (Throwable t) {
			// An IOException raised here escapes undeclared and is still caught by the IOException
			// handlers in exec, which report it through failWith.
			throw rethrow(t);
		} 
	}

	/**
	 * Copies a directory(along with its files and subdirectories) from the source to the destination
	 * 
	 * @param sourceDir
	 * @param destinationDir
	 */
	private void copyDirectory(String sourceDir, String destinationDir) throws IOException
	{
		// list the files and directories in source dir
		FileInfo[] items = fileService.listFiles(sourceDir, "*", "all");
		
		for (int i = 0; i < items.length; i++)
		{
			FileInfo item = items[i];

			String destItem = PathUtil.join(destinationDir, item.name);
				
			// if item is a directory
			if (item.type.equals("dir"))
			{
				// if the directory does not exist in the destination then create it 
				// and display a success message
				if ((!fileService.exists(destItem, "")))
				{
					fileService.makeDir(destItem, "f");
							
					//set the output source and destination parameter with the full directory name
					context.setOutput("source", item.fullPath);
					context.setOutput("destination", destItem);
					
					// Push the message to the belvomex console
					context.pushItem(item.fullPath, "Directory \"" + item.fullPath + "\" was copied to \"" + destItem + "\" on " + FileOpsUtils.currentDate() + ".");
				}
				
				// if recurse is set to true then copy the directory contents also
				if (recurse)
				{
					// The same mask applies at every level; directories themselves are never
					// filtered by it.
					copyDirectory(item.fullPath, destItem);
				}
			}
			else if (item.type.equals("file"))
			{
				// copy the file if no mask is set or the file name matches the mask
				if (mask == null ||  PathUtil.matches(item.name, mask))
				{
					copyFile(item.fullPath, destItem);
				}
			}
		}
	}

	// Rethrows any throwable without declaring it.
	static private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
		// Generic erasure makes this cast unchecked, so the original Throwable, checked or not, is
		// thrown unchanged without being wrapped or declared. The RuntimeException return type
		// only lets callers write "throw rethrow(t)"; it never returns normally.
		throw (T)t;
	}
}
