/*
 * Writes text from the "data" input to a mapped file path, encoded with the requested charset. The
 * mode and force inputs build the file service's mode string, while "truncate" sets the flag
 * passed to openWrite. Names that are null, empty or "." are rejected before the file is opened.
 * On success, the path and the current date are output and one item is pushed.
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

public class Write implements RSBOperation {

	public String info() {
		return "<rsb:info desc='Write encoded data to a file.'>" +
		"<ns prefix='file' name='http://www.belvomex.com/ns?FileOps/2.0'/>" +
		"<input name=force desc='If force is set to true, the operation will create missing directories.' values='true,false' def='true'/>" +
		"<input name=file desc='The name of the file.' required=true/>" +
		"<input name=data desc='The data to be written to the file.' required=true/>" +
		"<input name=mode desc='The mode of writing.' values='truncate,append' default='truncate'/>" +
		"<input name=encoding desc='The encoding of the file. If none is specified the default encoding of the platform is used.' def='UTF-8'/>"+
		"<output name=file desc='The full path of the file written to.'/>"+
		"<output name=cdate desc='The modified date of the file.'/>"+
		"</rsb:info>";
	}

	public void exec(RSBContext rsb) {
		RSBFileService fs = (FileServiceRouter) rsb.getService("file.service");
		String file;
		String fname;
		boolean append = false;
		boolean truncate = false;
		String mode, data;
		boolean force;

		try {
			file = rsb.getInput("file");
			file = rsb.mapPath(file);
			file = FileOpsUtils.reencode(file, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RSBException("file:write", FileOpsUtils.exceptionMessage(e));
		}

		try {
			fname = fs.getFileName(file);
		} catch (IOException e) {
			throw new RSBException("file:write", FileOpsUtils.exceptionMessage(e));
		}

		mode = rsb.getInput("mode");
		// A missing mode, like any value other than "truncate" or "append", sets neither flag.
		if(mode == null)
			mode = "";
		if(mode.equals("truncate"))
			truncate = true;
		if(mode.equals("append"))
			append = true;
		force = RSBUtils.getAsBool(rsb.getInput("force"));
		String filemode="w";
		data = rsb.getInput("data");
		String enc = rsb.getInput("encoding").toUpperCase();

		// Example: mode "append" with force true gives filemode "w+f" and truncate false; mode
		// "truncate" with force false gives "w" and truncate true.
		if (append){
			filemode += "+";
		}
		if (force) {
			filemode += "f";
		}

		// fail always throws, so the write below runs only for a usable name.
		if (fname == null || fname.equals("") || fname.equals("."))
		{
			FileOpsUtils.fail("The file name specified \"" + fname + "\" is not a valid file name.");
		}	     

		OutputStream ofs = null;
		try {
			// Encoding comes before opening, so an unknown charset (UnsupportedEncodingException,
			// an IOException) fails before the file is opened or truncated.
			byte[] bunch = data.getBytes(enc);
			ofs = fs.openWrite(file, filemode, truncate);
			ofs.write(bunch);
			ofs.close();
		}
		catch (IOException e) {
			// failWith keeps an RSBException raised by the file service as it is; other I/O errors
			// get a message naming the file.
			FileOpsUtils.failWith(e, "Unable to write data to \"" + file + "\". Error: " + FileOpsUtils.exceptionMessage(e) + ".");
		}
		finally {
			// closes the stream when writing failed; a second close does nothing
			if (ofs != null) try { ofs.close(); } catch (IOException e) {}
		}

		rsb.setOutput("file", file);
		// currentDate is called separately for the output and the message, so the two can differ
		// if the clock moves between the calls.
		rsb.setOutput("cdate", FileOpsUtils.currentDate());
		rsb.pushItem("File write.", "File \"" + file + "\" was created on " + FileOpsUtils.currentDate() + ".");
	}
}
