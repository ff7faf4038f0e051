package de.pellerio.video.sw;

import javax.swing.JComponent;

/** SKELETON: issue 7 fills it. */
public class ImageDisplayer extends JComponent {
	private static final long serialVersionUID = 1L;

	public enum ColorMap {
		GRAYSCALE, PITZ, JET
	}

	/** Called by TineHandler, on the link's thread, with each frame of link status 0. */
	public void showFrame(CVideoHeader3 header, byte[] frameBuffer) {
	}

	public void setAOIZoom(boolean aoiZoom) {
	}

	public boolean isAOIZoom() {
		return false;
	}

	public void setKeepAspectRatioEnabled(boolean keepAspectRatioEnabled) {
	}

	public boolean isKeepAspectRatioEnabled() {
		return false;
	}

	public void setOverlayEnabled(boolean overlayEnabled) {
	}

	public boolean isOverlayEnabled() {
		return false;
	}

	public void setColorMap(ColorMap colorMap) {
	}

	public ColorMap getColorMap() {
		return ColorMap.GRAYSCALE;
	}

	public boolean isFalseColorSwitchingEnabled() {
		return true;
	}

	public boolean saveAsPNGImage(String path) {
		return false;
	}
}
