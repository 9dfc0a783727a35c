/*
 * Computes a SHA-1 digest. Bytes fed through update collect in a 64-byte buffer, and each full
 * buffer is compressed into the five state words by processBlock while a 64-bit bit count grows
 * across two ints. finish pads the last block with that count and writes the state big-endian as
 * 20 bytes; reset restores the initial state for a new message.
 */
package GalteDex;

public class Sha1Digest extends DigestBase
{
	private static final int[] ROUND_CONSTANTS = {
		0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6
	};	

	private int[] hashState = new int[20];
	private int bufferLength = 0;
	private byte[] buffer = new byte[64];
	private int bitCountHigh = 0;
	private int bitCountLow = 0;
	private boolean padded = false;
	private boolean overflowed = false;
	private int[] schedule = new int[80];

	public Sha1Digest()
	{
		digestLength = 160;

		try
		{
			this.reset();
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public void reset()
	{
		// The five words are the standard SHA-1 initial hash values.
		this.bitCountLow = 0;
		this.bitCountHigh = 0;
		this.bufferLength = 0;
		this.hashState[0] = 0x67452301;
		this.hashState[1] = 0xefcdab89;
		this.hashState[2] = 0x98badcfe;
		this.hashState[3] = 0x10325476;
		this.hashState[4] = 0xc3d2e1f0;
		this.padded = false;
		this.overflowed = false;
	}

	@Override
	protected byte[] finish()
	{
		// Padding runs once; the buffer and counters are then cleared and padded set, so a second
		// call returns the same digest from the unchanged state.
		if (!this.padded)
		{
			this.padBuffer();
			for (int i = 0; i < 64; i++)
				this.buffer[i] = 0;
			this.bitCountLow = 0;
			this.bitCountHigh = 0;
			this.padded = true;
		}

		this.digest = new byte[20];
		for (int i = 0; i < 20; i++)
			this.digest[i] = (byte)(this.hashState[i >>> 2] >>> 8 * (3 - (i & 3)));
		
		return this.digest;
	}

	@Override
	protected void update(byte[] data, int off, int len)
	{
		if (data == null) throw new NullArgumentException("data");
		
		while (len > 0 && !this.overflowed)
		{
			len--;
			this.buffer[this.bufferLength++] = data[off++];
			this.bitCountLow += 8;
			// The low count wraps to 0 after 2^32 bits and carries into the high count; if that
			// wraps too, overflowed stops all further input.
			if (this.bitCountLow == 0)
			{
				this.bitCountHigh++;
				if (this.bitCountHigh == 0)
					overflowed = true;
			}
			if (this.bufferLength == 64)
				processBlock();
		}
	}

	private void processBlock()
	{
		int wA, wB, wC, wD, wE, tA, tC;
		
		for (int i = 0; i < 16; i++)
		{
			// The masks undo sign extension of Java's signed bytes when packing four bytes into a
			// big-endian word.
			schedule[i] = buffer[i * 4] << 24 & 0xFF000000;
			schedule[i] |= (buffer[i * 4 + 1] << 16 & 0x00FF0000);
			schedule[i] |= (buffer[i * 4 + 2] << 8 & 0x0000FF00);
			schedule[i] |= (buffer[i * 4 + 3] & 0x000000FF);
		}
		
		for (int i = 16; i < 80; i++)
		{
			tA = schedule[i - 3] ^ schedule[i - 8]
				^ schedule[i - 14] ^ schedule[i - 16];
			// Each extended word is the XOR of four earlier ones, rotated left by one bit.
			schedule[i] = (tA << 1) | (tA >>> 31);
		}
	
		wA = hashState[0];
		wB = hashState[1];
		wC = hashState[2];
		wD = hashState[3];
		wE = hashState[4];
		
		// Rounds 0–19 use the choice function, 20–39 and 60–79 parity, and 40–59 majority, each
		// group with its own constant.
		for (int i = 0; i < 20; i++)
		{
			tA = ((wA << 5) | (wA >>> 27)) + ((wB & wC) | ((~wB) & wD)) + 
				wE + schedule[i] + ROUND_CONSTANTS[0];
			tC = ((wB << 30) | (wB >>> 2));
			wE = wD;
			wD = wC;
			wC = tC;
			wB = wA;
			wA = tA;
		}

		for (int i = 20; i < 40; i++)
		{
			tA = ((wA << 5) | (wA >>> 27)) + (wB ^ wC ^ wD) + 
				wE + schedule[i] + ROUND_CONSTANTS[1];
			tC = ((wB << 30) | (wB >>> 2));
			wE = wD;
			wD = wC;
			wC = tC;
			wB = wA;
			wA = tA;
		}
		
		for (int i = 40; i < 60; i++)
		{
			tA = ((wA << 5) | (wA >>> 27)) + ((wB & wC) | (wB & wD) | (wC & wD)) + 
				wE + schedule[i] + ROUND_CONSTANTS[2];
			tC = ((wB << 30) | (wB >>> 2));
			wE = wD;
			wD = wC;
			wC = tC;
			wB = wA;
			wA = tA;			
		}

		for (int i = 60; i < 80; i++)
		{
			tA = ((wA << 5) | (wA >>> 27)) + (wB ^ wC ^ wD) + 
				wE + schedule[i] + ROUND_CONSTANTS[3];
			tC = ((wB << 30) | (wB >>> 2));
			wE = wD;
			wD = wC;
			wC = tC;
			wB = wA;
			wA = tA;
		}

		hashState[0] += wA;
		hashState[1] += wB;
		hashState[2] += wC;
		hashState[3] += wD;
		hashState[4] += wE;
		bufferLength = 0;
	}

	private void padBuffer()
	{
		// The 0x80 byte plus the 8-byte length need 9 bytes, so with more than 55 bytes buffered,
		// say 60, padding spills into an extra block of zeros before the length; with exactly 55,
		// 0x80 lands at 55 and the length fits at 56.
		if (this.bufferLength > 55)
		{
			this.buffer[this.bufferLength++] = -128; //0x80;
			while (this.bufferLength < 64)
				this.buffer[this.bufferLength++] = 0;
			processBlock();
			while (this.bufferLength < 56)
				this.buffer[this.bufferLength++] = 0;
		}
		else
		{
			this.buffer[this.bufferLength++] = -128; //0x80;
			while (this.bufferLength < 56)
				this.buffer[this.bufferLength++] = 0;
		}

		// Message length in bits, big-endian, high word first.
		this.buffer[56] = (byte)(this.bitCountHigh >>> 24);
		this.buffer[57] = (byte)(this.bitCountHigh >>> 16);
		this.buffer[58] = (byte)(this.bitCountHigh >>> 8);
		this.buffer[59] = (byte)this.bitCountHigh;
		this.buffer[60] = (byte)(this.bitCountLow >>> 24);
		this.buffer[61] = (byte)(this.bitCountLow >>> 16);
		this.buffer[62] = (byte)(this.bitCountLow >>> 8);
		this.buffer[63] = (byte)this.bitCountLow;

		processBlock();
	}
}
