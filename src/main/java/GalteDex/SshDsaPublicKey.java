package GalteDex;

import java.math.BigInteger;

/**
 * An "ssh-dss" public key: p, q, g and y, read after the algorithm name.
 */
class SshDsaPublicKey extends DsaKeyHolder {
    SshDsaPublicKey(SshDataReader reader, String subject) {
        prime = new BigInteger(1, reader.readBytes());
        subPrime = new BigInteger(1, reader.readBytes());
        base = new BigInteger(1, reader.readBytes());
        publicValue = new BigInteger(1, reader.readBytes());
        initKeys(subject);
    }
}
