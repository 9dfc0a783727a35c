/*
 * Shared byte and string constants for line endings, whitespace and separators, plus helpers that
 * read system properties.
 */
package GalteDex;

import java.io.File;

public class SystemConstants
{
   public static final byte[] EMPTY_BYTES = new byte[0];
   public static final char[] EMPTY_CHARS = new char[0];
   public static final byte[] CR_BYTES = { 13 };
   public static final byte[] LF_BYTES = { 10 };
   public static final byte[] SPACE_BYTES = { 32 };
   public static final byte[] TAB_BYTES = { 9 };
   public static final byte[] CRLF_BYTES = { 13, 10 };
   public static final byte[] DOUBLE_CRLF_BYTES = { 13, 10, 13, 10 };
   public static final String FILE_SEPARATOR = File.separator;
   public static final String LINE_SEPARATOR = lineSeparator();
   public static final byte[] LINE_SEPARATOR_BYTES = BufferCodec.getBytes(LINE_SEPARATOR);
   public static final String JAVA_VERSION_NAME = javaVersionName();
   
   public static String lineSeparator()
   {
      // Falls back to CRLF when the property is absent.
      return System.getProperty("line.separator", "\r\n");
   }
   
   public static String javaVersionName()
   {
      String s = System.getProperty("java.version", "1.1");
      // Drops everything up to the first dot, so "a.b.c" gives "JDKb.c"; a value without a dot
      // stays whole after "JDK".
      return "JDK" + s.substring(s.indexOf(".") + 1);
   }
   
   public static String platformName()
   {
      return "Java";
   }
}
