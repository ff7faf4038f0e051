package de.pellerio.acop.displayers.selector;

import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;

import java.beans.PropertyEditorSupport;

/**
 * <code>SelectorPropertyEditor</code> edits ConnectionParameters as the address text
 * "/context/group/name". The text is read by the rules of AcopVideoApplication's address field: the
 * leading "/" and the name are optional, the access is POLL at 1000 ms, and empty text is no
 * address.
 */
public class SelectorPropertyEditor extends PropertyEditorSupport {

	/**
	 * A null or empty name is left off after the group's "/", as AcopVideo forms the remote name.
	 */
	public String getAsText() {
		ConnectionParameters p = (ConnectionParameters) getValue();
		if (p == null) {
			return "";
		}
		// Context "C", group "G" and a null or empty name give "/C/G/"; the name "D" gives
		// "/C/G/D".
		String text = "/" + p.getDeviceContext() + "/" + p.getDeviceGroup()
				+ "/";
		if (p.getDeviceName() != null && p.getDeviceName().length() != 0) {
			text = text + p.getDeviceName();
		}
		return text;
	}

	/**
	 * "/C/G/D" gives context "C", group "G" and name "D"; "C/G" gives the name null and "C/G/" the
	 * name "".
	 */
	public void setAsText(String text) throws IllegalArgumentException {
		// Text of spaces only is no address either.
		if (text == null || text.trim().length() == 0) {
			setValue(null);
			return;
		}
		String remoteName = text.startsWith("/") ? text.substring(1) : text;
		int index = remoteName.indexOf('/');
		if (index < 0) {
			throw new IllegalArgumentException("The address '" + text
					+ "' should have the form /context/server(/device).");
		}
		// Only the first two slashes split: "/C/G/D/E" gives the name "D/E".
		int index2 = remoteName.indexOf('/', index + 1);
		String group = index2 < 0 ? remoteName.substring(index + 1)
				: remoteName.substring(index + 1, index2);
		String name = index2 < 0 ? null : remoteName.substring(index2 + 1);
		// A parsed address is always TINE, POLL at 1000 ms, whatever value was held before.
		setValue(new ConnectionParameters("TINE", remoteName.substring(0,
				index), group, name, null, AccessMode.POLL, 1000));
	}
}
