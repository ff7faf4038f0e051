/*
 * Stand-in for the TINE client library's TLinkCallback, which can't be had here: what a TLink of
 * the TINE stand-in calls with each frame that it sends.
 */
package de.pellerio.tine.client;

public interface TLinkCallback {
	void callback(TLink lnk);
}
