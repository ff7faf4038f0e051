package de.pellerio.video.sw;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes a frame as a PNG file at the header's appended width and height. The image may be the
 * Toolkit image of an animated MemoryImageSource, whose pixels come asynchronously: they are
 * grabbed, waiting for them, before the file is written.
 */
public final class CBasicPNGWriterV3
{
    /**
     * Returns false, with no exception, when there is no image or header, its pixels can't be had
     * or the file can't be written.
     */
    public static boolean write(String aPath, Image aImg, CVideoHeader3 aHdr) {
	if ((aPath == null) || (aImg == null) || (aHdr == null))
	    return false;

	int width = aHdr.getAppendedWidth();
	int height = aHdr.getAppendedHeight();
	if ((width <= 0) || (height <= 0))
	    return false;

	// One int per pixel: a 640 x 480 frame needs 307200.
	int[] pixels = new int[width * height];
	PixelGrabber grabber = new PixelGrabber(aImg, 0, 0, width, height, pixels, 0, width);
	try {
	    // Waits at most 10000 ms; a timeout, or an aborted or failed image, gives false.
	    if (!grabber.grabPixels(10000) || ((grabber.getStatus() & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0))
		return false;
	} catch (InterruptedException e) {
	    // The interrupt flag is set again so the caller still sees the interruption.
	    Thread.currentThread().interrupt();
	    return false;
	}

	// TYPE_INT_RGB drops the alpha byte of the grabbed ARGB values.
	BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	out.setRGB(0, 0, width, height, pixels, 0, width);
	try (OutputStream os = new FileOutputStream(aPath)) {
	    return ImageIO.write(out, "png", os);
	} catch (IOException e) {
	    return false;
	}
    }
}
