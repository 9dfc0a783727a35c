package GalteDex;

/**
 * Something that writes itself as DER.
 */
interface Asn1Encodable {
    void writeTo(Asn1Stream s);
}
