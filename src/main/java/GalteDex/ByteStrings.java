/*
 * Converts between protocol bytes and strings with ISO-8859-1, which maps each byte 0 to 255 to
 * the character of the same code, so text round-trips bytes unchanged; the other helpers forward
 * to BufferCodec, PathUtil and TextUtil or format hex.
 */
package GalteDex;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Byte and text helpers of the socket classes; protocol text is one byte a character.
 */
class ByteStrings {
  static byte[] toBytes(String s) {
    // Characters above U+00FF can't be encoded and are replaced by '?'.
    return s == null ? ConnectionBase.EMPTY_BYTES : s.getBytes(StandardCharsets.ISO_8859_1);
  }

  static String toText(byte[] b) {
    return textOf(b, 0, b.length);
  }

  static String textOf(byte[] b, int off, int len) {
    return new String(b, off, len, StandardCharsets.ISO_8859_1);
  }

  static String sanitize(String s) {
    return TextUtil.trimNull(s);
  }

  static byte[] asciiBytes(String s) { return toBytes(s); }
  static String asciiText(byte[] b) { return toText(b); }

  static byte[] decodeBase64(byte[] b) {
    return PathUtil.decodeBase64(b);
  }

  static byte[] encodeBase64(byte[] b) {
    return Base64.getEncoder().encode(b);
  }

  static String toHex(byte b) {
    // Masking with 0xFF turns byte -1 into "FF" rather than a sign-extended value.
    return String.format("%02X", b & 0xFF);
  }

  static String describe(byte[] b) {
    // Null gives ""; the bytes 0x0A, 0xFF give "0AFF".
    if (b == null) return "";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++) sb.append(toHex(b[i]));
    return sb.toString();
  }

  static boolean sameBytes(byte[] a, byte[] b) {
    return BufferCodec.sameBytes(a, b);
  }

  static boolean matches(byte[] a, byte[] b) {
    return sameBytes(a, b);
  }

  static byte[] bytesOf(String s) { return toBytes(s); }
  static byte[] encodeText(String s) { return toBytes(s); }

  static byte[] slice(byte[] b, int off, int len) {
    return BufferCodec.copyOfRange(b, off, len);
  }
}
