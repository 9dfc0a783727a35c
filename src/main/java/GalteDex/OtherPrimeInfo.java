package GalteDex;

/**
 * One entry of an RSA key's other prime infos, kept as read.
 */
class OtherPrimeInfo extends Asn1Object {
}
