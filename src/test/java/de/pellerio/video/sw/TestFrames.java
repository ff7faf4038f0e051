package de.pellerio.video.sw;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Frames for the tests: devices of the TINE stand-in in a temporary frames folder, and the
 * closing of the modal dialogs that the programs open.
 */
public final class TestFrames {

	/** A new frames folder, which the TINE stand-in serves from now on. */
	public static Path newFramesFolder() throws IOException {
		Path folder = Files.createTempDirectory("frames");
		// A process-wide property, so each test that sets it clears it after each test.
		System.setProperty("tine.frames", folder.toString());
		return folder;
	}

	/**
	 * Writes the device at the address "/context/server/device" below the folder: its frames as
	 * PNG files in their order, and the device.properties where they are not null.
	 */
	public static Path writeDevice(Path folder, String address, String properties,
			BufferedImage... frames) throws IOException {
		// substring(1) drops the leading slash, so addresses must start with "/".
		Path device = folder.resolve(address.substring(1));
		Files.createDirectories(device);
		for (int i = 0; i < frames.length; i++) {
			// Files frame0.png, frame1.png and so on keep the frames in their order.
			ImageIO.write(frames[i], "png", device.resolve("frame" + i + ".png").toFile());
		}
		if (properties != null) {
			// ISO 8859-1, the encoding of properties files.
			Files.write(device.resolve("device.properties"),
					properties.getBytes(StandardCharsets.ISO_8859_1));
		}
		return device;
	}

	/** An 8-bit grey frame whose pixel (x, y) is (7 x + 3 y + seed) modulo 256. */
	public static BufferedImage grey8(int width, int height, int seed) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Values wrap at 256: for grey8(40, 30, 0), pixel (36, 1) is 255 and pixel (37, 0)
				// is 259 & 0xFF = 3.
				image.getRaster().setSample(x, y, 0, (7 * x + 3 * y + seed) & 0xFF);
			}
		}
		return image;
	}

	/** A 16-bit grey frame whose pixel (x, y) is 257 x + 1000 y + 1. */
	public static BufferedImage grey16(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// For grey16(20, 10) the largest value is 257*19 + 1000*9 + 1 = 13884, so nothing
				// wraps.
				image.getRaster().setSample(x, y, 0, (257 * x + 1000 * y + 1) & 0xFFFF);
			}
		}
		return image;
	}

	/** An RGB frame whose pixel (x, y) is red 10 x, green 20 y, blue 99. */
	public static BufferedImage rgb(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Red wraps after 25 columns: x = 26 gives 260 & 0xFF = 4.
				image.setRGB(x, y, (((10 * x) & 0xFF) << 16) | (((20 * y) & 0xFF) << 8) | 99);
			}
		}
		return image;
	}

	/** Waits up to the timeout for the condition; true when it came. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs)
			throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			// The condition is tested at least once, even with a timeout of 0, and is polled every
			// 50 ms, so the wait can overrun by that much.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	/**
	 * Waits up to the timeout for a dialog to show, closes it and returns the message of its
	 * option pane (its title where it has none); null when none showed.
	 */
	public static String closeNextDialog(long timeoutMs) throws Exception {
		final JDialog[] found = new JDialog[1];
		// The result is not needed: found[0] stays null when no dialog showed.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						found[0] = (JDialog) window;
						return true;
					}
				}
				return false;
			}
		}, timeoutMs);
		final JDialog dialog = found[0];
		if (dialog == null) {
			return null;
		}
		// The title is kept unless an option pane is found; String.valueOf also turns a message
		// that is not a String into text.
		final String[] text = { dialog.getTitle() };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JOptionPane pane = findOptionPane(dialog);
				if (pane != null) {
					text[0] = String.valueOf(pane.getMessage());
				}
				// Disposing the modal dialog lets the code that opened it carry on.
				dialog.dispose();
			}
		});
		return text[0];
	}

	private static JOptionPane findOptionPane(java.awt.Container container) {
		for (java.awt.Component c : container.getComponents()) {
			if (c instanceof JOptionPane) {
				return (JOptionPane) c;
			}
			if (c instanceof java.awt.Container) {
				JOptionPane pane = findOptionPane((java.awt.Container) c);
				if (pane != null) {
					return pane;
				}
			}
		}
		return null;
	}
}
