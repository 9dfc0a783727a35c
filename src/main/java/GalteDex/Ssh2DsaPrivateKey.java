package GalteDex;

import java.math.BigInteger;

/**
 * A DSA private key of an SSH2 (ssh.com) key file, decrypted: a zero word, then p, g, q, y, x as
 * bit-counted integers after the blob length.
 */
class Ssh2DsaPrivateKey extends DsaKeyHolder {
    Ssh2DsaPrivateKey(byte[] data, String subject) {
        try {
            SshDataReader r = new SshDataReader(data);
            r.readInt();
            r.readInt();
            prime = new BigInteger(1, r.readBits());
            base = new BigInteger(1, r.readBits());
            subPrime = new BigInteger(1, r.readBits());
            publicValue = new BigInteger(1, r.readBits());
            privateValue = new BigInteger(1, r.readBits());
        } catch (Exception e) {
            throw new ConnectionException(280, "Error decoding key: password was incorrect.");
        }
        initKeys(subject);
    }
}
