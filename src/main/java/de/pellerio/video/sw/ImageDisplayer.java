package de.pellerio.video.sw;

import de.pellerio.tine.types.IMAGE;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.SimpleDateFormat;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * <code>ImageDisplayer</code> shows the frames that TineHandler hands over. They are decoded by
 * the jtDVD window's own code (CFastImageDisplayer) and drawn by its rules: scaled to the
 * component, optionally keeping the aspect ratio, an AOI at its place within the full frame or
 * zoomed, and the header written over the image.
 */
public class ImageDisplayer extends JComponent {
	private static final long serialVersionUID = 1L;

	/** The color maps, in the order of CColorLookupTable's modes 1, 2 and 3. */
	public enum ColorMap {
		/**
		 * The order sets the lookup table's mode as ordinal + 1, so reordering changes the
		 * colours.
		 */
		GRAYSCALE, PITZ, JET
	}

	private boolean aoiZoom = false;
	private boolean keepAspectRatioEnabled = false;
	private boolean overlayEnabled = false;
	private ColorMap colorMap = ColorMap.GRAYSCALE;
	/**
	 * Volatile because it may be read on any thread; it is written on the event thread.
	 */
	private volatile boolean falseColorSwitchingEnabled = true;

	private CColorLookupTable colorLookupTable;

	// The last frame: its header, its decoded bytes, for an RGB frame the image that
	// convertImageColor filled, and the image shown. A color map change redraws from these.
	private CVideoHeader3 header;
	private byte[] frameBytes;
	private BufferedImage colorFrame;
	private BufferedImage image;

	/**
	 * This runs on the link's thread. The frame is decoded here and handed to the event thread,
	 * which this thread never waits for: closing the link waits for this thread.
	 */
	public void showFrame(final CVideoHeader3 header, byte[] frameBuffer) {
		// Worked in long so a large frame cannot overflow int: 2048 x 1536 x 2 is 6291456 bytes. A
		// missing or -1 size gives no positive pixel count and the frame is dropped.
		long pixels = (long) header.getAppendedWidth() * header.getAppendedHeight();
		long size = pixels * header.frameHeader.bytesPerPixel;
		if (pixels <= 0 || size < 0 || size > Integer.MAX_VALUE) {
			return;
		}
		// A new array per frame: the link reuses frameBuffer for the next frame, so the decoding
		// is done here before returning, and the event thread gets bytes no other thread writes.
		final byte[] bytes = new byte[(int) size];
		// HuffYUV frames are grey; convertImage decodes them and sets their imageFormat to 0.
		final boolean grey = header.frameHeader.imageFormat != 1;
		final BufferedImage colorFrame = grey ? null : newImage(header);
		// A frame that fails to convert is dropped, and the last one stays shown.
		if (grey ? !CFastImageDisplayer.convertImage(frameBuffer, header, bytes)
				: !CFastImageDisplayer.convertImageColor(frameBuffer, bytes,
						header, pixelsOf(colorFrame))) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Fired on the event thread, like the displayer's other property changes.
				setFalseColorSwitchingEnabled(grey);
				updateImage(header, bytes, colorFrame);
			}
		});
	}

	private synchronized void updateImage(CVideoHeader3 header, byte[] bytes,
			BufferedImage colorFrame) {
		this.header = header;
		this.frameBytes = bytes;
		this.colorFrame = colorFrame;
		// RGB frames are shown as converted; only grey frames go through the lookup table.
		this.image = colorFrame;
		if (colorFrame == null) {
			IMAGE.FrameHeader f = header.frameHeader;
			// A new table is built only when the mode or the pixel format changes.
			getColorLookupTable().AdjustTable(this.colorMap.ordinal() + 1,
					f.bytesPerPixel, f.effectiveBitsPerPixel);
			int[] table = getColorLookupTable().getColorLookupTable();
			// 10 effective bits give the mask 0x3FF.
			int mask = (1 << f.effectiveBitsPerPixel) - 1;
			this.image = newImage(header);
			int[] pixels = pixelsOf(this.image);
			// As in the jtDVD window: 8-bit values keep their effective bits only, 16-bit values
			// come low byte first.
			for (int i = 0; i < pixels.length; i++) {
				// For 16 bits, the bytes 0x34, 0x12 give the value 0x1234; no mask is needed,
				// since the table holds all 65536 values.
				pixels[i] = table[f.bytesPerPixel == 1 ? bytes[i] & mask
						: (bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] & 0xFF) << 8];
			}
		}
		repaint();
	}

	private static BufferedImage newImage(CVideoHeader3 header) {
		return new BufferedImage(header.getAppendedWidth(),
				header.getAppendedHeight(), BufferedImage.TYPE_INT_RGB);
	}

	private static int[] pixelsOf(BufferedImage image) {
		// A TYPE_INT_RGB image keeps its pixels in a DataBufferInt, so writes to this array change
		// the image directly.
		return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
	}

	private CColorLookupTable getColorLookupTable() {
		if (colorLookupTable == null) {
			colorLookupTable = new CColorLookupTable();
		}
		return this.colorLookupTable;
	}

	protected void paintComponent(Graphics g) {
		// The grey shows in the 2 px border and around a fitted image.
		g.setColor(new Color(80, 80, 80));
		g.fillRect(0, 0, getWidth(), getHeight());
		if (this.image == null) {
			return;
		}
		IMAGE.FrameHeader f = this.header.frameHeader;
		int width = this.header.getAppendedWidth();
		int height = this.header.getAppendedHeight();
		// The image area is inset by 2 px on every side.
		Rectangle area = new Rectangle(2, 2, getWidth() - 4, getHeight() - 4);
		Rectangle dst;
		if (this.aoiZoom) {
			dst = this.keepAspectRatioEnabled ? fit(area, width, height) : area;
		} else {
			// The AOI lies where it lies within the full frame, which is black around it.
			Rectangle full = this.keepAspectRatioEnabled ? fit(area,
					f.sourceWidth, f.sourceHeight) : area;
			// The black stands for the part of the full frame outside the AOI, so it is drawn only
			// when the AOI is smaller.
			if (width != f.sourceWidth || height != f.sourceHeight) {
				g.setColor(Color.BLACK);
				g.fillRect(full.x, full.y, full.width, full.height);
			}
			// A 1000 px wide source in a 500 px area gives xScale 0.5, so an xStart of 200 places
			// the AOI 100 px in.
			double xScale = (double) full.width / f.sourceWidth;
			double yScale = (double) full.height / f.sourceHeight;
			dst = new Rectangle(full.x + (int) (f.xStart * xScale), full.y
					+ (int) (f.yStart * yScale), (int) Math.round(width * xScale),
					(int) Math.round(height * yScale));
		}
		g.drawImage(this.image, dst.x, dst.y, dst.width, dst.height, null);
		if (this.overlayEnabled) {
			paintOverlay((Graphics2D) g, f);
		}
	}

	/**
	 * The largest rectangle of the given width to height ratio within the area, centred; the
	 * width shrinks until the rounded height fits, as in the jtDVD window.
	 */
	private static Rectangle fit(Rectangle area, int width, int height) {
		// Area 400 x 200 with a 1600 x 1200 frame: w falls to 267, where the height rounds to 200,
		// and the rectangle starts 66 px in.
		double ratio = height > 0 ? (double) width / height : 1.0;
		int w = area.width;
		while (Math.round(w / ratio) > area.height) {
			w--;
		}
		int h = (int) Math.round(w / ratio);
		return new Rectangle(area.x + (area.width - w) / 2, area.y
				+ (area.height - h) / 2, w, h);
	}

	private void paintOverlay(Graphics2D g, IMAGE.FrameHeader f) {
		// The composite is restored before the text, so the text is drawn opaque over the
		// translucent bars.
		Composite composite = g.getComposite();
		g.setColor(new Color(190, 190, 190));
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
		g.fillRect(2, 2, getWidth() - 4, 40);
		g.fillRect(2, getHeight() - 42, getWidth() - 4, 40);
		g.setComposite(composite);
		g.setColor(Color.BLACK);
		g.drawString("Source: " + this.header.sourceHeader.cameraPortName + " ("
				+ CVideoHeader3.formatToString(f.sourceFormat) + ")", 10, 16);
		g.drawString("Size: " + f.sourceWidth + " px * " + f.sourceHeight + " px  (AOI: "
				+ (f.aoiWidth == -1 && f.aoiHeight == -1 ? "none)" : "L " + f.xStart
						+ ", T " + f.yStart + ", W " + f.aoiWidth + ", H "
						+ f.aoiHeight + " )"), 10, 34);
		String s = "# " + f.frameNumber + " - " + new SimpleDateFormat("HH:mm:ss.SSS")
				.format(this.header.getTimestampAsDate());
		g.drawString(s, getWidth() - g.getFontMetrics().stringWidth(s) - 10, 16);
		g.drawString("Format: " + CVideoHeader3.formatToString(f.imageFormat), 10,
				getHeight() - 26);
	}

	public void setAOIZoom(boolean aoiZoom) {
		boolean oldValue = this.aoiZoom;
		this.aoiZoom = aoiZoom;
		firePropertyChange("AOIZoom", oldValue, aoiZoom);
		repaint();
	}

	public boolean isAOIZoom() {
		return this.aoiZoom;
	}

	public void setKeepAspectRatioEnabled(boolean keepAspectRatioEnabled) {
		boolean oldValue = this.keepAspectRatioEnabled;
		this.keepAspectRatioEnabled = keepAspectRatioEnabled;
		firePropertyChange("keepAspectRatioEnabled", oldValue, keepAspectRatioEnabled);
		repaint();
	}

	public boolean isKeepAspectRatioEnabled() {
		return this.keepAspectRatioEnabled;
	}

	public void setOverlayEnabled(boolean overlayEnabled) {
		boolean oldValue = this.overlayEnabled;
		this.overlayEnabled = overlayEnabled;
		firePropertyChange("overlayEnabled", oldValue, overlayEnabled);
		repaint();
	}

	public boolean isOverlayEnabled() {
		return this.overlayEnabled;
	}

	/** A change redraws the last grey frame with the new map at once. */
	public void setColorMap(ColorMap colorMap) {
		ColorMap oldValue = this.colorMap;
		this.colorMap = colorMap;
		// Redrawn only when the map changes and a frame has come; an RGB frame is just shown
		// again.
		if (oldValue != colorMap && this.header != null) {
			updateImage(this.header, this.frameBytes, this.colorFrame);
		}
		firePropertyChange("colorMap", oldValue, colorMap);
	}

	public ColorMap getColorMap() {
		return this.colorMap;
	}

	/** This turns false while RGB frames come, which no color map applies to. */
	private void setFalseColorSwitchingEnabled(boolean falseColorSwitchingEnabled) {
		boolean oldValue = this.falseColorSwitchingEnabled;
		this.falseColorSwitchingEnabled = falseColorSwitchingEnabled;
		firePropertyChange("falseColorSwitchingEnabled", oldValue,
				falseColorSwitchingEnabled);
	}

	public boolean isFalseColorSwitchingEnabled() {
		return this.falseColorSwitchingEnabled;
	}

	/** This writes the frame shown; false when none has come yet or writing fails. */
	public synchronized boolean saveAsPNGImage(String path) {
		// Synchronized like updateImage, so the image and header written belong to the same frame.
		return this.image != null && CBasicPNGWriterV3.write(path, this.image, this.header);
	}
}
