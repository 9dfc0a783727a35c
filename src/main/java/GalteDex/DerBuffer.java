package GalteDex;

/**
 * The DER stream of the content-info classes; an AsnStream.
 */
class DerBuffer extends DerStream {
    DerBuffer() {}
    DerBuffer(byte[] data) { super(data); }

    DerBuffer readNested() { return (DerBuffer)nest(new DerBuffer()); }
}
