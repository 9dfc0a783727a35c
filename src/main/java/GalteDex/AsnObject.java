package GalteDex;

/**
 * An ASN.1 element under the name the NULL and key classes use; an Asn1Object.
 */
class AsnObject extends Asn1Object {
}
