package de.pellerio.acop.video;

import javax.swing.JDialog;

/** SKELETON: issue 7 fills it. */
public class AcopVideoInfoDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public AcopVideoInfoDialog(AcopVideo acopVideo) {
	}
}
