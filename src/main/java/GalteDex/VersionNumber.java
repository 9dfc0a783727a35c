package GalteDex;

import java.math.BigInteger;

/**
 * A certificate's version number (0 for V1).
 */
class VersionNumber extends Asn1Object {
    int value = 0;

    @Override
    public void readFrom(AsnStream s) {
        super.readFrom(s);
        value = new BigInteger(content).intValue();
    }
}
