/*
 * Static helpers shared by the file operations: they turn exceptions into messages or RSBException
 * throws, stamp the current date, and round-trip strings through a named charset.
 */
package belvomex.fileops;

import GalteDex.DateTime;

import java.io.UnsupportedEncodingException;

import belvomex.RSBException;

class FileOpsUtils {
  public static final String exceptionMessage(Exception e) {
    return e.getMessage();
  }

  /**
   * Format the current date
   */
  public static String currentDate() {
    return DateTime.now().format("s");
  }

  /**
   * Always throws, so a caller that uses it as a guard never reaches the code after the call.
   */
  public static void fail(String msg) {
    throw new RSBException(null, msg);
  }

  public static void failWith(Exception e, String msg) {
    // An RSBException is rethrown unchanged so its own message survives; any other exception is
    // replaced by a new one that carries msg.
    if (e instanceof RSBException) {
      throw (RSBException) e;
    } else {
      throw new RSBException(null, msg);
    }
  }

  public static String reencode(String data, String enc) throws UnsupportedEncodingException {
    // Encodes the string and decodes it back with the same charset; an unknown charset name makes
    // getBytes throw UnsupportedEncodingException.
    byte[] bytes = data.getBytes(enc);
    return decode(bytes, enc);
  }
  
  public static String decode(byte[] bytes, String encoding) throws UnsupportedEncodingException {
      return new String(bytes, encoding);
  }
}
