package GalteDex;

/**
 * A source of hash, random and symmetric algorithms by name.
 */
public abstract class CryptoProvider {
    public abstract String getProviderName();

    public abstract HashAlgorithm createHash(String algoName) throws CryptoException;

    public abstract ByteSink createRandom(String algoName) throws CryptoException;

    public abstract SymmetricAlgorithm createSymmetric(String algoName) throws CryptoException;
}
