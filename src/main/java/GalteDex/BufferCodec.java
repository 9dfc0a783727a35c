/*
 * Static byte and text helpers: text conversions use UTF-8 unless a charset is named or the
 * platform default is asked for, and the copy and compare helpers wrap java.util.Arrays; several
 * methods are aliases that pass straight on to another.
 */
package GalteDex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Byte and text helpers: UTF-8 conversion, copies, comparisons and PEM text.
 */
public class BufferCodec
{
   public static byte[] toBytes(String s)
   {
      return s.getBytes(StandardCharsets.UTF_8);
   }

   public static byte[] getBytes(String s)
   {
      return toBytes(s);
   }

   public static byte[] toTextBytes(String s)
   {
      return toBytes(s);
   }

   public static String toText(byte[] b)
   {
      return new String(b, StandardCharsets.UTF_8);
   }

   public static String toPlainText(byte[] b)
   {
      return toText(b);
   }

   public static String decodeText(byte[] b, int offset, int length)
   {
      return new String(b, offset, length, StandardCharsets.UTF_8);
   }

   /**
    * Charset.forName throws for an unknown or unsupported name rather than falling back to a
    * default.
    */
   public static String decodeWithCharset(byte[] b, String charset)
   {
      return new String(b, Charset.forName(charset));
   }

   public static String bytesToString(byte[] b, String charset)
   {
      return decodeWithCharset(b, charset);
   }

   /**
    * The platform default charset can differ between machines, so bytes made here may decode
    * differently elsewhere.
    */
   public static String bytesToDefaultString(byte[] b)
   {
      return new String(b, Charset.defaultCharset());
   }

   public static byte[] stringToBytes(String s, String charset)
   {
      return s.getBytes(Charset.forName(charset));
   }

   public static byte[] stringToDefaultBytes(String s)
   {
      return s.getBytes(Charset.defaultCharset());
   }

   /** Null becomes an empty buffer. */
   public static byte[] normalize(byte[] b)
   {
      // A non-null buffer is returned as the same array, not a copy.
      return b == null ? new byte[0] : b;
   }

   /**
    * The third argument is a length, not an end: start 4 and length 3 give bytes 4 to 6.
    */
   public static byte[] copyOfRange(byte[] b, int start, int length)
   {
      return Arrays.copyOfRange(b, start, start + length);
   }

   public static byte[] copyRange(byte[] b, int start, int length)
   {
      return copyOfRange(b, start, length);
   }

   public static byte[] copy(byte[] b)
   {
      return b == null ? null : b.clone();
   }

   public static boolean sameBytes(byte[] a, byte[] b)
   {
      return Arrays.equals(a, b);
   }

   public static boolean bytesEqual(byte[] a, byte[] b)
   {
      return sameBytes(a, b);
   }

   /** Case-insensitive; two nulls are equal. */
   public static boolean sameText(String a, String b)
   {
      // A non-null a against a null b is false, since equalsIgnoreCase(null) returns false.
      return a == null ? b == null : a.equalsIgnoreCase(b);
   }

   public static boolean textEquals(String a, String b)
   {
      return sameText(a, b);
   }

   public static String[] split(String value, String delim, boolean ignoreEmpty)
   {
      return TextUtil.split2(value, ignoreEmpty, delim);
   }

   public static long parseLong(String s)
   {
      // Surrounding spaces are trimmed first; any other bad text throws NumberFormatException.
      return Long.parseLong(s.trim());
   }

   /** Kind 9 is text inside HTML/XML markup; other kinds return the text as it is. */
   public static String encode(int kind, String s)
   {
      return kind == 9 ? PathUtil.xmlEncode(s) : s;
   }

   /** DER bytes as PEM text ("-----BEGIN label-----", base64 in 64-char lines). */
   public static byte[] toPem(byte[] der, String label)
   {
      // The MIME encoder breaks lines every 64 characters with no newline after the last, which
      // the next line adds; 48 bytes of DER give exactly one 64-character line.
      String b64 = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
      return toBytes("-----BEGIN " + label + "-----\n" + b64 + "\n-----END " + label + "-----\n");
   }
}
