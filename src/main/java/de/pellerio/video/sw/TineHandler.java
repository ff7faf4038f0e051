package de.pellerio.video.sw;

import de.pellerio.acop.transport.AccessMode;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.types.IMAGE;

/**
 * <code>TineHandler</code> keeps the TINE link of an ImageDisplayer: it attaches to a video
 * server's "Frame.Sched" property, as CFastImageDisplayer.doStartTransfer does, and hands each
 * good frame to the displayer.
 */
public class TineHandler implements TLinkCallback {
	private final ImageDisplayer imageDisplayer;

	private IMAGE image;
	private byte[] frameBuffer;
	private TLink link;

	public TineHandler(ImageDisplayer imageDisplayer) {
		this.imageDisplayer = imageDisplayer;
	}

	/** The IMAGE the links write into; its frame buffer has the jtDVD window's size. */
	private IMAGE getImage() {
		if (image == null) {
			// Every link writes into this one IMAGE and buffer; showFrame copies the frame out
			// before the next one arrives.
			this.frameBuffer = new byte[6291648];
			this.image = new IMAGE();
			this.image.setImageFrameBuffer(this.frameBuffer);
		}
		return this.image;
	}

	/**
	 * This closes any open link first. A name ending in "/" gets the device "Output". The rate is
	 * the polling interval in ms; AccessMode's only mode, POLL, is TINE's attach mode 3.
	 */
	public synchronized void openLink(String remoteName, AccessMode mode, int rate)
			throws Exception {
		// Closing first keeps at most one link open; after a failed attach no link is open.
		closeLink();
		// "/C/G/" becomes "/C/G/Output".
		if (remoteName.endsWith("/")) {
			remoteName = remoteName + "Output";
		}
		TLink newLink = new TLink(remoteName, "Frame.Sched", new TDataType(
				getImage()), null, (short) 1);
		// A negative result cancels the new link and throws its last error.
		if (newLink.attach((short) 3, this, rate) < 0) {
			String lastError = newLink.getLastError();
			newLink.cancel();
			throw new Exception(lastError);
		}
		this.link = newLink;
	}

	/** With no link open this does nothing. */
	public synchronized void closeLink() {
		if (this.link != null) {
			this.link.cancel();
			this.link = null;
		}
	}

	/**
	 * This runs on the link's thread, and takes no lock: closeLink waits for this thread. Status
	 * 516 is skipped silently, any other nonzero status is logged and skipped.
	 */
	public void callback(TLink lnk) {
		int status = lnk.getLinkStatus();
		if (status == 0) {
			// this.image is the IMAGE the link was given; its headers are copied so later frames
			// do not change them.
			this.imageDisplayer.showFrame(new CVideoHeader3(this.image), this.frameBuffer);
		} else if (status != 516) {
			System.out.println("Link Error : code=" + status + " msg=" + lnk.getLastError());
		}
	}
}
