/*
 * Creates or overwrites a text file at a mapped path. The file input is mapped and re-encoded as
 * UTF-8, and its file name is checked. The data input is then encoded with the chosen charset and
 * written through an output stream from the file service. The mode input picks the write flags and
 * the truncate argument, and the force input adds a further flag. After the write, the path and
 * the current date are set as outputs and an item is pushed to the context.
 */
package belvomex.fileops;

import GalteDex.FileServiceRouter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBFileService;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

/**
 * Operation to create a file.
 */
public class Create implements RSBOperation{

	// whether missing directories should be created
	private boolean force = false;
	
	/**
	 * Returns the operation info required by rsb.
	 */	
	public String info() 
	{
		return
		"<rsb:info desc='Creates a text file, and optionally writes to it.'>" +
			"<ns prefix='file' name='http://fileops.example/ns?FileOps/2.0'/>" +
			"<input name=force desc='If force is set to true, the operation will create missing directories.' values='true,false' def='true'/>" +
			"<input name=file desc='The name of the file to be created.' required=true/>" +
			"<input name=data desc='The data to be written in the file.' default=''/>" +
			"<input name=mode desc='The mode of writing - append or truncate.' values='truncate,append' default='truncate'/>" +
			"<input name=encoding desc='The encoding of the file. Default is UTF-8' default='UTF-8' />" +
			"<output name=file desc='The full path of the file created.'/>" +
			"<output name=cdate desc='The creation date of the file.'/>" +
		"</rsb:info>";
	}
	
	/*
	 * Creates the file and writes the given data to it. 
	 */
	public void exec(RSBContext context) 
	{	
		String path;
		try{
			path = context.mapPath(context.getInput("file"));
			path = FileOpsUtils.reencode(path, "utf-8");
		} catch(UnsupportedEncodingException e){
			throw new RSBException("file:create", FileOpsUtils.exceptionMessage(e));
		}
		RSBFileService fs =  (FileServiceRouter) context.getService("file.service");
		String fileName;
		try{
			fileName = fs.getFileName(path);
		}catch(IOException e){
			throw new RSBException("file:create", FileOpsUtils.exceptionMessage(e));
		}
		
		force = RSBUtils.getAsBool(context.getInput("force"));

		
		
		// The name comes from the file service, not the raw input, so a path with no usable last
		// segment is rejected here. A null or empty name, or ".", counts as such a path.
		if (fileName == null || fileName.equals("") || fileName.equals("."))
		{
			FileOpsUtils.fail("The file name specified \"" + fileName + "\" is not a valid file name.");
		}
		
		String data = context.getInput("data");
		
		String mode = context.getInput("mode");
		
		String enc = context.getInput("encoding").toUpperCase();
		
		// A missing mode is treated as "". Any value other than "truncate" or "append" leaves both
		// booleans false, so openWrite gets plain "w" flags and truncate false.
		if(mode == null)
			mode = "";
		
		boolean appendMode = false;
		boolean truncate = false;
		
		if (mode.equals("truncate"))
			truncate = true;
		
		if (mode.equals("append"))
			appendMode = true;
		
		// Flags build up in a fixed order. For example, mode "append" with force true gives "w" +
		// "+" + "f" = "w+f" with truncate false, and mode "truncate" with force false gives "w"
		// with truncate true.
		String flags = "w";
		
		if(appendMode)
		{
			flags += "+";
		}
		
		if(force)
		{
			flags += "f";
		}
		
		OutputStream out = null;
		try
		{
			// get the data content as byte array of bytes
			byte[] byteData = data.getBytes(enc);
			
			out = fs.openWrite(path, flags, truncate);
			out.write(byteData);
			out.close();
			
		} catch (IOException e) 
		{
			FileOpsUtils.fail("Unable to write data to \"" + path + "\". Error: " + FileOpsUtils.exceptionMessage(e) + ".");
		} finally
		{
			// closes the stream when writing failed; a second close does nothing
			if (out != null) try { out.close(); } catch (IOException e) {}
		}
		
		context.setOutput("file", path);
		context.setOutput("cdate", FileOpsUtils.currentDate());
		context.pushItem("File creation.", "File \"" + path + "\" was created on " + FileOpsUtils.currentDate() + ".");
	}
}
