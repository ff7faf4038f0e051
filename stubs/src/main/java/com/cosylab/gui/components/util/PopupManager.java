/*
 * Stand-in for the Swing helper library's PopupManager, which no registry serves: a popup menu of
 * actions, opened by a mouse hook that several components can share.
 */
package com.cosylab.gui.components.util;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public class PopupManager {
	private final List<Action> actions = new ArrayList<Action>();
	private final boolean enabled;
	private JPopupMenu popupMenu;
	private MouseListener mouseHook;

	/**
	 * The menu opens on whichever component reports the popup trigger, so the owner is not kept.
	 * While not enabled the hook opens nothing.
	 */
	public PopupManager(Component owner, boolean enabled) {
		this.enabled = enabled;
	}

	public void addAction(Action action) {
		this.actions.add(action);
		if (this.popupMenu != null) {
			this.popupMenu.add(action);
		}
	}

	/**
	 * The menu is made when it first opens, so a popup setting made after the actions were added
	 * still applies to it.
	 */
	private JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			this.popupMenu = new JPopupMenu();
			for (Action action : this.actions) {
				this.popupMenu.add(action);
			}
		}
		return this.popupMenu;
	}

	/**
	 * The popup trigger comes with the press on some platforms and with the release on others,
	 * so both are checked.
	 */
	public MouseListener getMouseHook() {
		if (mouseHook == null) {
			this.mouseHook = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					showPopup(e);
				}

				public void mouseReleased(MouseEvent e) {
					showPopup(e);
				}
			};
		}
		return this.mouseHook;
	}

	private void showPopup(MouseEvent e) {
		if (this.enabled && e.isPopupTrigger()) {
			getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
