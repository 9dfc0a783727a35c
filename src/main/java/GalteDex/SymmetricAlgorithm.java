/*
 * Holds key, IV, size and mode settings shared by block cipher implementations, which supply key
 * and IV generation and the encryptor and decryptor. Key sizes are checked against legalKeySizes,
 * and createCipher fills in a missing key or IV before building an encryptor.
 */
package GalteDex;

/**
 * Abstract encryption interface class.
 *
 */
public abstract class SymmetricAlgorithm {
  protected int                       keySize;
  protected int                       blockSize;
  protected int                       effectiveKeySize;
  protected byte[]                    key = null;     //Array for storing key
  protected byte[]                    iv = null;      //Array for storing Initialization vector
  protected KeySizeRange[]            legalBlockSizes;
  protected KeySizeRange[]            legalKeySizes;
  protected int                       blockSizeBits;
  protected int                       feedbackSize;
  protected int                       mode;           //1 CBC, 2 ECB (see BlockTransform)
  protected int                       padding;        //1 PKCS #7, 0 none

  public void setKeySize(int value) throws CryptoException {
    // Rejected sizes leave keySize unchanged.
    if (isValidKeySize(value)) {
      keySize = value;
    } else {
      throw new CryptoException("Key size is not valid for this algorithm.");
    }
  }

  public void setEffectiveKeySize(int value) {
    effectiveKeySize = value;

  }

  public void setKey(byte[] value) {
    // Effective key size comes from the key length, so a 16-byte key gives 128; the array is
    // copied, so later changes by the caller do not affect it.
    setEffectiveKeySize(value.length * 8);
    key = value.clone();
  }

  public void setIv(byte[] value) throws CryptoException {
    iv = value.clone();
  }

  public void setBlockSize(int value) {
    blockSizeBits = value;
  }

  public void setFeedbackSize(int value) {
    feedbackSize = value;
  }

  public abstract void generateKey() throws CryptoException;

  public abstract void generateIv();

  public abstract CryptoTransform createEncryptor(byte[] key, byte[] iv);

  public abstract CryptoTransform createDecryptor(byte[] key, byte[] iv);

  // walks each range from its minimum to its maximum in steps of the skip size
  public boolean isValidKeySize(int length) {
    for (int i = 0; i < legalKeySizes.length; i++) {
      KeySizeRange ks = legalKeySizes[i];
      // Example: min 128, max 256, skip 64 tests 128, 192 and 256; 160 matches no step and, with
      // no other range, returns false.
      int j = ks.getMinSize();
      while (true) {
        if (j == length) {
          return true;
        }
        if (j == ks.getMaxSize()) {
          break;
        }
        j += ks.getSkipSize();
      }
    }
    return false;
  }

  public CryptoTransform createCipher() throws CryptoException {
    // Only missing values are generated, so a key or IV set earlier is kept; the result is always
    // an encryptor.
    if (key == null) {
      generateKey();
    }
    if (iv == null) {
      generateIv();
    }
    return createEncryptor(key, iv);
  }
}
