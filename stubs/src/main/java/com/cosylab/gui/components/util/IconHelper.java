/* SKELETON: issue 5 fills it. */
package com.cosylab.gui.components.util;

import java.awt.Image;

public class IconHelper {
	public static Image createImage(String path) {
		return null;
	}
}
