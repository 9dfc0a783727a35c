/*
 * Triple DES block transform over 8-byte blocks: the constructor expands up to three DES key
 * schedules from the key bytes, and cryptBlock runs the current block through them in the encrypt
 * or decrypt direction.
 */
package GalteDex;

/**
 * Triple DES block transform.
 **/
class TripleDesCipher extends BlockTransform {

	private int[] key1 = new int[32],
			key2 = new int[32],
			key3 = new int[32];

	TripleDesCipher(byte[] rgbKey, byte[] rgbIV, int mode, int padding) {
		super(rgbIV, 8, 8, mode, padding);

		DesKeySchedule.expand(rgbKey, 0, key1);
		DesKeySchedule.expand(rgbKey, 8, key2);
		// Only a 24-byte key gives three separate schedules; any other length reuses the first
		// schedule as the third, so key bytes 0 to 7 drive both the first and third stages.
		if (rgbKey.length == 24) {
			key3 = new int[32];
			DesKeySchedule.expand(rgbKey, 16, key3);
		} else {
			key3 = key1;
		}
		littleEndian = true;  // LittleEndian
		lastBlockIncluded = true;  // Last Block Included
	}

	@Override
	protected void cryptBlock() {
		// transformMode 3 and 4 encrypt; every other value decrypts.
		if ((transformMode != 4) && (transformMode != 3))
			TripleDesCore.decryptBlock(block, key1, key2, key3);
		else
			TripleDesCore.encryptBlock(block, key1, key2, key3);
	}
}
