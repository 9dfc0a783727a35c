package GalteDex;

/**
 * Marker interface that adds nothing to BaseType. It only tags ASN.1 types.
 */
interface Asn1Type extends BaseType {
  // no additional base methods
}
