/*
 * Maps algorithm names to new hash, random generator and symmetric cipher instances, matching the
 * name case-insensitively and throwing CryptoException for any name it does not recognize. The
 * constructor fills per-category name lists, while each create method tests the name with its own
 * chain of comparisons rather than reading those lists. Every call returns a fresh object, so
 * callers never share algorithm state.
 */
package GalteDex;

import java.util.List;
import java.util.Vector;

/**
 * An implementation of the crypto provider interface that provides all
 * supported cryptographic algorithms.
 *
 */
class DefaultCryptoProvider extends CryptoProvider {
  /**
   * Supported names per category, all in lower case; the constructor fills them and nothing shown
   * here changes them afterwards.
   */
  private List asymmetricAlgorithms = new Vector();
  private List hashAlgorithms = new Vector();
  private List macAlgorithms = new Vector();
  private List randomAlgorithms = new Vector();
  private List symmetricAlgorithms = new Vector();

  public DefaultCryptoProvider() {
    asymmetricAlgorithms.add("rsa");
    asymmetricAlgorithms.add("dsa");

    hashAlgorithms.add("sha1");
    hashAlgorithms.add("sha256");
    hashAlgorithms.add("md2");
    hashAlgorithms.add("md4");
    hashAlgorithms.add("md5");
    hashAlgorithms.add("md5sha1");

    macAlgorithms.add("hmacsha1");
    macAlgorithms.add("hmacsha256");
    macAlgorithms.add("hmacmd5");

    randomAlgorithms.add("rng");

    symmetricAlgorithms.add("aes");
    symmetricAlgorithms.add("3des");
    symmetricAlgorithms.add("tripledes");
    symmetricAlgorithms.add("des");
  }

  @Override
  public String getProviderName() {
    return "Contoso Default Crypto Provider";
  }

  @Override
  public HashAlgorithm createHash(String algoName) throws CryptoException {
    // Lower-casing first means "SHA256" and "sha256" both yield a Sha256Digest; a null name fails
    // here with a NullPointerException before any match.
    String lowerName = algoName.toLowerCase();
    if (lowerName.equals("sha1")) {
      return new Sha1Digest();
    } else if (lowerName.equals("md2")) {
      return new Md2Digest();
    } else if (lowerName.equals("md4")) {
      return new Md4Digest();
    } else if (lowerName.equals("md5")) {
      return new Md5Digest();
    } else if (lowerName.equals("md5sha1")) {
      return new Md5Sha1Digest();
    } else if (lowerName.equals("sha256")) {
      return new Sha256Digest();
    }

    throw new CryptoException("Could not create hash algorithm: \"" + algoName + "\" not supported.");
  }

  @Override
  public ByteSink createRandom(String algoName) throws CryptoException {
    // Only "rng", in any letter case, is accepted; it yields a DefaultRandom.
    if (algoName.toLowerCase().equals("rng")) {
      return new DefaultRandom();
    }
    throw new CryptoException("Could not create random number generator: \"" + algoName + "\" not supported.");
  }

  @Override
  public SymmetricAlgorithm createSymmetric(String algoName) throws CryptoException {
    String lowerName = algoName.toLowerCase();
    if (lowerName.equals("aes")) {
      return new AesAlgorithm();
    } else if (lowerName.equals("3des") || lowerName.equals("tripledes")) {
      return new TripleDesAlgorithm();
    } else if (lowerName.equals("des")) {
      return new DesAlgorithm();
    } else if (lowerName.equals("rc2")) {
      return new Rc2Algorithm();
    }
    throw new CryptoException("Could not create symmetric algorithm: \"" + algoName + "\" not supported.");
  }
}
