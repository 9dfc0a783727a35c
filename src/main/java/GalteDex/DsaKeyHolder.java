package GalteDex;

import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * A DSA key from its numbers; initKeys (given the subject name) makes the JDK keys.
 */
class DsaKeyHolder extends KeyHolder {

    BigInteger prime, subPrime, base, publicValue, privateValue;

    @Override
    int getKeyType() {
        return 2;
    }

    void initKeys(String subject) {
        // A PKCS #8 key carries no public value: y = g^x mod p.
        if (publicValue == null) {
            publicValue = base.modPow(privateValue, prime);
        }
        makeKeys("DSA", privateValue == null ? null : new DSAPrivateKeySpec(privateValue, prime, subPrime, base),
                new DSAPublicKeySpec(publicValue, prime, subPrime, base));
    }
}
