package GalteDex;

/**
 * CMS data content, kept as read.
 */
class DataContent extends Asn1Object {
}
