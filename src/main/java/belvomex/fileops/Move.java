package belvomex.fileops;

import GalteDex.FileInfo;
import GalteDex.FileServiceExt;
import GalteDex.FileServiceRouter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

/**
 * Operation to move files.
 */
public class Move implements RSBOperation
{
	String sourcePath = null;
	
	boolean sourceIsFile = false;

	boolean force = false;
	
	RSBContext context = null;
	
	FileServiceExt fileService = null; 

	/**
	 * Returns the operation info required by rsb.
	 */
	public String info()
	{
		return
		"<rsb:info desc='Moves a file or directory to the path specified.'>" +
		"<ns prefix='file' name='http://fileops.example/ns?FileOps/2.0'/>" +
		"<input name=force desc='If force is set to true, the operation will create missing directories.' values='true,false' def='true'/>" +
		"<input name=source desc='The source path to be moved.' required=true/>" +
		"<input name=destination desc='The destination to be moved to.' required=true/>" +
		"<output name=source desc='The full path of the source file.'/>" +
		"<output name=destination desc='The full path of the destination file.'/>" +
		"</rsb:info>";
	}

	/**
	 * Executes the move operation.
	 * @param context 
	 */
	public void exec(RSBContext context)
	{
		// Set the context.
		this.context = context;

		// Reset the sourceIsFile
		sourceIsFile = false;

		// set force
		force = RSBUtils.getAsBool(context.getInput("force"));

		String source;
		String destination;
		try{
			source = context.mapPath(context.getInput("source"));
			source = FileOpsUtils.reencode(source, "utf-8");
			destination = context.mapPath(context.getInput("destination"));
			destination = FileOpsUtils.reencode(destination, "utf-8");
		} catch(UnsupportedEncodingException e){
			throw new RSBException("file:move", FileOpsUtils.exceptionMessage(e));
		}

		// Textual comparison of the mapped, re-encoded paths only.
		if (source.equals(destination))
		{
			FileOpsUtils.fail("The source path must be different from the destination.");
		}

		// A directory moved into itself would be moved again, one level deeper each time, without end.
		if (new File(destination).getPath().startsWith(new File(source).getPath() + File.separator))
		{
			FileOpsUtils.fail("The destination must not be inside the source.");
		}

		FileServiceExt fs = (FileServiceRouter)context.getService("file.service");

		fileService = fs;

		// There is no wildcard handling: the source is taken as one file or one directory.
		sourcePath = source;

		try 
		{
			if (!fs.exists(sourcePath, ""))
			{
				FileOpsUtils.fail("The source \"" + sourcePath + "\" specified in file move does not exist.");
			}
			else 
			{
				// Determine whether the source is a file or directory.
				if (fs.getEntryType(sourcePath, "").equals("file"))
				{
					sourceIsFile = true;
				}
			}
		} catch (IOException e) {
			throw new RSBException("file:move", FileOpsUtils.exceptionMessage(e));
		}

		// Anything not reported as "file" is moved as a directory.
		if (sourceIsFile)
		{
			// Move the source file to the destination file.
			String tmpDest = destination;
			// Parent of the destination, e.g. "/out/a.txt" gives "/out"; with no separator the
			// whole destination is checked.
			int index = tmpDest.lastIndexOf(File.separator);
			if(index != -1) {
				tmpDest = tmpDest.substring(0,index);
			}
			try 
			{
				if (!fs.exists(tmpDest, ""))
				{
					// force both creates the missing parent here and is passed as "f" to move in
					// moveFile.
					if (force)
					{
						fs.makeDir(tmpDest, "f");
					}
					else
					{
						FileOpsUtils.fail("The destination directory \"" + tmpDest +"\" does not exist.");
					}
				}

				// move the file.
				moveFile(sourcePath, destination);

			} catch (IOException e) {
				FileOpsUtils.failWith(e, "Unable to move file \"" + sourcePath + "\" to \"" + destination + "\". Error: " + FileOpsUtils.exceptionMessage(e) + ".");
			}
		}
		else
		{
			try 
			{
				// If the destination specified is a file and already exists then move is failed.
				if (fs.getEntryType(destination, "").equals("file") && fs.exists(destination, ""))
				{
					FileOpsUtils.fail("The source specfied can be one or more files which cannot be moved to a single file.");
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

				// move the directory
				moveDirectory(sourcePath, destination);

			} catch (Exception e) {
				// Catches Exception, so unchecked errors from the recursive move are also reported
				// through failWith.
				FileOpsUtils.failWith(e, "Unable to move directory \"" + sourcePath + "\" to \"" + destination + "\". Error: " + FileOpsUtils.exceptionMessage(e) + ".");
			}
		}
	}

	/**
	 * Move the given source file to the destination file.
	 * @param sourceFile
	 * @param destinationFile
	 */
	private void moveFile(String sourceFile, String destinationFile)
	{
		// Move the source file to the destination file as fileService has function to support this.
		fileService.move(sourceFile, destinationFile, force ? "f" : "");
		
		// set the output with the source and destination.
		context.setOutput("source", sourceFile);
		context.setOutput("destination", destinationFile);
		
		// push the item into the context
		context.pushItem(sourceFile, "File \"" + sourceFile + "\" was moved to \"" + destinationFile + "\" on " + FileOpsUtils.currentDate() + ".");
	}

	/**
	 * Move the source directory to the destination directory.
	 * @param sourceDir
	 * @param destinationDir
	 */
	private void moveDirectory(String sourceDir, String destinationDir) throws IOException
	{
		
		// Create the destination directory
		fileService.makeDir(destinationDir, "f");
		
		// get all the items in the source directory
		FileInfo[] items = fileService.listFiles(sourceDir, "*", "all");

		for (int i = 0; i < items.length; i++)
		{
			FileInfo item = items[i];

			// Setup the path of the destination item
			String destItem = destinationDir + File.separator + item.name;

			// if item is a directory then recursively move the dir and its contents
			if (item.type.equals("dir"))
			{
				// Recursively move the directory till all files are moved.
				moveDirectory(item.fullPath, destItem);
				
				// Reported after its contents, so nested items appear before their parent
				// directory.
				context.setOutput("source", item.fullPath);
				context.setOutput("destination", destItem);
				context.pushItem(item.fullPath, "Directory \"" + item.fullPath + "\" was moved to \"" + destItem + "\" on " + FileOpsUtils.currentDate() + ".");
			}
			else if (item.type.equals("file"))
			{
				// move the file
				moveFile(item.fullPath, destItem);
			}
		}
		
		// Once all the item in the source directory are moved then delete the directory
		fileService.delete(sourceDir, "");
	}
}
