package de.pellerio.video.sw;

/** SKELETON: issue 4 fills it. */
public final class CHuffmanDecompression
{
    public static void DecompressHuffYUV(byte[] aSrc, int aSrcOffset, byte[] aDst, int aDstOffset, int aLength) {
    }
}
