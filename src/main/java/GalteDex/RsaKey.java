package GalteDex;

import java.math.BigInteger;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * An RSA key from its numbers; initKeys (given the subject name) makes the JDK keys.
 */
class RsaKey extends KeyHolder {

    BigInteger modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient;

    @Override
    int getKeyType() {
        return 1;
    }

    void initKeys(String subject) {
        makeKeys("RSA", privateExponent == null ? null : new RSAPrivateCrtKeySpec(modulus, publicExponent,
                privateExponent, prime1, prime2, exponent1, exponent2, coefficient),
                new RSAPublicKeySpec(modulus, publicExponent));
    }
}
