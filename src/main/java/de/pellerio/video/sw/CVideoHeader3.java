package de.pellerio.video.sw;

import de.pellerio.tine.types.IMAGE;

import java.util.Date;

/**
 * A copy of the headers of a received IMAGE. convertImage rewrites imageFormat, totalLength and
 * appendedFrameSize in it, so the IMAGE that the link keeps writing into stays untouched.
 */
public final class CVideoHeader3
{
    public IMAGE.SourceHeader sourceHeader = new IMAGE.SourceHeader();
    public IMAGE.FrameHeader frameHeader = new IMAGE.FrameHeader();

    /**
     * Only the fields listed are copied; a header field added to IMAGE stays at its default here
     * until it is copied too.
     */
    public CVideoHeader3(IMAGE aImg) {
	IMAGE.SourceHeader src = aImg.getSourceHeader();
	sourceHeader.cameraPortName = src.cameraPortName;
	sourceHeader.totalLength = src.totalLength;
	sourceHeader.timestamp = src.timestamp;

	IMAGE.FrameHeader frm = aImg.getFrameHeader();
	frameHeader.sourceWidth = frm.sourceWidth;
	frameHeader.sourceHeight = frm.sourceHeight;
	frameHeader.aoiWidth = frm.aoiWidth;
	frameHeader.aoiHeight = frm.aoiHeight;
	frameHeader.xStart = frm.xStart;
	frameHeader.yStart = frm.yStart;
	frameHeader.bytesPerPixel = frm.bytesPerPixel;
	frameHeader.effectiveBitsPerPixel = frm.effectiveBitsPerPixel;
	frameHeader.sourceFormat = frm.sourceFormat;
	frameHeader.imageFormat = frm.imageFormat;
	frameHeader.frameNumber = frm.frameNumber;
	frameHeader.imageFlags = frm.imageFlags;
	frameHeader.imageRotation = frm.imageRotation;
	frameHeader.appendedFrameSize = frm.appendedFrameSize;
    }

    /**
     * The width of the frame that the bytes hold: the AOI's when one is set, else the source's.
     */
    public int getAppendedWidth() {
	// -1 marks no AOI; width and height are checked each on its own.
	if (frameHeader.aoiWidth != -1)
	    return frameHeader.aoiWidth;
	return frameHeader.sourceWidth;
    }

    public int getAppendedHeight() {
	if (frameHeader.aoiHeight != -1)
	    return frameHeader.aoiHeight;
	return frameHeader.sourceHeight;
    }

    public Date getTimestampAsDate() {
	// The timestamp is read as milliseconds since the Java epoch.
	return new Date(sourceHeader.timestamp);
    }

    /**
     * Only formats 0, 1 and 10 have names; any other shows its number.
     */
    public static String formatToString(int aFormat) {
	switch (aFormat) {
	case 0:
	    return "Grayscale";
	case 1:
	    return "RGB";
	case 10:
	    return "HuffYUV";
	default:
	    return "unknown (" + aFormat + ")";
	}
    }

    /**
     * The set flag bits, as "bit 0, bit 3", or "none".
     */
    public static String flagsToString(int aFlags) {
	String s = "";
	for (int bit = 0; bit < 32; bit++) {
	    // 1 << 31 is negative but still tests bit 31.
	    if ((aFlags & (1 << bit)) != 0)
		s += (s.length() == 0 ? "" : ", ") + "bit " + bit;
	}
	if (s.length() == 0)
	    return "none";
	return s;
    }
}
