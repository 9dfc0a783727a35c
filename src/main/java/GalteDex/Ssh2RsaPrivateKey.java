package GalteDex;

import java.math.BigInteger;

/**
 * An RSA private key of an SSH2 (ssh.com) key file, decrypted: e, d, n, u, p, q as bit-counted
 * integers after the blob length.
 */
class Ssh2RsaPrivateKey extends RsaKey {
    Ssh2RsaPrivateKey(byte[] data, String subject) {
        try {
            SshDataReader r = new SshDataReader(data);
            r.readInt();
            publicExponent = new BigInteger(1, r.readBits());
            privateExponent = new BigInteger(1, r.readBits());
            modulus = new BigInteger(1, r.readBits());
            coefficient = new BigInteger(1, r.readBits());
            prime1 = new BigInteger(1, r.readBits());
            prime2 = new BigInteger(1, r.readBits());
            exponent1 = privateExponent.mod(prime1.subtract(BigInteger.ONE));
            exponent2 = privateExponent.mod(prime2.subtract(BigInteger.ONE));
        } catch (Exception e) {
            throw new ConnectionException(280, "Error decoding key: password was incorrect.");
        }
        initKeys(subject);
    }
}
