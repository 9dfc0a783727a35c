package GalteDex;

/**
 * The PacketBuffer class allows simple construction and parsing of
 * packets.
 */
public class PacketBuffer {

    protected byte[] buffer = ConnectionBase.EMPTY_BYTES;
    protected int length = 0;
    protected IntCodec codec = null;
    protected int position = 0;

    /**
     * Default constructor.
     */
    PacketBuffer() {
        codec = createCodec();
    }

    /**
     * Construct from a region of a byte[].
     */
    PacketBuffer(byte[] buffer, int index, int count) {
        this();
        setBufferRange(buffer, index, count);
    }

    /**
     * Construct from a byte[].
     */
    PacketBuffer(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    /**
     * Create an integer value codec.
     */
    protected IntCodec createCodec() {
        return new DefaultIntCodec();
    }

    /**
     * Set the buffer.
     */
    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
        this.length = buffer.length;
    }

    /**
     * Set the buffer from a subset of another buffer.
     */
    public void setBufferRange(byte[] buffer, int start, int length) {
        if (start == 0 && length == buffer.length) {
            setBuffer(buffer);
        }
        else {
            setBuffer(BufferCodec.copyOfRange(buffer, start, length));
        }
    }

    /**
     * Overwrite buffer at index with a value of specified size.
     */
    public void writeShortAt(int index, long value) {
        codec.write(value, buffer, index, 2);
    }

    /**
     * Overwrite buffer at index with a value of specified size.
     */
    public void writeIntAt(int index, long value) {
        codec.write(value, buffer, index, 4);
    }

    /**
     * Return a subset of the buffer.
     */
    public byte[] copyRange(int start, int length) {
        return BufferCodec.copyOfRange(buffer, start, length);
    }

    /**
     * @return Length of buffer.
     */
    public int getLength() {
        return length;
    }

    /**
     * @return The buffer as a byte[].
     */
    public byte[] toByteArray() {
        if (length == buffer.length) {
            return buffer;
        }
        else {
            return BufferCodec.copyOfRange(buffer, 0, length);
        }
    }

    /**
     * Expand buffer if we can't fit the number of bytes.
     */
    protected void ensureCapacity(int maxBytes) {
        int delta = (position + maxBytes) - buffer.length;
        if (delta > 0) {
            byte[] largerBuffer = new byte[buffer.length + delta];
            System.arraycopy(buffer, 0, largerBuffer, 0, position);
            buffer = largerBuffer;
        }
    }

    /**
     * Add a sequence of raw bytes to the buffer.
     */
    public void writeBytes(byte[] bytes) {
        writeBytesRange(bytes, 0, bytes.length);
    }

    /**
     * Add a range of raw bytes to the buffer.
     */
    public void writeBytesRange(byte[] buffer, int index, int length) {
        ensureCapacity(length);
        System.arraycopy(buffer, index, this.buffer, position, length);
        position += length;
        this.length += length;
    }

    /**
     * Add a string encoded into bytes with 00 byte terminator.
     */
    public void writeString(String value) {
        byte[] bytes = BufferCodec.toBytes(value);

        int len;
        for (len = 0; len < bytes.length; len++) {
            if (bytes[len] == 0) {
                break;
            }
        }

        // Write string without terminator.
        writeBytesRange(bytes, 0, len);

        // If we didn't encounter an embedded nul, add a terminator nul.
        if (len == bytes.length) {
            writeUnsignedByte(0);
        }
    }

    /**
     * Append unsigned byte to the buffer.
     */
    public void writeUnsignedByte(int value) {
        writeByte((byte) value);
    }

    /**
     * Append byte to the buffer.
     */
    public void writeByte(byte value) {

        ensureCapacity(1);
        buffer[position++] = value;
        this.length++;
    }

    /**
     * Append unsigned short (2 byte value).
     */
    public void writeShort(int value) {
        writeLongBytes(value, 2);
    }

    /**
     * Append int (4 byte value).
     */
    public void writeInt(int value) {
        writeLongBytes(value, 4);
    }

    /**
     * Append long (8 byte value).
     */
    public void writeLong(long value) {
        writeLongBytes(value, 8);
    }

    /**
     * Write a value of the given byte width with the codec.
     */
    private void writeLongBytes(long value, int bytes) {
        ensureCapacity(bytes);
        codec.write(value, buffer, position, bytes);
        position += bytes;
        length += bytes;
    }

    /**
     * Check that at least count bytes are available.
     */
    protected void checkAvailable(int n) {
        if (position + n > length) {
            throw new ConnectionException(0, "Packet too short.");
        }
    }

    /**
     * Read up to count bytes from the buffer.
     */
    public int readInto(byte[] dest, int index, int count) {
        int delta = Math.min(length - position, count);
        System.arraycopy(buffer, position, dest, index, delta);
        position += delta;
        return delta;
    }

    /**
     * Read n bytes from the buffer.
     */
    public byte[] readBytesOf(int count) {
        checkAvailable(count);
        byte[] b = new byte[count];
        readInto(b, 0, count);
        return b;
    }

    /**
     * Read string encoded into bytes with 00 byte terminator.
     */
    public String readString() {
        int i;
        for (i = position; i < length && buffer[i] != 0; i++) {
        }
        if (i >= length) {
            throw new ConnectionException(0, "Could not find null terminator for string.");
        }
        String s = BufferCodec.decodeText(buffer, position, i - position);
        position = i + 1;
        return s;
    }

    /**
     * Read a byte from the buffer.
     */
    public byte readByte() {
        checkAvailable(1);
        return buffer[position++];
    }

    /**
     * Read unsigned long of a specific byte width.
     */
    public long readUnsigned(int size) {
        checkAvailable(size);
        long result = codec.read(this.buffer, position, size);
        position += size;
        return result;
    }

    /**
     * Read unsigned short (2 byte value).
     */
    public short readShort() {
        return (short) readUnsigned(2);
    }

    /**
     * Read unsigned int (4 byte value).
     */
    public int readInt() {
        return (int) readUnsigned(4);
    }

    /**
     * Return string from 4 byte length and data bytes.
     */
    public String readUtf8String() {
        return BufferCodec.toText(readPrefixedBytes());
    }

    /**
     * Return bytes from 4 byte length and data bytes.
     */
    public byte[] readPrefixedBytes() {
        return readBytesOf(readInt());
    }

    /**
     * Read a bitstring.
     */
    public byte[] readBits() {
        return readBytesOf((readInt() + 7) / 8);
    }

}
