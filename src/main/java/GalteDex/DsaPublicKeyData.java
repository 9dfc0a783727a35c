package GalteDex;

import java.security.spec.X509EncodedKeySpec;

/**
 * A DSA public key from DER SubjectPublicKeyInfo.
 */
class DsaPublicKeyData extends DsaKeyHolder {
    DsaPublicKeyData(byte[] data, String subject) {
        makeKeys("DSA", null, new X509EncodedKeySpec(data));
    }
}
