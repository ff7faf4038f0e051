/*
 * Groups AcopVideo's user settings into two pages: "Connections", which holds a
 * ConnectionCustomizer, and "Video properties", a table over the property names in SETTINGS.
 */
package de.pellerio.acop.video;

import com.cosylab.gui.components.customizer.AbstractCustomizerPanel;

import de.pellerio.acop.displayers.selector.ConnectionCustomizer;

/**
 * <code>AcopVideoCustomizer</code> handles the user settings to the
 * AcopVideo class.
 *
 *
 */
public class AcopVideoCustomizer extends AbstractCustomizerPanel {
	private static final long serialVersionUID = -7682488932083846573L;

	/**
	 * Each name matches a property that AcopVideo exposes through a getter and setter and fires on
	 * change.
	 */
	public static final String[] SETTINGS = { "colorMap", "AOIZoom",
			"keepAspectRatio", "overlayEnabled" };

	public AcopVideoCustomizer() {
		addCustomizer("Connections", new ConnectionCustomizer());
		addCustomizerTable("Video properties", SETTINGS);
		setSize(550, 505);
	}
}
