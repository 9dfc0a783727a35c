package GalteDex;

/**
 * An ASN.1 element under the name the content-info classes use; an Asn1Object.
 */
class AsnValue extends Asn1Object {
}
