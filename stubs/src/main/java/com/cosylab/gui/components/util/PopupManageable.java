/*
 * Stand-in for the Swing helper library's PopupManageable, which no registry serves: a component
 * with a popup menu.
 */
package com.cosylab.gui.components.util;

public interface PopupManageable {
	PopupManager getPopupManager();
}
