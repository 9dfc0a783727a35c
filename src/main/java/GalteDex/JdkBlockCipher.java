package GalteDex;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One block through a JDK cipher (ECB, no padding); BlockTransform chains and pads. spec, when
 * given, is passed to the cipher with the key.
 */
class JdkBlockCipher extends BlockTransform {

    private final Cipher cipher;

    JdkBlockCipher(String algorithm, int blockBytes, AlgorithmParameterSpec spec, byte[] key, byte[] iv, int mode, int padding, int direction) {
        super(iv, blockBytes, blockBytes, mode, padding);
        transformMode = direction == Cipher.ENCRYPT_MODE ? 3 : 0;
        try {
            cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            if (spec == null)
                cipher.init(direction, new SecretKeySpec(key, algorithm));
            else
                cipher.init(direction, new SecretKeySpec(key, algorithm), spec);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    @Override
    protected void cryptBlock() {
        try {
            cipher.doFinal(block, 0, blockBytes, block, 0);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }
}
