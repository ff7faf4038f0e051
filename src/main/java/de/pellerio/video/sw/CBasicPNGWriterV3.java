package de.pellerio.video.sw;

import java.awt.Image;

/** SKELETON: issue 4 fills it. */
public final class CBasicPNGWriterV3
{
    public static boolean write(String aPath, Image aImg, CVideoHeader3 aHdr) {
	return false;
    }
}
