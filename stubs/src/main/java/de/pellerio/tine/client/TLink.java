/*
 * Stand-in for the TINE client library's TLink, which can't be had here. SKELETON: issue 3 fills it.
 */
package de.pellerio.tine.client;

import de.pellerio.tine.dataUtils.TDataType;

public class TLink {

	public TLink(String device, String property, TDataType dout, TDataType din, short access) {
	}

	public int execute() {
		return 1;
	}

	public int attach(short mode, TLinkCallback cb, int intervalMs) {
		return -1;
	}

	public void cancel() {
	}

	public int getLinkStatus() {
		return 1;
	}

	public String getLastError() {
		return "not written yet";
	}
}
