/*
 * Stand-in for the Swing helper library's IconHelper, which no registry serves: images from the
 * class path.
 */
package com.cosylab.gui.components.util;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public class IconHelper {
	/**
	 * The image at that resource path on the class path, loaded; null where there is none.
	 */
	public static Image createImage(String path) {
		URL url = IconHelper.class.getClassLoader().getResource(path);
		if (url == null) {
			return null;
		}
		return new ImageIcon(url).getImage();
	}
}
