/*
 * Collects bytes in an array that grows as needed; a nonzero limit rejects appends that would pass
 * it.
 */
package GalteDex;

/**
 * A growing byte buffer with an optional size limit (0 for none); its text is one byte a character.
 */
class DataBuffer {
  private byte[] data = new byte[256];
  private int size = 0;
  private int limit = 0;

  /**
   * Clearing keeps the allocated capacity.
   */
  void clear() { size = 0; }
  void setLimit(int value) { limit = value; }
  int length() { return size; }
  byte byteAt(int i) { return data[i]; }
  void append(byte[] b) { appendRange(b, 0, b.length); }
  void appendText(String s) { append(ByteStrings.toBytes(s)); }

  void appendRange(byte[] b, int off, int len) {
    // Checked before copying, so a rejected append leaves the buffer unchanged: with limit 65536
    // and 60000 bytes held, adding 6000 throws code 32002.
    if (limit > 0 && size + len > limit) {
      throw new ConnectionException(32002, "Response too large.");
    }
    if (size + len > data.length) {
      // Capacity at least doubles: 256 bytes with 200 used and 100 added grows to max(512, 300) =
      // 512.
      data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, size + len));
    }
    System.arraycopy(b, off, data, size, len);
    size += len;
  }

  byte[] slice(int from, int to) {
    return java.util.Arrays.copyOfRange(data, from, to);
  }

  String text() {
    return ByteStrings.textOf(data, 0, size);
  }

  public String toString() {
    return text();
  }
}
