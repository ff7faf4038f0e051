/*
 * Drives an AcopVideoApplication, shown in a real 500 by 500 frame, through its Swing controls
 * against devices written as PNG frame folders with TestFrames. Results are read by painting the
 * ImageDisplayer into an offscreen image and sampling pixels. open builds the frame before each
 * test. close presses Stop, clears the tine.frames property and disposes every window, so each
 * test starts with none showing. Clicks and text changes go through invokeAndWait, so the
 * assertion after them sees the action done.
 */
package de.pellerio.acop.video;

import static de.pellerio.video.sw.TestFrames.*;
import static javax.swing.SwingUtilities.invokeAndWait;
import static org.junit.jupiter.api.Assertions.*;

import de.pellerio.video.sw.ImageDisplayer;
import de.pellerio.video.sw.ImageDisplayer.ColorMap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of AcopVideoApplication and AcopVideo on devices of the TINE stand-in. */
class AcopVideoApplicationTest {
	private Path folder;
	private ImageDisplayer video;

	@BeforeEach
	void open() throws Exception {
		// The folder is made and set as the tine.frames property before the application is built;
		// close clears the property again.
		this.folder = newFramesFolder();
		invokeAndWait(() -> {
			JFrame frame = new JFrame();
			frame.add(new AcopVideoApplication());
			frame.setSize(500, 500);
			frame.setVisible(true);
		});
		this.video = find(ImageDisplayer.class, null);
	}

	@AfterEach
	void close() throws Exception {
		// Stop comes before disposal: once no window is showing, find returns null and the click
		// would throw.
		click("Stop");
		System.clearProperty("tine.frames");
		for (Window window : Window.getWindows()) {
			invokeAndWait(window::dispose);
		}
	}

	@Test
	void startShowsTheStreamAndStopEndsIt() throws Exception {
		writeDevice(this.folder, "/T/S/D", null, grey8(64, 48, 0), grey8(64, 48, 100));
		writeDevice(this.folder, "/T/S/E", null, grey8(64, 48, 50),
				new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY));
		AcopVideo acopVideo = find(AcopVideo.class, null);
		start("T/S/D");
		// Typed without its leading slash, the address still gives context T, server S and device
		// D at rate 1000.
		assertEquals(ConnectionsTest.cp("T", "S", "D", 1000), acopVideo.getConnectionParameters());
		assertEquals("/T/S/D", find(JTextField.class, null).getText());
		// Both frames show in turn, after the grey background.
		Set<Integer> shown = new HashSet<>(Collections.singleton(0x505050));
		assertTrue(waitFor(() -> shown.add(centre()) && shown.size() == 3, 5000));
		// A second typed address replaces the first; one of its device's frames is black.
		start("/T/S/E");
		assertEquals(ConnectionsTest.cp("T", "S", "E", 1000), acopVideo.getConnectionParameters());
		assertTrue(waitFor(() -> centre() == 0, 5000));
		click("Stop");
		// 2500 ms is more than two periods of the 1000 ms rate, so an unchanged centre shows that
		// Stop ended the stream.
		int last = centre();
		Thread.sleep(2500);
		assertEquals(last, centre());
		// A color map change redraws the last frame at once.
		invokeAndWait(() -> find(JComboBox.class, null).setSelectedItem(ColorMap.JET));
		// Checked without waiting, so the recoloured frame must be what paint draws as soon as the
		// selection change has run.
		assertNotEquals(last, centre());
	}

	@Test
	void controlsAndVideoStayInStep() throws Exception {
		writeDevice(this.folder, "/T/S/RGB", "aoi=16,12,32,24", rgb(64, 48));
		JComboBox<?> colors = find(JComboBox.class, null);
		click("Overlay ON");
		click("Keep Aspect Ratio");
		invokeAndWait(() -> colors.setSelectedItem(ColorMap.JET));
		assertTrue(this.video.isOverlayEnabled() && this.video.isKeepAspectRatioEnabled());
		assertEquals(ColorMap.JET, this.video.getColorMap());
		invokeAndWait(() -> {
			this.video.setOverlayEnabled(false);
			this.video.setKeepAspectRatioEnabled(false);
			this.video.setColorMap(ColorMap.PITZ);
		});
		assertFalse(selected("Overlay ON") || selected("Keep Aspect Ratio"));
		assertEquals(ColorMap.PITZ, colors.getSelectedItem());
		start("/T/S/RGB");
		assertTrue(waitFor(() -> !colors.isEnabled(), 3000));
		// The AOI lies on black within the full frame; AOI Zoom fills the area with it.
		int x = this.video.getWidth() / 8;
		assertEquals(0, pixel(x));
		click("AOI Zoom");
		assertEquals(99, pixel(x) & 0xFF);
		invokeAndWait(() -> this.video.setAOIZoom(false));
		assertFalse(selected("AOI Zoom"));
	}

	@Test
	void saveAsPNGWritesTheFrameShownOrShowsItsError() throws Exception {
		writeDevice(this.folder, "/T/S/H", "compression=huffyuv", grey8(64, 48, 5));
		File file = this.folder.resolve("saved.png").toFile();
		save(file);
		assertEquals("Error saving image.", closeNextDialog(3000));
		start("/T/S/H");
		assertTrue(waitFor(() -> centre() != 0x505050, 3000));
		save(file);
		// The PNG holds the frame's own values: pixel (10, 20) of grey8 with seed 5 is 7·10 + 3·20
		// + 5 = 135, which is grey 0x878787.
		assertEquals(0x010101 * (7 * 10 + 3 * 20 + 5), ImageIO.read(file).getRGB(10, 20) & 0xFFFFFF);
	}

	@Test
	void infoShowsTheConnectionOfTheMoment() throws Exception {
		writeDevice(this.folder, "/T/S/D", null, grey8(8, 8, 0));
		assertEquals("No connection is set.", info());
		start("/T/S/D");
		assertEquals("Address: /T/S/D\nAccess mode: POLL\nAccess rate: 1000 ms", info());
	}

	/** Opens the popup's "Info...", returns its text and closes it with its Close button. */
	private String info() throws Exception {
		invokeAndWait(() -> {
			// A press at (10, 10) with popupTrigger true opens the displayer's popup, which is
			// then first on the menu selection path; clearing the path closes it after Info... is
			// clicked.
			this.video.dispatchEvent(new MouseEvent(this.video, MouseEvent.MOUSE_PRESSED, 0, 0,
					10, 10, 1, true));
			findIn((Container) MenuSelectionManager.defaultManager().getSelectedPath()[0],
					JMenuItem.class, "Info...").doClick();
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		String text = find(JTextArea.class, null).getText();
		click("Close");
		return text;
	}

	private void start(String address) throws Exception {
		invokeAndWait(() -> find(JTextField.class, null).setText(address));
		click("Start");
	}

	/** Presses Save As PNG and picks the file in the chooser it opens. */
	private void save(File file) throws Exception {
		// Queued with invokeLater, so this thread stays free to find and approve the chooser while
		// the click is still running.
		SwingUtilities.invokeLater(() -> find(AbstractButton.class, "Save As PNG").doClick());
		assertTrue(waitFor(() -> find(JFileChooser.class, null) != null, 3000));
		JFileChooser chooser = find(JFileChooser.class, null);
		invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// This waits for the save that follows the chooser.
		invokeAndWait(() -> { });
	}

	private boolean selected(String text) {
		return find(AbstractButton.class, text).isSelected();
	}

	private void click(String text) throws Exception {
		invokeAndWait(() -> find(AbstractButton.class, text).doClick());
	}

	private int centre() {
		return pixel(this.video.getWidth() / 2);
	}

	/** The video's pixel at x, halfway down, as it paints it. */
	private int pixel(int x) {
		BufferedImage image = new BufferedImage(this.video.getWidth(), this.video.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		try {
			invokeAndWait(() -> this.video.paint(image.getGraphics()));
		} catch (Exception e) {
			// Wrapped because pixel runs inside waitFor's BooleanSupplier lambdas, which can't
			// throw checked exceptions.
			throw new IllegalStateException(e);
		}
		// The image is opaque, so the mask only drops the alpha byte that getRGB adds, and colours
		// compare as 0xRRGGBB.
		return image.getRGB(x, image.getHeight() / 2) & 0xFFFFFF;
	}

	/** The first showing component of the type, with the text when it is not null. */
	private <T> T find(Class<T> type, String text) {
		for (Window window : Window.getWindows()) {
			T found = window.isShowing() ? findIn(window, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T> T findIn(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			// A text is matched by casting to AbstractButton, so give one only for button types.
			// The search is depth-first and the first match wins.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? findIn((Container) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
