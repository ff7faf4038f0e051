/*
 * Stand-in for the TINE client library's IMAGE type, which can't be had here: a video frame as the
 * TINE stand-in's in-process video server (TLink) writes it, a source header, a frame header and
 * the frame buffer. Only the members that the viewers call, and those that the stand-in fills.
 */
package de.pellerio.tine.types;

public class IMAGE {

	/** Where the frame comes from and when it was sent. */
	public static class SourceHeader {
		public String cameraPortName = "";
		/** The header's 188 bytes plus the frame bytes sent. */
		public int totalLength;
		/** The time of sending, in milliseconds since 1970. */
		public long timestamp;
	}

	/** The frame's size, area of interest and pixel format. */
	public static class FrameHeader {
		public int sourceWidth;
		public int sourceHeight;
		/** -1 when the frame has no area of interest. */
		public int aoiWidth = -1;
		public int aoiHeight = -1;
		public int xStart;
		public int yStart;
		public int bytesPerPixel;
		public int effectiveBitsPerPixel;
		/** 0 grey, 1 RGB, 10 HuffYUV-coded grey. */
		public int sourceFormat;
		public int imageFormat;
		public int frameNumber;
		public int imageFlags;
		public float imageRotation;
		/** The number of frame bytes sent. */
		public int appendedFrameSize;
	}

	private final SourceHeader sourceHeader = new SourceHeader();
	private final FrameHeader frameHeader = new FrameHeader();
	private byte[] imageFrameBuffer;

	public SourceHeader getSourceHeader() {
		return this.sourceHeader;
	}

	public FrameHeader getFrameHeader() {
		return this.frameHeader;
	}

	public byte[] getImageFrameBuffer() {
		return this.imageFrameBuffer;
	}

	public void setImageFrameBuffer(byte[] imageFrameBuffer) {
		this.imageFrameBuffer = imageFrameBuffer;
	}
}
