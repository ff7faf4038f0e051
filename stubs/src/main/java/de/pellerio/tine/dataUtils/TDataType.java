/*
 * Stand-in for the TINE client library's TDataType, which can't be had here: the data object of a
 * TLink of the TINE stand-in, over a byte array or an IMAGE.
 */
package de.pellerio.tine.dataUtils;

import de.pellerio.tine.types.IMAGE;

public class TDataType {
	/** How many bytes the last read filled. */
	public int dCompletionLength;

	private final byte[] bytes;
	private final IMAGE image;

	public TDataType(byte[] bytes) {
		this.bytes = bytes;
		this.image = null;
	}

	public TDataType(IMAGE image) {
		this.bytes = null;
		this.image = image;
	}

	/** The byte array read into, or null over an IMAGE. */
	public byte[] getBytes() {
		return this.bytes;
	}

	/** The IMAGE read into, or null over a byte array. */
	public IMAGE getImage() {
		return this.image;
	}
}
