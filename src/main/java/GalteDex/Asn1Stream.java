package GalteDex;

/**
 * The DER stream of the RSA key classes; an AsnStream.
 */
class Asn1Stream extends AsnStream {
    Asn1Stream() {}
    Asn1Stream(byte[] data) { super(data); }

    @Override
    Asn1Stream openNested() { return (Asn1Stream)nest(new Asn1Stream()); }
}
