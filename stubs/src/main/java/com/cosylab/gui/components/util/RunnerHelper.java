/* SKELETON: issue 5 fills it. */
package com.cosylab.gui.components.util;

import java.awt.Component;

public class RunnerHelper {
	public static void runComponent(Component component, int width, int height) {
	}
}
