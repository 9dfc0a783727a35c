/*
 * Sets AES block and key size limits on the shared symmetric-algorithm base, and produces random
 * keys and IVs and AES encryptor or decryptor transforms that use the current mode and padding.
 */
package GalteDex;

/**
 * Class used to perform various AES algorithm transformations
 */
public class AesAlgorithm extends SymmetricAlgorithm {

	public AesAlgorithm() {
		legalKeySizes = new KeySizes[] { new KeySizes(128, 256, 64)};
		legalBlockSizes = new KeySizes[] { new KeySizes(128, 128, 0)};

		blockSize = 128;
		feedbackSize = 128;
		keySize = 256;
		mode = 1;
		padding = 1;
	}

	@Override
	public void generateKey() throws CryptoException {
		// With the default keySize of 256 this asks for 32 random bytes.
		setKey(RandomBytes.next(keySize / 8));
	}

	@Override
	public void generateIv() {
		// With blockSize 128 the IV is 16 random bytes.
		setIv(RandomBytes.next(blockSize / 8));
	}

	@Override
	public CryptoTransform createEncryptor(byte[] key, byte[] IV) {
		return new AesEncryptor(key, IV, mode, padding);
	}

	@Override
	public CryptoTransform createDecryptor(byte[] key, byte[] IV) {
		return new AesDecryptor(key, IV, mode, padding);
	}
}
