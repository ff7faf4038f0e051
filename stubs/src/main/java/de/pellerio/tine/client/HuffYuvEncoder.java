/*
 * Part of the stand-in for the TINE client library's TLink, which can't be had here: the HuffYUV
 * coding of grey frames. First the code length in bits of each residual value 0..255 (256 bytes,
 * 0 for a value not used), then the residuals' canonical Huffman codes, most significant bit
 * first. A residual is a frame byte minus the one before it (0 before the first), modulo 256.
 */
package de.pellerio.tine.client;

import java.util.Arrays;

final class HuffYuvEncoder {
	/** The longest code that the encoder makes. */
	private static final int MAX_CODE_LENGTH = 24;

	/**
	 * Codes the frame bytes src into dst from offset, when the coded frame fits there (dst may be
	 * null), and returns the coded size in bytes.
	 */
	static int encode(byte[] src, byte[] dst, int offset) {
		long[] counts = new long[256];
		int previous = 0;
		for (byte b : src) {
			counts[(b - previous) & 0xFF]++;
			previous = b;
		}
		int[] lengths = codeLengths(counts);
		long bits = 0;
		for (int v = 0; v < 256; v++)
			bits += counts[v] * lengths[v];
		int size = (int) (256 + (bits + 7) / 8);
		if (dst == null || offset + size > dst.length)
			return size;

		// canonical codes: by length, then by value; each next code is the one before plus one,
		// shifted left by the growth in length
		int[] codes = new int[256];
		int code = -1;
		int lastLength = 0;
		for (int length = 1; length <= MAX_CODE_LENGTH; length++) {
			for (int v = 0; v < 256; v++) {
				if (lengths[v] == length) {
					code = (code + 1) << (length - lastLength);
					lastLength = length;
					codes[v] = code;
				}
			}
		}
		for (int v = 0; v < 256; v++)
			dst[offset + v] = (byte) lengths[v];
		int out = offset + 256;
		long pending = 0;
		int pendingBits = 0;
		previous = 0;
		for (byte b : src) {
			int residual = (b - previous) & 0xFF;
			previous = b;
			pending = (pending << lengths[residual]) | codes[residual];
			pendingBits += lengths[residual];
			while (pendingBits >= 8) {
				pendingBits -= 8;
				dst[out++] = (byte) (pending >>> pendingBits);
			}
		}
		if (pendingBits > 0)
			dst[out] = (byte) (pending << (8 - pendingBits));
		return size;
	}

	/** Huffman code lengths of the counted values, halving the counts until none is too long. */
	private static int[] codeLengths(long[] counts) {
		long[] weights = counts.clone();
		for (;;) {
			int[] lengths = huffmanLengths(weights);
			int longest = 0;
			for (int length : lengths)
				longest = Math.max(longest, length);
			if (longest <= MAX_CODE_LENGTH)
				return lengths;
			for (int v = 0; v < 256; v++)
				weights[v] = (weights[v] + 1) / 2;
		}
	}

	private static int[] huffmanLengths(long[] counts) {
		// nodes 0..255 are the values, the ones above the joined pairs, each above its children
		long[] weight = Arrays.copyOf(counts, 511);
		boolean[] open = new boolean[511];
		int[] parent = new int[511];
		int[] depth = new int[511];
		int used = 0;
		for (int v = 0; v < 256; v++) {
			open[v] = counts[v] > 0;
			used += open[v] ? 1 : 0;
		}
		int nodes = 256;
		for (;;) {
			int a = -1;
			int b = -1;
			for (int i = 0; i < nodes; i++) {
				if (!open[i])
					continue;
				if (a < 0 || weight[i] < weight[a]) {
					b = a;
					a = i;
				} else if (b < 0 || weight[i] < weight[b]) {
					b = i;
				}
			}
			if (b < 0)
				break;
			weight[nodes] = weight[a] + weight[b];
			open[nodes] = true;
			open[a] = false;
			open[b] = false;
			parent[a] = nodes;
			parent[b] = nodes;
			nodes++;
		}
		int[] lengths = new int[256];
		for (int i = nodes - 2; i >= 0; i--) {
			if (i >= 256 || counts[i] > 0)
				depth[i] = depth[parent[i]] + 1;
		}
		// a frame with one value used gives it a 1-bit code
		for (int v = 0; v < 256; v++)
			lengths[v] = used == 1 && counts[v] > 0 ? 1 : depth[v];
		return lengths;
	}
}
