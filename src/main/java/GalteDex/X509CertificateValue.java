package GalteDex;

/**
 * The certificate value of a certificate bag, kept as read.
 */
class X509CertificateValue extends Asn1Object {
}
