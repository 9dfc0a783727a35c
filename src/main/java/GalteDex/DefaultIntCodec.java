/*
 * Packs a long into size bytes, most significant byte first, and unpacks it again.
 */
package GalteDex;

/**
 * Big-endian IntCodec.
 */
class DefaultIntCodec implements IntCodec {
  public void write(long value, byte[] buffer, int offset, int size) {
    for (int i = size - 1; i >= 0; i--, value >>= 8) buffer[offset + i] = (byte) value;
  }

  public long read(byte[] buffer, int offset, int size) {
    long v = 0;
    // The 0xFF mask stops a negative byte from sign-extending over the bytes read before it.
    for (int i = 0; i < size; i++) v = (v << 8) | (buffer[offset + i] & 0xFF);
    return v;
  }
}
