package de.pellerio.video.sw;

/**
 * The ARGB lookup table that turns grey pixel values into display colours: grey scale (mode 1),
 * PITZ false colour (mode 2) or JET false colour (mode 3). The table has one entry for every value
 * that bytesPerPixel bytes can hold; the values 0 to 2^effectiveBitsPerPixel - 1 spread over the
 * whole colour range of the mode, and larger values take its top colour.
 */
public class CColorLookupTable
{
    // The colour ramps, as RGB values at equal steps from the lowest to the highest value.
    private static final int[] GREY = { 0x000000, 0xFFFFFF };
    private static final int[] PITZ = { 0x000000, 0x0000FF, 0x00FF00, 0xFFFF00, 0xFF0000, 0xFFFFFF };
    private static final int[] JET = { 0x000080, 0x0000FF, 0x00FFFF, 0xFFFF00, 0xFF0000, 0x800000 };

    private int[] m_Table = null;
    private int m_iColorMode;
    private int m_iBytesPerPixel;
    private int m_iEffectiveBitsPerPixel;

    /**
     * Builds the table for the mode and pixel format. Returns true when it built a new one, false
     * when the table in hand already fits.
     */
    public boolean AdjustTable(int aColorMode, int aBytesPerPixel, int aEffectiveBitsPerPixel) {
	if ((m_Table != null) && (m_iColorMode == aColorMode) && (m_iBytesPerPixel == aBytesPerPixel)
		&& (m_iEffectiveBitsPerPixel == aEffectiveBitsPerPixel))
	    return false;

	// Any mode other than 2 or 3 gives grey.
	int[] ramp = (aColorMode == 2) ? PITZ : (aColorMode == 3) ? JET : GREY;
	long maxval = (1L << aEffectiveBitsPerPixel) - 1;
	// One entry per raw value: 256 for one byte per pixel, 65536 for two.
	int[] table = new int[1 << (8 * aBytesPerPixel)];

	for (int i = 0; i < table.length; i++) {
	    // position of the value on the ramp, from 0 to the last key colour
	    double pos = (maxval <= 0) ? 0.0 : (ramp.length - 1) * (double) Math.min(i, maxval) / maxval;
	    // The cap keeps seg + 1 inside the ramp; the top value uses the last segment with f = 1.
	    int seg = Math.min((int) pos, ramp.length - 2);
	    double f = pos - seg;
	    // Every entry is fully opaque.
	    int argb = 0xFF000000;
	    for (int shift = 16; shift >= 0; shift -= 8) {
		int a = (ramp[seg] >> shift) & 0xFF;
		int b = (ramp[seg + 1] >> shift) & 0xFF;
		argb |= ((int) Math.round(a + (b - a) * f)) << shift;
	    }
	    table[i] = argb;
	}

	m_Table = table;
	m_iColorMode = aColorMode;
	m_iBytesPerPixel = aBytesPerPixel;
	m_iEffectiveBitsPerPixel = aEffectiveBitsPerPixel;
	return true;
    }

    public int[] getColorLookupTable() {
	return m_Table;
    }
}
