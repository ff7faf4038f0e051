/*
 * Stand-in for the Swing helper library's ScreenCapturer, which no registry serves: a picture of a
 * component, shown in a dialog from which it can be saved as PNG.
 */
package com.cosylab.gui.components.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ScreenCapturer {
	private final Component component;
	private final BufferedImage image;
	private JDialog dialog;
	private JFileChooser chooser;

	/**
	 * The component is painted into the image now, as it is at this moment.
	 */
	public ScreenCapturer(Component component) {
		this.component = component;
		this.image = new BufferedImage(Math.max(1, component.getWidth()),
				Math.max(1, component.getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = this.image.createGraphics();
		component.paint(g);
		g.dispose();
	}

	public void showScreenDialog() {
		getDialog().setVisible(true);
	}

	private JDialog getDialog() {
		if (dialog == null) {
			this.dialog = new JDialog(
					SwingUtilities.getWindowAncestor(this.component), "Screen capture");
			this.dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			JButton saveButton = new JButton("Save...");
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					save();
				}
			});
			JButton closeButton = new JButton("Close");
			closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ScreenCapturer.this.dialog.dispose();
				}
			});
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttonPanel.add(saveButton);
			buttonPanel.add(closeButton);
			this.dialog.add(new JScrollPane(new JLabel(new ImageIcon(this.image))),
					BorderLayout.CENTER);
			this.dialog.add(buttonPanel, BorderLayout.SOUTH);
			this.dialog.pack();
			this.dialog.setLocationRelativeTo(this.component);
		}
		return this.dialog;
	}

	private void save() {
		if (chooser == null) {
			this.chooser = new JFileChooser();
		}
		if (this.chooser.showSaveDialog(this.dialog) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		try {
			ImageIO.write(this.image, "png", this.chooser.getSelectedFile());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this.dialog, "Error saving image.\n"
					+ e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
