package GalteDex;

/**
 * The RSA public key of a certificate: modulus and public exponent.
 */
class RsaKeyParams extends AsnObject {
    CertificateStructure.Int modulus = new CertificateStructure.Int();
    CertificateStructure.Int publicExponent = new CertificateStructure.Int();

    @Override
    public void readFrom(AsnStream s) {
        AsnStream q = s.openNested();
        modulus.value = q.readValue();
        publicExponent.value = q.readValue();
    }
}
