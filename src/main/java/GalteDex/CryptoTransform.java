package GalteDex;

/**
 * An encryption or decryption made by a SymmetricAlgorithm.
 */
public interface CryptoTransform {
    /** Transforms the whole message: pads when encrypting, unpads when decrypting. */
    byte[] transformFinalBlock(byte[] data, int offset, int count);
}
