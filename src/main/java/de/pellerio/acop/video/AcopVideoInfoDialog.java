package de.pellerio.acop.video;

import de.pellerio.acop.displayers.selector.SelectorPropertyEditor;
import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * <code>AcopVideoInfoDialog</code> shows the connection of an AcopVideo: its address, access
 * mode and rate, as they are each time the dialog is shown.
 */
public class AcopVideoInfoDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final AcopVideo acopVideo;
	private JTextArea infoArea;
	private JButton closeButton;

	/** The dialog belongs to the component's window, if it has one yet. */
	public AcopVideoInfoDialog(AcopVideo acopVideo) {
		// A component not yet in a window gives a null owner, which leaves the dialog without one.
		super(SwingUtilities.getWindowAncestor(acopVideo), "Info");
		this.acopVideo = acopVideo;
		initialize();
	}

	private void initialize() {
		this.add(getInfoArea(), BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(getCloseButton());
		this.add(buttonPanel, BorderLayout.SOUTH);
	}

	private JTextArea getInfoArea() {
		if (infoArea == null) {
			infoArea = new JTextArea();
			infoArea.setEditable(false);
			infoArea.setOpaque(false);
			infoArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		}
		return this.infoArea;
	}

	private JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton("Close");
			closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Hiding rather than disposing keeps the dialog for the next showing, which
					// reads the connection again.
					AcopVideoInfoDialog.this.setVisible(false);
				}
			});
		}
		return this.closeButton;
	}

	/** The connection is read on each showing, so the dialog shows the values of the moment. */
	public void setVisible(boolean visible) {
		if (visible) {
			ConnectionParameters p = this.acopVideo.getConnectionParameters();
			// The address is written as the bean's connectionParameters editor writes it.
			SelectorPropertyEditor editor = new SelectorPropertyEditor();
			editor.setValue(p);
			// The text is set before pack, so the dialog is sized to it.
			getInfoArea().setText(p == null ? "No connection is set."
					: "Address: " + editor.getAsText()
							+ "\nAccess mode: " + p.getAccessMode()
							+ "\nAccess rate: " + p.getAccessRate() + " ms");
			pack();
			// This comes after pack, so the centring uses the final size.
			setLocationRelativeTo(this.acopVideo);
		}
		super.setVisible(visible);
	}
}
