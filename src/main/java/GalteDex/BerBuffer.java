package GalteDex;

/**
 * The DER stream of the record classes; an AsnStream.
 */
class BerBuffer extends DerStream {
    BerBuffer() {}
    BerBuffer(byte[] data) { super(data); }

    @Override
    BerBuffer openNested() { return (BerBuffer)nest(new BerBuffer()); }
}
