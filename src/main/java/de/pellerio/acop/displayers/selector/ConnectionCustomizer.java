package de.pellerio.acop.displayers.selector;

import java.beans.Customizer;

import javax.swing.JPanel;

/** SKELETON: issue 6 fills it. */
public class ConnectionCustomizer extends JPanel implements Customizer {
	private static final long serialVersionUID = 1L;

	public void setObject(Object bean) {
	}
}
