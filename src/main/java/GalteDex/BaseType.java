package GalteDex;

/**
 * The base of the ASN.1 types.
 */
interface BaseType extends Asn1Encodable {
}
