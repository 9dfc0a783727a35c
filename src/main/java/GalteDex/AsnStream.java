package GalteDex;

import java.util.Arrays;

/**
 * DER reader and writer: a buffer that is either built element by element or walked element by
 * element. Tags are whole identifier octets (0x30 for SEQUENCE, 0xA0 for [0]).
 */
class AsnStream {

    protected byte[] buf;
    /** Read position; the written content starts here. */
    protected int pos;
    /** End of the readable or written content. */
    protected int end;
    /** Tag of the element last read or opened, or the tag set for writing. */
    protected int tag;

    AsnStream() {
        buf = new byte[64];
    }

    AsnStream(byte[] data) {
        buf = data;
        end = data.length;
    }

    // ---- writing

    void append(byte[] data, int off, int len, int count) {
        if (end + len > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, end + len));
        }
        System.arraycopy(data, off, buf, end, len);
        end += len;
    }

    void writeRaw(byte[] data, int off, int len, int count) {
        append(data, off, len, count);
    }

    void writeElement(int tag, byte[] data, int off, int len) {
        byte[] h = header(tag, len);
        append(h, 0, h.length, 0);
        append(data, off, len, 0);
    }

    void writeBytes(byte[] data, int tag) {
        writeElement(tag, data, 0, data.length);
    }

    void writeEmpty(int tag) {
        writeElement(tag, new byte[0], 0, 0);
    }

    /** Turns the content written so far into one element under the tag. */
    void wrap(int tag) {
        byte[] h = header(tag, end - pos);
        byte[] b = new byte[h.length + end - pos];
        System.arraycopy(h, 0, b, 0, h.length);
        System.arraycopy(buf, pos, b, h.length, end - pos);
        buf = b;
        pos = 0;
        end = b.length;
        this.tag = tag;
    }

    void writeTag(int tag) {
        wrap(tag);
    }

    private static byte[] header(int tag, int len) {
        if (len < 0x80) {
            return new byte[] {(byte)tag, (byte)len};
        }
        int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
        byte[] h = new byte[2 + n];
        h[0] = (byte)tag;
        h[1] = (byte)(0x80 | n);
        for (int i = 0; i < n; i++) {
            h[2 + i] = (byte)(len >>> (8 * (n - 1 - i)));
        }
        return h;
    }

    void setTag(int tag) { this.tag = tag; }
    int getTag() { return tag; }
    int getLastTag() { return tag; }

    byte[] getBuffer() { return buf; }
    byte[] getData() { return buf; }
    byte[] getBytes() { return buf; }
    byte[] buffer() { return buf; }
    int getOffset() { return pos; }
    int getStart() { return pos; }
    int start() { return pos; }
    int getEnd() { return end - pos; }
    int end() { return end - pos; }
    int getLength() { return end - pos; }
    int getPosition() { return end - pos; }
    int getCount() { return end - pos; }
    int getState() { return end - pos; }
    int size() { return end - pos; }

    byte[] toByteArray() {
        return Arrays.copyOfRange(buf, pos, end);
    }

    // ---- reading

    /** Reads the header at the position: {tag, content start, content length}. */
    private int[] next() {
        if (pos + 2 > end) {
            throw new ConnectionException(224, "Invalid ASN.1 data: unexpected end of data.");
        }
        int t = buf[pos] & 0xFF;
        int p = pos + 1;
        int len = buf[p++] & 0xFF;
        if (len > 0x7F) {
            int n = len & 0x7F;
            if (n > 4 || p + n > end) {
                throw new ConnectionException(224, "Invalid ASN.1 data: bad length.");
            }
            len = 0;
            while (n-- > 0) {
                len = (len << 8) | (buf[p++] & 0xFF);
            }
        }
        if (len < 0 || p + len > end) {
            throw new ConnectionException(224, "Invalid ASN.1 data: bad length.");
        }
        return new int[] {t, p, len};
    }

    /** Reads the next element, keeps its tag and returns its content. */
    byte[] readValue() {
        int[] h = next();
        tag = h[0];
        pos = h[1] + h[2];
        return Arrays.copyOfRange(buf, h[1], pos);
    }

    byte[] readNext() { return readValue(); }
    byte[] readBytes() { return readValue(); }
    void readEmpty() { readValue(); }
    void skipElement() { readValue(); }
    void readInteger() { readValue(); }
    /** Skips the identifier that opens a constructed value, such as an algorithm's OID. */
    void enterConstructed() { readValue(); }
    void skipHeader() { readValue(); }
    void skipRemaining() { pos = end; }

    /** Moves into the SEQUENCE at the position: the reader then walks its content. */
    void enterSequence() {
        int[] h = next();
        if (h[0] != 0x30) {
            throw new ConnectionException(224, "Invalid ASN.1 data: SEQUENCE expected.");
        }
        tag = h[0];
        pos = h[1];
        end = h[1] + h[2];
    }

    boolean atEnd() { return pos >= end; }
    boolean isAtEnd() { return atEnd(); }
    boolean hasMore() { return !atEnd(); }

    int peekTag() {
        return atEnd() ? -1 : buf[pos] & 0xFF;
    }

    /** Points the child at the content of the next element and moves past it. */
    protected AsnStream nest(AsnStream child) {
        int[] h = next();
        child.buf = buf;
        child.pos = h[1];
        child.end = h[1] + h[2];
        child.tag = h[0];
        pos = child.end;
        return child;
    }

    AsnStream openNested() { return nest(new AsnStream()); }

    void closeNested() {}
    void finish() {}
    void close() {}
}
