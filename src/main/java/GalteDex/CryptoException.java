package GalteDex;

/**
 * A failure of a crypto algorithm (unchecked).
 */
public class CryptoException extends RuntimeException {
    public CryptoException(String message) {
        super(message);
    }
}
