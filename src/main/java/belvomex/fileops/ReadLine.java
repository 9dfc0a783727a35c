/*
 * Reads a file byte by byte and pushes one item per separator-delimited record, with the record
 * text in "data" and its 1-based number in "line". Bytes collect in a buffer that is checked after
 * every byte for a trailing separator. When one is found, the separator is cut off, the rest is
 * decoded and pushed, and the buffer resets. After end of stream, whatever remains is pushed as
 * the last record, even when it is empty.
 */
package belvomex.fileops;

import GalteDex.FileServiceExt;
import GalteDex.FileServiceRouter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class ReadLine implements RSBOperation {

  public String info() {
    return "<rsb:info desc='Reads a text file and pushes the data out.'>" +
        "<ns prefix='file' name='http://www.belvomex.com/ns?FileOps/2.0'/>" +
        "<input name=file desc='The name of the file to read.' required=true/>" +
        "<input name=separator desc='The separator of the file' default='\n' />" +
        "<input name=encoding desc='The encoding of the file. Default is UTF-8' default='UTF-8' />" +
        "<output name=line desc='The Line number of the file'/>" +
        "<output name=data desc='The file data.'/>" +
        "</rsb:info>";
  }

  public void exec(RSBContext rsb) {
    FileServiceExt fs = (FileServiceRouter) rsb.getService("file.service");
    String file;
    String fname = "";
    InputStream fis = null;
    String separator = "\n";
    String encoding = "";

    try {
      file = rsb.getInput("file");
      file = rsb.mapPath(file);
      file = FileOpsUtils.reencode(file, "utf-8");
    } catch (UnsupportedEncodingException e) {
      throw new RSBException("file:readLine", FileOpsUtils.exceptionMessage(e));
    }

    try {
      fname = fs.getFileName(file);
      //Open the stream for reading
      fis = fs.open(file, "r", false);
      separator = rsb.getInput("separator");
      encoding = rsb.getInput("encoding").toUpperCase();
      // One-byte reads let the separator be detected at the exact byte where it completes.
      byte[] oneChar = new byte[1];
      byte[] databytes = new byte[0];
      int line = 1;
      // concat copies the whole buffer for every byte, so a record of n bytes costs about n
      // squared over two byte copies.
      while (fis.read(oneChar) != -1) {
        databytes = concat(databytes, oneChar);
        // Example: with separator "\n" and buffer "ab\n", found is 2, so the record is "ab" and
        // the newline is dropped.
        int found = findSeparator(databytes, separator);
        if (found != -1) {
          byte[] final_data = copyPrefix(databytes, found);
          rsb.setOutput("data", FileOpsUtils.decode(final_data, encoding));
          rsb.setOutput("line", String.valueOf(line));
          rsb.pushItem("File read.", "File data for " + fname);
          databytes = new byte[0];
          // line counts pushed records starting from 1, so it is also the number of the next
          // record.
          line++;
        }
      }
      fis.close();
      rsb.setOutput("data", FileOpsUtils.decode(databytes, encoding));
      rsb.setOutput("line", String.valueOf(line));
      rsb.pushItem("File read.", "File data for " + fname);
    } catch (IOException e) {
      throw new RSBException("file:read", FileOpsUtils.exceptionMessage(e));
    } finally {
      // also when reading or decoding fails; a second close does nothing
      if (fis != null) try { fis.close(); } catch (IOException e) {}
    }
  }

  // Returns the length of the data before a trailing separator, or -1 if the data does not end with it
  private int findSeparator(byte[] data, String separator) {
    // Separator bytes come from the platform default charset, independent of the encoding input.
    byte[] ssep = separator.getBytes();
    int retcode = -1;
    int i, j;
    // Compares from the last byte backwards and returns -1 at the first mismatch.
    for (i = ssep.length - 1, j = data.length - 1; i >= 0 && j >= 0; i--, j--) {
      if (ssep[i] != data[j]) {
        return retcode;
      }
    }
    // i reaches -1 only when every separator byte matched, and j + 1 is then the count of bytes
    // before the separator. Data shorter than the separator leaves i at 0 or above, giving -1. An
    // empty separator matches at once and returns data.length, so every byte becomes its own
    // record.
    if (i == -1) {
      return j + 1;
    }
    return retcode;
  }

  /**
   * Returns data1 followed by data2 in a new array; the second loop continues i from data1.length.
   */
  private byte[] concat(byte[] data1, byte[] data2) {
    byte[] dataF = new byte[data1.length + data2.length];
    int i = 0, j = 0;
    //Get data1 into dataF
    for (i = 0; i < data1.length; i++) {
      dataF[i] = data1[i];
    }
    j = 0;
    //Get data2 into dataF
    for (i = i; i < dataF.length; i++) {
      dataF[i] = data2[j];
      j++;
    }
    return dataF;
  }

  /**
   * Copies the first till bytes; till must not exceed data.length.
   */
  private byte[] copyPrefix(byte[] data, int till) {
    byte[] newdata = new byte[till];
    for (int i = 0; i < newdata.length; i++) {
      newdata[i] = data[i];
    }
    return newdata;
  }
}
