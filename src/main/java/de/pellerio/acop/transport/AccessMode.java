package de.pellerio.acop.transport;

/**
 * <code>AccessMode</code> is the way a connection reads its data.
 */
public enum AccessMode {
	/**
	 * ConnectionCustomizer offers every constant; TineHandler attaches with TINE mode 3 whatever
	 * the mode.
	 */
	POLL
}
