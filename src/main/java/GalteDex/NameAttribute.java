package GalteDex;

/**
 * One attribute of a name: its type OID and its string value (tag and content).
 */
class NameAttribute {
    CertificateStructure.Text type = new CertificateStructure.Text();
    Asn1Object value = new Asn1Object();
}
