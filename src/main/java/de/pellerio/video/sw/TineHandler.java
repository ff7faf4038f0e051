package de.pellerio.video.sw;

import de.pellerio.acop.transport.AccessMode;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;

/** SKELETON: issue 7 fills it. */
public class TineHandler implements TLinkCallback {

	public TineHandler(ImageDisplayer imageDisplayer) {
	}

	public void openLink(String remoteName, AccessMode mode, int rate) throws Exception {
	}

	public void closeLink() {
	}

	public void callback(TLink lnk) {
	}
}
