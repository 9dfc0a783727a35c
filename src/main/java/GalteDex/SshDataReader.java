package GalteDex;

/**
 * Reads SSH wire data: big-endian ints, and strings and mpints with a 4-byte length.
 */
class SshDataReader extends PacketBuffer {
    SshDataReader(byte[] data) {
        super(data);
    }

    @Override
    public String readString() {
        return readUtf8String();
    }

    byte[] readBytes() {
        return readPrefixedBytes();
    }
}
