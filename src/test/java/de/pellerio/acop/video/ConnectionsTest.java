/*
 * Tests how connection parameters pass between the application's address field, the
 * ConnectionCustomizer and AcopVideo. It then tests the address text rules of
 * SelectorPropertyEditor and the equality of ConnectionParameters. Private Swing fields are read
 * by reflection through field. edt runs a job on the event thread and rethrows its exception on
 * the test thread.
 */
package de.pellerio.acop.video;

import static org.junit.jupiter.api.Assertions.*;

import de.pellerio.acop.displayers.selector.ConnectionCustomizer;
import de.pellerio.acop.displayers.selector.SelectorPropertyEditor;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.video.sw.TestFrames;

import java.awt.Component;
import java.awt.Container;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The connection jobs of AcopVideoApplication and AcopVideo, then their rules. */
class ConnectionsTest {

	@Test
	void connectionsTabAppliesAddress() throws Exception {
		AcopVideoApplication app = new AcopVideoApplication();
		AcopVideo video = find(app, AcopVideo.class);
		ConnectionCustomizer cc = find(video.getCustomizer(), ConnectionCustomizer.class);
		edt(() -> video.setConnectionParameters(cp("A", "B", null, 1000)));
		// A null device name is shown as a trailing slash.
		assertEquals("/A/B/", ((JTextField) field(app, "addressField")).getText());
		assertEquals("A", ((JTextField) field(cc, "contextField")).getText());
		edt(() -> {
			// fill sets context, group, name and rate in that order, and apply hands them to the
			// bean and on to the address field.
			fill(cc, "X", "Y", "Z", "500");
			((JButton) field(cc, "applyButton")).doClick();
		});
		assertEquals(cp("X", "Y", "Z", 500), video.getConnectionParameters());
		assertEquals("/X/Y/Z", ((JTextField) field(app, "addressField")).getText());
	}

	@Test
	void beanEditorRoundTripsAddress() throws Exception {
		PropertyEditor editor = null;
		for (PropertyDescriptor d : Introspector.getBeanInfo(AcopVideo.class)
				.getPropertyDescriptors()) {
			if (d.getName().equals("connectionParameters")) {
				editor = d.createPropertyEditor(new AcopVideo());
			}
		}
		// With no rate in the text, the editor gives 1000.
		editor.setAsText("/C/G/D");
		assertEquals(cp("C", "G", "D", 1000), editor.getValue());
		assertEquals("/C/G/D", editor.getAsText());
	}

	@Test
	void parametersEqualWithNullName() {
		assertEquals(cp("C", "G", null, 1000), cp("C", "G", null, 1000));
		assertEquals(cp("C", "G", null, 1000).hashCode(), cp("C", "G", null, 1000).hashCode());
		assertNotEquals(cp("C", "G", null, 1000), cp("C", "G", "D", 1000));
		// Unequal in both orders, so a null name on either side is handled.
		assertNotEquals(cp("C", "G", "D", 1000), cp("C", "G", null, 1000));
	}

	@Test
	void rateNotANumberSetsNothing() throws Exception {
		AcopVideo video = new AcopVideo();
		ConnectionCustomizer cc = new ConnectionCustomizer();
		cc.setObject(video);
		fill(cc, "C", "G", "D", "fast");
		// Queued with invokeLater so the test thread can close the error dialog the click shows.
		// Its message quotes the bad rate, and the bean keeps no parameters.
		SwingUtilities.invokeLater(() -> ((JButton) field(cc, "applyButton")).doClick());
		assertTrue(TestFrames.closeNextDialog(5000).contains("'fast'"));
		assertNull(video.getConnectionParameters());
	}

	@Test
	void addressTextRules() {
		SelectorPropertyEditor editor = new SelectorPropertyEditor();
		editor.setAsText("C/G");
		assertEquals(cp("C", "G", null, 1000), editor.getValue());
		assertEquals("/C/G/", editor.getAsText());
		assertThrows(IllegalArgumentException.class, () -> editor.setAsText("CGD"));
		// Blank text means no parameters, written back as an empty string.
		editor.setAsText(" ");
		assertNull(editor.getValue());
		assertEquals("", editor.getAsText());
	}

	static ConnectionParameters cp(String context, String group, String name, int rate) {
		return new ConnectionParameters("TINE", context, group, name, null, AccessMode.POLL, rate);
	}

	private static void fill(ConnectionCustomizer cc, String... texts) {
		// texts must hold at least four entries, matched to these names by position.
		String[] names = { "contextField", "groupField", "nameField", "rateField" };
		for (int i = 0; i < names.length; i++) {
			((JTextField) field(cc, names[i])).setText(texts[i]);
		}
	}

	/**
	 * Like Runnable, but allowed to throw checked exceptions.
	 */
	interface Job {
		void run() throws Exception;
	}

	private static void edt(Job job) throws Exception {
		// A one-slot array carries the exception out, as the lambda can only capture effectively
		// final variables.
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				job.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField sees only the runtime class's own fields, not inherited ones. A
			// missing field becomes IllegalStateException, and the unchecked cast fails at the
			// caller if the type is wrong.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Depth-first, the first match wins, and null when there is none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
