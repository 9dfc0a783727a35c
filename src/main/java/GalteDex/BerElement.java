package GalteDex;

/**
 * An ASN.1 element under the name the record classes use; an Asn1Object.
 */
class BerElement extends Asn1Object {
}
