/*
 * Tests AcopVideo's customizer in both directions: edits in its Video properties table reach the
 * bean, a bean change shows in the table, and the application's "..." button opens the customizer
 * on its Connections tab. The Swing work runs inside invokeAndWait, and results are carried out in
 * a list or array so they can be asserted on the test thread.
 */
package de.pellerio.acop.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pellerio.video.sw.ImageDisplayer;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

class AcopVideoCustomizerTest {

	@Test
	void videoPropertiesTableChangesAndFollowsTheVideo() throws Exception {
		final AcopVideo video = new AcopVideo();
		final List<Object> seen = new ArrayList<Object>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTabbedPane tabs = find(video.getCustomizer(), JTabbedPane.class);
				Container tab = (Container) tabs.getComponentAt(tabs.indexOfTab("Video properties"));
				TableModel model = find(tab, JTable.class).getModel();
				// Rows go by index: the asserts below tie row 3 to overlayEnabled, row 0 to
				// colorMap and row 1 to AOIZoom; column 1 holds the value.
				model.setValueAt(Boolean.TRUE, 3, 1);
				model.setValueAt(ImageDisplayer.ColorMap.JET, 0, 1);
				video.setAOIZoom(true);
				seen.add(model.getValueAt(1, 1));
			}
		});
		assertTrue(video.isOverlayEnabled());
		assertEquals(ImageDisplayer.ColorMap.JET, video.getColorMap());
		assertEquals(Boolean.TRUE, seen.get(0));
	}

	@Test
	void addressButtonOpensTheConnectionsTab() throws Exception {
		final String[] selected = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				AcopVideoApplication application = new AcopVideoApplication();
				AcopVideo video = find(application, AcopVideo.class);
				JTabbedPane tabs = find(video.getCustomizer(), JTabbedPane.class);
				// Another tab is chosen first so that the check proves the button switched it.
				tabs.setSelectedIndex(tabs.indexOfTab("Video properties"));
				for (AbstractButton button : findAll(application, AbstractButton.class)) {
					if ("...".equals(button.getText())) {
						button.doClick();
					}
				}
				// null when the customizer never showed, so the assert fails rather than reading a
				// stale tab.
				selected[0] = video.getCustomizer().isShowing()
						? tabs.getTitleAt(tabs.getSelectedIndex()) : null;
				SwingUtilities.getWindowAncestor(video.getCustomizer()).dispose();
			}
		});
		assertEquals("Connections", selected[0]);
	}

	static <T> T find(Container container, Class<T> type) {
		// Returns the first match in depth-first order; throws IndexOutOfBoundsException when
		// there is none.
		return findAll(container, type).get(0);
	}

	static <T> List<T> findAll(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(findAll((Container) c, type));
			}
		}
		return found;
	}
}
