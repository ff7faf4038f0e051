/* SKELETON: issue 5 fills it. */
package com.cosylab.gui.components.customizer;

import java.awt.Component;
import java.beans.Customizer;

import javax.swing.JPanel;

public abstract class AbstractCustomizerPanel extends JPanel implements Customizer {
	private static final long serialVersionUID = 1L;

	protected void addCustomizer(String name, Component customizer) {
	}

	protected void addCustomizerTable(String name, String[] properties) {
	}

	public void setObject(Object bean) {
	}

	public void selectAspect(String name) {
	}

	public void showDialog() {
	}

	public static AbstractCustomizerPanel findCustomizer(Object bean) {
		return null;
	}
}
