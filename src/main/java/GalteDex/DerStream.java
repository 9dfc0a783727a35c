package GalteDex;

/**
 * The DER stream of the certificate bag and tagged values; an AsnStream.
 */
class DerStream extends AsnStream {
    DerStream() {}
    DerStream(byte[] data) { super(data); }

    DerStream openSub() { return (DerStream)nest(new DerStream()); }
    DerStream readChild() { return openSub(); }
}
