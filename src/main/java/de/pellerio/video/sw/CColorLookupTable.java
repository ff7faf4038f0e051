package de.pellerio.video.sw;

/** SKELETON: issue 4 fills it. */
public class CColorLookupTable
{
    public boolean AdjustTable(int aColorMode, int aBytesPerPixel, int aEffectiveBitsPerPixel) {
	return false;
    }

    public int[] getColorLookupTable() {
	return null;
    }
}
