package GalteDex;

import java.math.BigInteger;

/**
 * An "ssh-rsa" public key: e then n, read after the algorithm name.
 */
class SshRsaPublicKey extends RsaKey {
    SshRsaPublicKey(SshDataReader reader, String subject) {
        publicExponent = new BigInteger(1, reader.readBytes());
        modulus = new BigInteger(1, reader.readBytes());
        initKeys(subject);
    }
}
