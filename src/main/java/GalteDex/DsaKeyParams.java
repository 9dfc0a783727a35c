package GalteDex;

/**
 * The DSA public key of a certificate: the public value y.
 */
class DsaKeyParams extends AsnObject {
    byte[] publicValue = new byte[0];

    @Override
    public void readFrom(AsnStream s) {
        publicValue = s.readValue();
    }
}
