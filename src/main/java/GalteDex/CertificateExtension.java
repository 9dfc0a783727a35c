package GalteDex;

/**
 * One certificate extension: its OID and its OCTET STRING value.
 */
class CertificateExtension {
    CertificateStructure.Text extensionId = new CertificateStructure.Text();
    Asn1Object extensionValue = new Asn1Object();
}
