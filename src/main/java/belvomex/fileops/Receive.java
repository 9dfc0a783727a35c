/*
 * Writes a file named by the "File" input, taking the contents either from the raw HTTP request
 * body or from the "Data" input, which may be Base64-decoded. The path is mapped by the context,
 * and the stream is opened through the file service with mode "w" and truncation. The stream is
 * closed in finally on every path. On success the mapped full path is set as output and an item is
 * pushed; I/O failures become an RSBException tagged "file:Receive" that names the path.
 */
package belvomex.fileops;

import GalteDex.FileServiceRouter;
import GalteDex.PathUtil;
import GalteDex.RequestScope;
import GalteDex.SystemInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBFileService;
import belvomex.RSBOperation;

public class Receive implements RSBOperation {

	public String info() {
      return "<rsb:info desc='Receives a file from the request.'>" +
          "<ns prefix='file' name='http://www.belvomex.com/ns?FileOps/2.0'/>" +
          "<input name='File' desc='The name of the file being received.' required='true' />" +
          "<input name='Data' desc='The file contents.  This input must be the last field in the form.' />" +
          "<input name='Encoding' desc='The transfer encoding of the data.' values='None,Base64' />" +
          "<input name='ReadFromRequest' desc='When set to true, the file contents will be read directly from the body contents of the HTTP Post.' values='true,false' def='false'/>" +
          "<output name='File' desc='The full path of the file written.'/>" +
          "</rsb:info>";
    }
	
    public void exec(RSBContext rsb) {
        String datamethod, passedencoding;
        RSBFileService fs = (FileServiceRouter) rsb.getService("file.service");
        String file;
        String fullfile;

        file = rsb.getInput("File");
        fullfile = rsb.mapPath(file);

        OutputStream ofs = null;
        try
        {
        	InputStream is;
        	// Only a case-insensitive "true" selects the request body; null or any other value
        	// falls through to the Data input.
        	datamethod = rsb.getInput("ReadFromRequest");

        	// The file is opened (and truncated) only once its data is at hand.
        	if (datamethod != null && datamethod.equalsIgnoreCase("true")) {
        		is = RequestScope.current().getSystemInfo().openStream();
        		ofs = fs.openWrite(fullfile, "w", true);
        		byte[] buffer = new byte[65536];
        		int num = 0;
            
        		int c;
        		// Copies in 64 KB blocks and stops when read returns 0 or -1.
        		while ((c = is.read(buffer, 0, buffer.length)) > 0) {
        			ofs.write(buffer, 0, c);
        		}
        	}
        	else
        	{
        		String data = rsb.getInput("Data");
        		// A missing or empty Data input is rejected before the file is opened, so an
        		// existing file is left untouched in that case.
        		if ((data == null) || (data.length() == 0)) {
        			throw new RSBException("file:Receive", "File contents must be specified.");
        		}
        		// getBytes uses the platform default charset; for Base64 text this matters only
        		// when the input holds non-ASCII characters.
        		byte[] bunch = data.getBytes();
        		passedencoding = rsb.getInput("Encoding");
        		if ((passedencoding != null) && (passedencoding.equalsIgnoreCase("base64"))) {
        			// The decoded bytes replace the text bytes; when Encoding is absent or not
        			// "base64", the text bytes are written as they are.
        			bunch = PathUtil.decodeBase64(bunch);
        		}
        		ofs = fs.openWrite(fullfile, "w", true);
        		ofs.write(bunch, 0, bunch.length);
        	}

        	rsb.setOutput("file", fullfile);
        	rsb.pushItem("Receive file.", "File \"" + fullfile + "\" was uploaded.");
        }
        catch (IOException e) {
        	throw new RSBException("file:Receive", "Unable to write data to \"" + fullfile + "\". Error: " + e.getMessage() + ".");
        } finally {
        	// Errors while closing are swallowed, so they never replace an exception already
        	// thrown from the try block.
        	if (ofs != null) {
        		try
        		{
        			ofs.close();
        		}
        		catch (IOException ioe)
        		{
        		}
        	}
        }
    }
}
