package de.pellerio.video.sw;

/**
 * Decoding of HuffYUV-coded grey frames (image format 10). The coded data holds 256 bytes, the
 * code length in bits of each residual value 0..255 (0 for a value not used), then the residuals'
 * canonical Huffman codes, most significant bit first, running on from byte to byte. The codes go
 * to the used values ordered by length, then by value: the first is all zero bits, each next one
 * is the one before plus one, shifted left by the growth in length. A residual is a frame byte
 * minus the byte before it, modulo 256, with 0 before the first byte.
 */
public final class CHuffmanDecompression
{
    /**
     * Lengths 1 for value 0 and 2 for values 1 and 255 give codes 0, 10 and 11. Residuals 10, 2
     * rebuild the bytes 10, 12.
     */
    public static void DecompressHuffYUV(byte[] aSrc, int aSrcOffset, byte[] aDst, int aDstOffset, int aLength) {
	// count[len]: how many values have a code of that length; values: ordered by length, then value
	int[] count = new int[256];
	int[] values = new int[256];
	int maxlen = 0;
	for (int v = 0; v < 256; v++) {
	    int len = aSrc[aSrcOffset + v] & 0xFF;
	    count[len]++;
	    maxlen = Math.max(maxlen, len);
	}
	int[] next = new int[256];
	// next[len] is where the values of that length start in values; next[1] stays 0.
	for (int len = 1; len < 255; len++)
	    next[len + 1] = next[len] + count[len];
	for (int v = 0; v < 256; v++) {
	    int len = aSrc[aSrcOffset + v] & 0xFF;
	    if (len > 0)
		values[next[len]++] = v;
	}

	// bitpos counts bits from the start of aSrc, so the codes begin right after the 256 length
	// bytes.
	long bitpos = (long) (aSrcOffset + 256) * 8;
	int prev = 0;
	for (int i = 0; i < aLength; i++) {
	    // Walk the code lengths: first is the code of the first value of this length, index that
	    // value's place in values.
	    long code = 0;
	    long first = 0;
	    int index = 0;
	    int len = 1;
	    for (; len <= maxlen; len++) {
		int b = (int) (bitpos >> 3);
		code |= (aSrc[b] >> (7 - (int) (bitpos & 7))) & 1;
		bitpos++;
		if (code - first < count[len])
		    break;
		index += count[len];
		// The next length's first code follows this length's last one, shifted left: one code of
		// length 1 makes length 2 start at 10.
		first = (first + count[len]) << 1;
		code <<= 1;
	    }
	    // no code matches (no value used, or the bits are not a code): the frame ends here
	    if (len > maxlen)
		return;
	    // Adding the residual to the byte before, modulo 256, undoes the differencing.
	    prev = (prev + values[index + (int) (code - first)]) & 0xFF;
	    aDst[aDstOffset + i] = (byte) prev;
	}
    }
}
