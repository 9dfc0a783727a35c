package GalteDex;

/**
 * Writes and reads an integer of size bytes in a buffer.
 */
interface IntCodec {
  void write(long value, byte[] buffer, int offset, int size);
  long read(byte[] buffer, int offset, int size);
}
