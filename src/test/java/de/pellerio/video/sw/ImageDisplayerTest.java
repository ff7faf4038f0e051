/*
 * Checks that ImageDisplayer fires one property change per real change. It also checks that
 * TineHandler's links turn false colour switching off for an RGB device and back on for a grey
 * one.
 */
package de.pellerio.video.sw;

import static de.pellerio.video.sw.TestFrames.*;
import static org.junit.jupiter.api.Assertions.*;

import de.pellerio.acop.transport.AccessMode;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules of ImageDisplayer's properties and of TineHandler's links. */
class ImageDisplayerTest {
	@AfterEach
	void close() {
		System.clearProperty("tine.frames");
	}

	@Test
	void propertyEventsAndLinkRules() throws Exception {
		Path folder = newFramesFolder();
		writeDevice(folder, "/T/S/RGB", null, rgb(8, 6));
		writeDevice(folder, "/T/S/Output", null, grey16(8, 6));
		ImageDisplayer displayer = new ImageDisplayer();
		// Each event changes a default: false, false, false, GRAYSCALE, true.
		List<String> events = new CopyOnWriteArrayList<>();
		displayer.addPropertyChangeListener(e -> events.add(e.getPropertyName() + "="
				+ e.getNewValue()));
		// The second round sets the same values and must fire nothing, so each name appears once
		// in the list.
		for (int i = 0; i < 2; i++) {
			displayer.setAOIZoom(true);
			displayer.setKeepAspectRatioEnabled(true);
			displayer.setOverlayEnabled(true);
			displayer.setColorMap(ImageDisplayer.ColorMap.JET);
		}
		TineHandler handler = new TineHandler(displayer);
		// Closing before any link is open is allowed.
		handler.closeLink();
		handler.openLink("/T/S/RGB", AccessMode.POLL, 20);
		assertTrue(waitFor(() -> !displayer.isFalseColorSwitchingEnabled(), 3000));
		// Opening the grey device closes the RGB one; "/" gets the device "Output".
		handler.openLink("/T/S/", AccessMode.POLL, 20);
		assertTrue(waitFor(() -> displayer.isFalseColorSwitchingEnabled(), 3000));
		handler.closeLink();
		// Lets changes queued on the event thread arrive before the list is compared; closeLink
		// adds none.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(Arrays.asList("AOIZoom=true", "keepAspectRatioEnabled=true",
				"overlayEnabled=true", "colorMap=JET", "falseColorSwitchingEnabled=false",
				"falseColorSwitchingEnabled=true"), events);
		Exception e = assertThrows(Exception.class,
				() -> handler.openLink("/T/S/NONE", AccessMode.POLL, 20));
		// An unknown device makes openLink throw with a non-empty message.
		assertTrue(e.getMessage().length() > 0);
	}
}
