/* SKELETON: issue 5 fills it. */
package com.cosylab.gui.components.util;

import java.awt.Component;

public class ScreenCapturer {
	public ScreenCapturer(Component component) {
	}

	public void showScreenDialog() {
	}
}
