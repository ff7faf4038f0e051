/* SKELETON: issue 5 fills it. */
package com.cosylab.gui.components.util;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;

import javax.swing.Action;

public class PopupManager {
	public PopupManager(Component owner, boolean b) {
	}

	public void addAction(Action action) {
	}

	public MouseListener getMouseHook() {
		return new MouseAdapter() {
		};
	}
}
