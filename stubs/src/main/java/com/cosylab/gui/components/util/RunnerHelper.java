/*
 * Stand-in for the Swing helper library's RunnerHelper, which no registry serves: runs a
 * component alone in a frame.
 */
package com.cosylab.gui.components.util;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class RunnerHelper {
	/**
	 * Shows the component in a frame of that size, titled with the component's class name, built
	 * on the event thread. Closing the frame ends the program.
	 */
	public static void runComponent(final Component component, final int width,
			final int height) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(component.getClass().getSimpleName());
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(component);
				frame.setSize(width, height);
				frame.setVisible(true);
			}
		});
	}
}
