/*
 * Reads a whole file through the context's file service and publishes its text as one item. The
 * path input is mapped by the context and round-tripped through UTF-8. The file is then read in
 * fixed-size chunks into a growing byte array, decoded with the requested encoding, and set as the
 * "data" output before one item is pushed. I/O failures while reading or decoding surface as
 * RSBException tagged "file:read".
 */
package belvomex.fileops;

import GalteDex.FileServiceRouter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBFileService;
import belvomex.RSBOperation;

public class Read implements RSBOperation {

    public String info() {
      return "<rsb:info desc='Reads a text file and pushes the data out.'>" +
          "<ns prefix='file' name='http://www.belvomex.com/ns?FileOps/2.0'/>" +
          "<input name=file desc='The name of the file to read.' required=true/>" +
          "<input name=encoding desc='The encoding of the file. Default is UTF-8' default='UTF-8' />" +
          "<output name=data desc='The file data.'/>" +
          "</rsb:info>";
    }

    public void exec(RSBContext rsb) {
        // The service registered as "file.service" is cast to the router type; a service of any
        // other type fails here with ClassCastException.
        RSBFileService fs = (FileServiceRouter) rsb.getService("file.service");
        String file;
        String fname = "";
        InputStream fis = null;

        try {
          file = rsb.getInput("file");
          file = rsb.mapPath(file);
          file = FileOpsUtils.reencode(file, "utf-8");
        } catch (UnsupportedEncodingException e) {
          throw new RSBException("file:read", FileOpsUtils.exceptionMessage(e));
        }

        String data = null;
        try {
          fname = fs.getFileName(file);
          // Upper-casing does not change which charset is chosen, because Java matches charset
          // names case-insensitively.
          String encoding = rsb.getInput("encoding").toUpperCase();

          //Open the stream for reading
          fis = fs.open(file, "r", false);
          byte[] data_bytes = new byte[0];

          //Read a binary stream from the file
          byte[] buffer = new byte[1024 * 2 - 2];
          int cread = 0;

          // read returns -1 at end of stream; a read of 0 bytes appends nothing and the loop asks
          // again.
          while ((cread = fis.read(buffer)) > -1) {
            // Each chunk copies the whole accumulated array, so a 10,000-byte file read in
            // 2046-byte chunks builds arrays of 2046, 4092, 6138, 8184 and 10000 bytes.
            data_bytes = appendBytes(data_bytes, buffer, cread);
          }

          // Decoding waits for the last chunk, so a multi-byte character split across two chunks
          // still decodes correctly.
          data = FileOpsUtils.decode(data_bytes, encoding);

          //Close the stream
          fis.close();
        } catch (IOException e) {
          throw new RSBException("file:read", FileOpsUtils.exceptionMessage(e));
        } finally {
          // also when reading or decoding fails; a second close does nothing
          if (fis != null) try { fis.close(); } catch (IOException e) {}
        }

        // The data output is set before pushItem, the same set-then-push order used for every item
        // in these operations.
        rsb.setOutput("data", data);
        rsb.pushItem("File read.", "File data for " + fname);
    }

  /**
   * Returns a new array holding all of in followed by the first size bytes of app; only size bytes
   * are taken because the last read may fill the buffer only partly.
   */
  private byte[] appendBytes(byte[] in, byte[] app, int size) {
    byte[] out = new byte[in.length + size];
    //add in bytes
    for (int i = 0; i < in.length; i++) {
      out[i] = in[i];
    }
    //append added bytes
    int j = in.length;
    for (int i = 0; i < size; i++) {
      out[j++] = app[i];
    }
    return out;
  }
}
