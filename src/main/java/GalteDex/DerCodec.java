package GalteDex;

/**
 * The DER reader of the DSA key and NULL classes; an AsnStream.
 */
class DerCodec extends AsnStream {
    DerCodec() {}
    DerCodec(byte[] data) { super(data); }
}
