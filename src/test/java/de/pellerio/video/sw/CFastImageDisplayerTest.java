/*
 * Tests the CFastImageDisplayer window against a device written as PNG frames. It checks the
 * decoded bytes in m_dstBuf, the ARGB pixels in m_DisplayImageBuffer and, through java.awt.Robot
 * screen captures, what the canvas shows. It then checks CColorLookupTable, CHuffmanDecompression
 * and CBasicPNGWriterV3 on their own. start opens the window on one device and waits for the first
 * header in m_Hdr; end stops the transfer and disposes the window. Robot needs a real display.
 */
package de.pellerio.video.sw;

import static org.junit.jupiter.api.Assertions.*;

import de.pellerio.tine.types.IMAGE;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The jtDVD window's jobs on a device of the TINE stand-in, then the rules of its decoding classes. */
class CFastImageDisplayerTest {
	private CFastImageDisplayer d;
	private Robot robot;

	private BufferedImage start(String properties, BufferedImage frame) throws Exception {
		TestFrames.writeDevice(TestFrames.newFramesFolder(), "/T/S/D", properties, frame);
		robot = new Robot();
		d = new CFastImageDisplayer();
		JTextField address = find(d, JTextField.class, null);
		SwingUtilities.invokeAndWait(() -> address.setText("/T/S/D"));
		assertTrue(address.getWidth() >= address.getFontMetrics(address.getFont()).stringWidth("/T/S/D"));
		click("Start");
		// m_Hdr is set once the first frame's header has arrived; tests read the buffers only
		// after that.
		assertTrue(TestFrames.waitFor(() -> d.m_Hdr != null, 5000));
		return frame;
	}

	@AfterEach
	void end() {
		if (d != null) {
			d.doStopTransfer();
			d.dispose();
		}
		System.clearProperty("tine.frames");
	}

	private static <T> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			T t = k instanceof Container ? find((Container) k, type, text) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	private void click(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(d, AbstractButton.class, text).doClick());
	}

	/** The pixels of the canvas of the given RGB, less the 2 px border when it is the background. */
	private int count(int rgb) {
		Canvas c = find(d, Canvas.class, null);
		BufferedImage s = robot.createScreenCapture(new Rectangle(c.getLocationOnScreen(), c.getSize()));
		// A 2 px border covers 4w + 4h − 16 pixels, which n starts below zero to cancel: a 100 by
		// 80 canvas loses 704.
		int n = rgb == 0x505050 ? 16 - 4 * s.getWidth() - 4 * s.getHeight() : 0;
		for (int i = 0; i < s.getWidth() * s.getHeight(); i++)
			n += (s.getRGB(i % s.getWidth(), i / s.getWidth()) & 0xFFFFFF) == rgb ? 1 : 0;
		return n;
	}

	private void sameBytes(BufferedImage f, int x0, int y0) {
		// Compares band 0 of the frame, from (x0, y0), with m_dstBuf row by row over the header's
		// appended width and height, one byte per pixel.
		int w = d.m_Hdr.getAppendedWidth();
		for (int i = 0; i < w * d.m_Hdr.getAppendedHeight(); i++)
			assertEquals(f.getRaster().getSample(x0 + i % w, y0 + i / w, 0), d.m_dstBuf[i] & 0xFF);
	}

	@Test
	void grey8ThroughColourModes() throws Exception {
		sameBytes(start(null, TestFrames.grey8(40, 30, 0)), 0, 0);
		// the pixels 0, 76 and 680 hold 0, 255 and 51: the ramps' first, last and second colour
		String[] modes = { "PITZ False Color", "JET False Color", "Grayscale" };
		int[][] colours = { { 0, 0xFFFFFF, 0xFF }, { 0x80, 0x800000, 0xFF }, { 0, 0xFFFFFF, 0x333333 } };
		for (int m = 0; m < 3; m++) {
			click(modes[m]);
			int[] c = colours[m];
			// Polled for up to 5 s until the new colours reach the buffer.
			assertTrue(TestFrames.waitFor(() -> d.m_DisplayImageBuffer[0] == (0xFF000000 | c[0])
					&& d.m_DisplayImageBuffer[76] == (0xFF000000 | c[1])
					&& d.m_DisplayImageBuffer[680] == (0xFF000000 | c[2]), 5000));
		}
		// Grayscale is the last mode, so every display pixel repeats its byte in red, green and
		// blue: 51 gives 51·0x10101 = 0x333333.
		for (int i = 0; i < 1200; i++)
			assertEquals(0xFF000000 | (d.m_dstBuf[i] & 0xFF) * 0x10101, d.m_DisplayImageBuffer[i]);
	}

	@Test
	void grey16() throws Exception {
		BufferedImage f = start(null, TestFrames.grey16(20, 10));
		click("Grayscale");
		// Pixel 199 is (19, 9): 257·19 + 1000·9 + 1 = 13884, and 13884 / 257 rounds to 54, which
		// is grey 0x36.
		assertTrue(TestFrames.waitFor(() -> d.m_DisplayImageBuffer[199] == 0xFF363636, 5000));
		for (int i = 0; i < 200; i++) {
			int v = f.getRaster().getSample(i % 20, i / 20, 0);
			// 16-bit samples sit in m_dstBuf low byte first, two bytes per pixel.
			assertEquals(v, (d.m_dstBuf[2 * i] & 0xFF) | (d.m_dstBuf[2 * i + 1] & 0xFF) << 8);
			assertEquals(0xFF000000 | Math.round(v / 257f) * 0x10101, d.m_DisplayImageBuffer[i]);
		}
	}

	@Test
	void rgbDisablesTheColourModes() throws Exception {
		BufferedImage f = start(null, TestFrames.rgb(20, 10));
		// the radio buttons are switched on the event thread
		SwingUtilities.invokeAndWait(() -> { });
		for (int i = 0; i < 200; i++) {
			assertEquals(f.getRGB(i % 20, i / 20), d.m_DisplayImageBuffer[i]);
			// RGB frames reach the display buffer unchanged, alpha included. m_dstBuf has three
			// bytes per pixel, with green in the middle.
			assertEquals(f.getRGB(i % 20, i / 20) >> 8 & 0xFF, d.m_dstBuf[3 * i + 1] & 0xFF);
		}
		for (String mode : new String[] { "Grayscale", "PITZ False Color", "JET False Color" })
			assertFalse(find(d, JRadioButton.class, mode).isEnabled());
	}

	@Test
	void huffYUV() throws Exception {
		sameBytes(start("compression=huffyuv", TestFrames.grey8(40, 30, 3)), 0, 0);
		assertEquals(0, d.m_Hdr.frameHeader.imageFormat);
	}

	@Test
	void aoiWithZoomAndAspectRatio() throws Exception {
		// no pixel of the frame is 0, so black is only the frame around the AOI
		sameBytes(start("aoi=5,2,10,4", TestFrames.grey8(20, 20, 10)), 5, 2);
		// Before zoom, the canvas shows both the black around the AOI and the background grey.
		assertTrue(TestFrames.waitFor(() -> count(0) > 0 && count(0x505050) > 0, 5000));
		click("AOI Zoom");
		assertTrue(TestFrames.waitFor(() -> count(0) == 0 && count(0x505050) > 0, 5000));
		click("Keep Aspect Ratio");
		// After the Keep Aspect Ratio click no grey is left, so the AOI then fills the whole
		// canvas.
		assertTrue(TestFrames.waitFor(() -> count(0) == 0 && count(0x505050) == 0, 5000));
	}

	@Test
	void overlayWithPixelReadoutOnAStoppedFrame() throws Exception {
		start(null, TestFrames.grey8(20, 20, 10));
		// No pixel of this frame is 0: its values run from 10 up to 7·19 + 3·19 + 10 = 200.
		assertEquals(0, count(0));
		click("Overlay always on");
		assertTrue(TestFrames.waitFor(() -> count(0) > 0, 5000));
		click("Stop");
		// The overlay's black count on a frame that no longer changes, the base for the readout
		// checks.
		int text = count(0);
		Canvas c = find(d, Canvas.class, null);
		Point o = c.getLocationOnScreen();
		robot.mouseMove(o.x + c.getWidth() / 2, o.y + c.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Pressing on the canvas centre must add a readout of more than 50 black pixels.
		boolean readout = TestFrames.waitFor(() -> count(0) > text + 50, 5000);
		int centre = count(0);
		// dragged to a pixel near the frame's left edge, whose readout has fewer digits
		robot.mouseMove(o.x + c.getWidth() / 2 - 9 * c.getHeight() / 20, o.y + c.getHeight() / 2);
		boolean follows = TestFrames.waitFor(() -> count(0) < centre, 5000);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// The mouse is released before the assert, so a failed wait never leaves the button held.
		// After release, the count returns to the overlay's.
		assertTrue(readout && follows && TestFrames.waitFor(() -> count(0) == text, 5000));
	}

	@Test
	void saveAsPNGAfterStop() throws Exception {
		BufferedImage f = start(null, TestFrames.grey8(40, 30, 0));
		click("Grayscale");
		assertTrue(TestFrames.waitFor(() -> d.m_DisplayImageBuffer[680] == 0xFF333333, 5000));
		click("Stop");
		SwingUtilities.invokeLater(() -> find(d, AbstractButton.class, "Save As PNG...").doClick());
		JFileChooser[] ch = new JFileChooser[1];
		assertTrue(TestFrames.waitFor(() -> {
			for (Window w : Window.getWindows())
				ch[0] = w instanceof JDialog && w.isShowing() ? find(w, JFileChooser.class, null) : ch[0];
			return ch[0] != null;
		}, 5000));
		File file = File.createTempFile("frame", ".png");
		SwingUtilities.invokeAndWait(() -> {
			ch[0].setSelectedFile(file);
			ch[0].approveSelection();
		});
		BufferedImage[] png = new BufferedImage[1];
		// Polled, as the file may be written after approveSelection returns; until then, reading
		// gives null or throws.
		assertTrue(TestFrames.waitFor(() -> {
			try {
				return (png[0] = ImageIO.read(file)) != null;
			} catch (IOException e) {
				return false;
			}
		}, 5000));
		for (int i = 0; i < 1200; i++) {
			assertEquals(d.m_DisplayImageBuffer[i], png[0].getRGB(i % 40, i / 40));
			assertEquals(f.getRaster().getSample(i % 40, i / 40, 0) * 0x10101, png[0].getRGB(i % 40, i / 40) & 0xFFFFFF);
		}
	}

	@Test
	void colourTableSizeClampAndAdjust() {
		CColorLookupTable t = new CColorLookupTable();
		// true when the table was built anew. With 12 as the last argument it still has 65536
		// entries, with index 4095 already white and every index above clamped to white.
		assertTrue(t.AdjustTable(1, 2, 12));
		int[] table = t.getColorLookupTable();
		assertEquals(65536, table.length);
		assertEquals(0xFF000000, table[0]);
		assertEquals(0xFFFFFFFF, table[4095]);
		assertEquals(0xFFFFFFFF, table[65535]);
		// The same arguments again give false and the same array, so nothing is rebuilt.
		assertFalse(t.AdjustTable(1, 2, 12));
		assertSame(table, t.getColorLookupTable());
		assertTrue(t.AdjustTable(1, 2, 16));
		assertTrue(t.AdjustTable(1, 1, 8));
		assertEquals(256, t.getColorLookupTable().length);
	}

	@Test
	void huffYUVOfOneValueAndOfMany() {
		// one value: residual 0 has the 1-bit code 0; coded data after a 188-byte header
		byte[] src = new byte[188 + 256 + 1];
		src[188] = 1;
		byte[] dst = { 9, 9, 9, 9, 9 };
		CHuffmanDecompression.DecompressHuffYUV(src, 188, dst, 1, 3);
		// Only dst[1..3] are written; the 9s at both ends stay.
		assertArrayEquals(new byte[] { 9, 0, 0, 0, 9 }, dst);
		// residuals 0 (code 0), 2, 5, 7 (codes 100, 101, 110): 0 2 5 7 0 2
		src = new byte[258];
		src[0] = 1;
		src[2] = src[5] = src[7] = 3;
		src[256] = 0x4B;
		src[257] = (byte) 0x90;
		dst = new byte[6];
		CHuffmanDecompression.DecompressHuffYUV(src, 0, dst, 0, 6);
		// The outputs are running sums of the residuals: 0, 0+2, 2+5, 7+7, 14+0, 14+2.
		assertArrayEquals(new byte[] { 0, 2, 7, 14, 14, 16 }, dst);
	}

	@Test
	void writeFails() {
		CVideoHeader3 hdr = new CVideoHeader3(new IMAGE());
		hdr.frameHeader.sourceWidth = hdr.frameHeader.sourceHeight = 2;
		Image img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		String path = System.getProperty("java.io.tmpdir") + "/no/such/dir/f.png";
		// Each case gives false instead of throwing: no image, no header, and a directory that
		// does not exist.
		assertFalse(CBasicPNGWriterV3.write(path, null, hdr));
		assertFalse(CBasicPNGWriterV3.write(path, img, null));
		assertFalse(CBasicPNGWriterV3.write(path, img, hdr));
	}
}
