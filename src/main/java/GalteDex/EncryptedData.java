package GalteDex;

/**
 * CMS encrypted data, kept as read.
 */
class EncryptedData extends Asn1Object {
}
