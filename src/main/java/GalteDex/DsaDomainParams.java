/*
 * Reads DSA domain parameters from a nested DER sequence.
 */
package GalteDex;

/**
 * DSA domain parameters p, q and g.
 */
class DsaDomainParams extends Asn1Object {
    CertificateStructure.Int prime = new CertificateStructure.Int();
    CertificateStructure.Int subPrime = new CertificateStructure.Int();
    CertificateStructure.Int base = new CertificateStructure.Int();

    @Override
    public void readFrom(AsnStream s) {
        // The three integers are read in the order the sequence holds them: p, then q, then g.
        AsnStream q = s.openNested();
        prime.value = q.readValue();
        subPrime.value = q.readValue();
        base.value = q.readValue();
    }
}
