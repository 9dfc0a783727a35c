package GalteDex;

/**
 * CMS enveloped data, kept as read.
 */
class EnvelopedData extends Asn1Object {
}
