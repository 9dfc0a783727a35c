package GalteDex;

/**
 * An ASN.1 element under the name the composite codec uses; an Asn1Object.
 */
class AsnElement extends Asn1Object {
}
