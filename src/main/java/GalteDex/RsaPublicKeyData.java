/*
 * Builds an RSA public key from DER, telling PKCS #1 from SubjectPublicKeyInfo by the tag the
 * stream reports after its first value.
 */
package GalteDex;

import java.math.BigInteger;
import java.security.spec.X509EncodedKeySpec;

/**
 * An RSA public key from DER: PKCS #1 RSAPublicKey or SubjectPublicKeyInfo.
 */
class RsaPublicKeyData extends RsaKey {
    RsaPublicKeyData(byte[] data, String subject) {
        Asn1Stream ds = new Asn1Stream(data);
        ds.enterSequence();
        byte[] first = ds.readValue();
        // Tag 0x30 is a SEQUENCE, as in SubjectPublicKeyInfo, so the whole input goes to the JDK.
        if (ds.getTag() == 0x30) {
            makeKeys("RSA", null, new X509EncodedKeySpec(data));
            return;
        }
        // Signum 1 reads the bytes as an unsigned magnitude.
        modulus = new BigInteger(1, first);
        publicExponent = new BigInteger(1, ds.readValue());
        initKeys(subject);
    }
}
