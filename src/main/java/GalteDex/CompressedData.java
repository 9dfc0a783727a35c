package GalteDex;

/**
 * CMS compressed data, kept as read.
 */
class CompressedData extends Asn1Object {
}
