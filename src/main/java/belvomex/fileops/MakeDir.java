/*
 * Creates a directory through the file service. The path input is mapped and re-encoded as UTF-8,
 * and the force input adds the "f" flag. The path is checked for being empty before makeDir is
 * called. On success, the path and the current date become outputs and an item is pushed to the
 * context.
 */
package belvomex.fileops;

import GalteDex.FileServiceExt;
import GalteDex.FileServiceRouter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

/**
 * Operation to create a directory.
 */
public class MakeDir implements RSBOperation 
{
	
	/**
	 * Returns the operation info required by rsb.
	 */
	public String info()
	{
		return
		"<rsb:info desc='Creates the directory specified by the path.'>" +
			"<ns prefix='file' name='http://fileops.example/ns?FileOps/2.0'/>" +
			"<input name=force desc='If force is set to true, the operation will create missing directories.' values='true,false' def='true'/>" +
			"<input name=path desc='The path of the directory to be created.' required=true/>" +
			"<output name=path desc='The directory created.'/>" +
			"<output name=cdate desc='The create date of the directory.'/>" +
		"</rsb:info>";
	}

	public void exec(RSBContext context) 
	{
		FileServiceExt fs = (FileServiceRouter)context.getService("file.service");
		
		String path;
		try{
			path = context.mapPath(context.getInput("path"));
			path = FileOpsUtils.reencode(path, "utf-8");
		}catch(UnsupportedEncodingException e){
			throw new RSBException("file:MakeDir", FileOpsUtils.exceptionMessage(e));
		}
		
		// Flags stay empty unless force reads as true, so makeDir gets either "" or "f". Copy and
		// Move always pass "f" when they create missing destination directories.
		String flags = "";
		if (RSBUtils.getAsBool(context.getInput("force"))) flags += "f";
		
		if (path == null || path.equals(""))
		{
			FileOpsUtils.fail("Directory could not be created because invalid path was specified.");
		}
		
		try 
		{
			fs.makeDir(path, flags);
		} catch (IOException e) 
		{
			// An IOException from makeDir is reported through FileOpsUtils.fail with the exception
			// message appended.
			FileOpsUtils.fail("Unable to create directory to \"" + path + "\". Error: " + FileOpsUtils.exceptionMessage(e) + ".");
		}
		
		context.setOutput("path", path);
		context.setOutput("cdate", FileOpsUtils.currentDate());
		context.pushItem("Directory creation.", "Directory \"" + path + "\" was created on " + FileOpsUtils.currentDate() + ".");
		
	}
}
