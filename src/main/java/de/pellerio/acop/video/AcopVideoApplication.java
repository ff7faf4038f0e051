/*
 * Builds a complete viewer with an AcopVideo in the centre and a control panel below it. The panel
 * holds a color map box, three check boxes, an address field with a "..." button that opens the
 * customizer, and Start, Stop and Save As PNG buttons. Each control writes into the AcopVideo
 * through its setter, and a property change listener on the AcopVideo writes its state back into
 * the controls. Because AcopVideo's setters ignore unchanged values, a change settles after one
 * round trip. Start either reuses the connection parameters already set or parses the typed
 * address into new parameters, and then asks the AcopVideo to open its link.
 */
package de.pellerio.acop.video;

import com.cosylab.gui.components.util.RunnerHelper;

import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.video.sw.ImageDisplayer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * <code>AcopVideoApplication</code> is a complete user interface for viewing
 * images.
 *
 *
 */
public class AcopVideoApplication extends JPanel {
	private static final long serialVersionUID = 1L;

	private JPanel controlPanel;
	private JLabel colorMapLabel;
	private JComboBox colorMapBox;
	private JCheckBox overlayCheckBox;
	private JCheckBox aoiZoomCheckBox;
	private JCheckBox aspectRatioCheckBox;
	private JLabel addressLabel;
	private JTextField addressField;
	private JButton addressButton;
	private JButton startButton;
	private JButton stopButton;
	private JButton saveAsPNGButton;

	/**
	 * Created on first use by getImageDisplayer, which despite its name returns this AcopVideo
	 * rather than a raw ImageDisplayer.
	 */
	private AcopVideo acopVideo;
	/**
	 * Created on the first save and then kept, so later saves open in the directory the user last
	 * used.
	 */
	private JFileChooser chooser;
	// The address that the connectionParameters listener last wrote into the address field.
	private String shownAddress;

	public AcopVideoApplication() {
		super();
		initialize();
	}

	private void initialize() {
		this.setLayout(new BorderLayout());
		// The AcopVideo must exist before the controls, because getControlPanel reads its current
		// settings to initialise them.
		this.add(getImageDisplayer(), BorderLayout.CENTER);
		this.add(getControlPanel(), BorderLayout.SOUTH);
		// Clicks on the control panel open the same popup menu as clicks on the video.
		getControlPanel().addMouseListener(
				getImageDisplayer().getPopupManager().getMouseHook());
	}

	private AcopVideo getImageDisplayer() {
		if (acopVideo == null) {
			this.acopVideo = new AcopVideo();
			this.acopVideo
					.addPropertyChangeListener(new PropertyChangeListener() {
						// The listener writes into the control fields, which exist only after
						// getControlPanel has run; initialize builds them right after this object.
						public void propertyChange(PropertyChangeEvent evt) {
							String propertyName = evt.getPropertyName();
							if ("AOIZoom".equals(propertyName)) {
								aoiZoomCheckBox.setSelected(getImageDisplayer()
										.isAOIZoom());
							} else if ("keepAspectRatio"
									.equals(propertyName)) {
								aspectRatioCheckBox
										.setSelected(getImageDisplayer()
												.isKeepAspectRatio());
							} else if ("overlayEnabled".equals(propertyName)) {
								overlayCheckBox.setSelected(getImageDisplayer()
										.isOverlayEnabled());
							} else if ("falseColorSwitchingEnabled"
									.equals(propertyName)) {
								// The box follows the false color switching flag here, without
								// regard to whether the whole panel is enabled.
								colorMapBox
										.setEnabled(getImageDisplayer()
												.isFalseColorSwitchingEnabled());
							} else if ("colorMap".equals(propertyName)) {
								// Selecting the item may fire the box's action listener, but that
								// reaches setColorMap with the value it already holds and stops at
								// its guard.
								colorMapBox.setSelectedItem(getImageDisplayer()
										.getColorMap());
							} else if ("connectionParameters"
									.equals(propertyName)) {
								ConnectionParameters p = getImageDisplayer()
										.getConnectionParameters();
								// When the parameters are cleared, shownAddress keeps its old
								// value; start() then parses the field, because p is null.
								if (p == null) {
									addressField.setText("");
									return;
								}
								// This uses the same "/context/group/name" form that start()
								// parses back. A null name is left off, as in getRemoteName.
								shownAddress = "/" + p.getDeviceContext()
										+ "/" + p.getDeviceGroup() + "/"
										+ (p.getDeviceName() == null ? ""
												: p.getDeviceName());
								// Because the text now equals shownAddress, a later Start reuses
								// these parameters instead of parsing the field.
								addressField.setText(shownAddress);
							}
						}
					});
		}
		return this.acopVideo;

	}

	/**
	 * Builds the controls only once; the listeners are attached before the initial values are set,
	 * so no state is lost.
	 */
	private JPanel getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new JPanel(new GridBagLayout());
			controlPanel.setBorder(BorderFactory
					.createBevelBorder(BevelBorder.RAISED));

			colorMapLabel = new JLabel("Color:");
			colorMapBox = new JComboBox(ImageDisplayer.ColorMap.values());
			colorMapBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getImageDisplayer().setColorMap(
							(ImageDisplayer.ColorMap) colorMapBox
									.getSelectedItem());
				}
			});
			// Copies the AcopVideo's current values into the new controls; any listener this fires
			// calls a setter with an unchanged value, which does nothing.
			colorMapBox.setSelectedItem(getImageDisplayer().getColorMap());
			colorMapBox.setEnabled(getImageDisplayer()
					.isFalseColorSwitchingEnabled());

			overlayCheckBox = new JCheckBox("Overlay ON");
			overlayCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					getImageDisplayer().setOverlayEnabled(
							overlayCheckBox.isSelected());
				}
			});
			overlayCheckBox.setSelected(getImageDisplayer().isOverlayEnabled());

			aoiZoomCheckBox = new JCheckBox("AOI Zoom");
			aoiZoomCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					getImageDisplayer().setAOIZoom(aoiZoomCheckBox.isSelected());
				}
			});
			aoiZoomCheckBox.setSelected(getImageDisplayer().isAOIZoom());

			aspectRatioCheckBox = new JCheckBox("Keep Aspect Ratio");
			aspectRatioCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					getImageDisplayer().setKeepAspectRatio(
							aspectRatioCheckBox.isSelected());
				}
			});
			aspectRatioCheckBox.setSelected(getImageDisplayer()
					.isKeepAspectRatio());

			addressLabel = new JLabel("Address:");
			addressField = new JTextField();
			addressButton = new JButton("...");
			addressButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Opens the customizer at the page named "Connections", the name under which
					// AcopVideoCustomizer adds its connection page.
					getImageDisplayer().getCustomizer().selectAspect(
							"Connections");
					getImageDisplayer().getCustomizer().showDialog();
				}
			});
			// A fixed 19 by 19 size keeps the "..." button small and square beside the text field.
			addressButton.setMinimumSize(new Dimension(19, 19));
			addressButton.setMaximumSize(new Dimension(19, 19));
			addressButton.setPreferredSize(new Dimension(19, 19));
			startButton = new JButton("Start");
			startButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Calls this class's start(), not the AcopVideo's, so that a typed address is
					// parsed first.
					start();
				}
			});
			stopButton = new JButton("Stop");
			stopButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Closes the link but keeps the parameters, so Start can reopen the same
					// address.
					getImageDisplayer().stop();
				}
			});

			saveAsPNGButton = new JButton("Save As PNG");
			saveAsPNGButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveAsPNG();
				}
			});
			JPanel colorMapPanel = new JPanel(new GridBagLayout());
			colorMapPanel.add(colorMapLabel, new GridBagConstraints(0, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
			colorMapPanel.add(colorMapBox, new GridBagConstraints(0, 1, 1, 1,
					1.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 2), 0, 0));
			// The panel is laid out in three columns: color, check boxes, and address.
			controlPanel.add(colorMapPanel, new GridBagConstraints(0, 0, 1, 1,
					0.0, 1.0, GridBagConstraints.NORTH,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			JPanel checkBoxPanel = new JPanel(new GridBagLayout());
			checkBoxPanel.add(overlayCheckBox, new GridBagConstraints(0, 0, 1,
					1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
			checkBoxPanel.add(aspectRatioCheckBox,
					new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(0, 2, 2, 2), 0, 0));
			checkBoxPanel.add(aoiZoomCheckBox, new GridBagConstraints(0, 2, 1,
					1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 2, 2, 2), 0, 0));
			controlPanel.add(checkBoxPanel, new GridBagConstraints(1, 0, 1, 1,
					0.0, 1.0, GridBagConstraints.NORTH,
					GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
			JPanel addressPanel = new JPanel(new GridBagLayout());
			addressPanel.add(addressLabel, new GridBagConstraints(0, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
			addressPanel.add(addressField, new GridBagConstraints(1, 0, 1, 1,
					1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
			addressPanel.add(addressButton, new GridBagConstraints(2, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
			JPanel buttonPanel = new JPanel(new GridBagLayout());
			buttonPanel.add(startButton, new GridBagConstraints(0, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
			buttonPanel.add(stopButton, new GridBagConstraints(1, 0, 1, 1, 0.0,
					0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
					new Insets(2, 2, 2, 2), 0, 0));
			// The save button spans both columns below Start and Stop.
			buttonPanel.add(saveAsPNGButton, new GridBagConstraints(0, 1, 2, 1,
					0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
			addressPanel.add(buttonPanel, new GridBagConstraints(0, 1, 3, 1,
					0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// Only the address column has a horizontal weight, so it takes all the spare width and
			// the text field grows with the window.
			controlPanel.add(addressPanel, new GridBagConstraints(2, 0, 1, 1,
					1.0, 1.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
		}
		return controlPanel;
	}

	private void saveAsPNG() {
		if (chooser == null) {
			chooser = new JFileChooser(new File("."));
			String[] fileType = { "png" };
			FileNameExtensionFilter PNGfilter = new FileNameExtensionFilter(
					"PNG files", fileType);
			chooser.addChoosableFileFilter(PNGfilter);
		}
		int returnVal = chooser.showSaveDialog(this);
		// Cancelling the dialog does nothing; only an approved choice is saved.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileNamePath = chooser.getSelectedFile().getAbsolutePath();
			boolean ret = getImageDisplayer().saveAsPNGImage(fileNamePath);
			// The displayer reports failure only as false, so the message cannot say why the save
			// failed.
			if (!ret) {
				JOptionPane.showMessageDialog(AcopVideoApplication.this,
						"Error saving image.", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * The address field is parsed while no connection parameters are set, and when its text
	 * differs from the address last shown for them: a typed address then replaces them. Parameters
	 * set through "..." stay in use, with their access mode and rate, while the field shows them.
	 */
	private void start() {
		ConnectionParameters p = getImageDisplayer().getConnectionParameters();
		// The field is parsed when no parameters are set, or when its text differs from what the
		// listener last wrote.
		if (p == null || !addressField.getText().equals(shownAddress)) {
			//create default parameters
			String remoteName = addressField.getText();
			if(remoteName == null || remoteName.trim().length() == 0) {
				return;
			}
			try {
				// The leading slash is optional; "CTX/SRV" and "/CTX/SRV" parse the same way.
				if(remoteName.startsWith("/")) {
					remoteName = remoteName.substring(1);
				}
				// For "CTX/SRV/DEV" the first slash is at 3, so the context is "CTX". If there is
				// no slash, index is -1 and substring throws, which the catch reports as an
				// invalid address.
				int index = remoteName.indexOf('/');
				String context = remoteName.substring(0, index);
				// For "CTX/SRV/DEV" the second slash is at 7, so the server is "SRV". For
				// "CTX/SRV" it is -1, so the server runs to the end.
				int index2 = remoteName.indexOf('/', index+1);
				String server;
				if(index2<0) {
					server = remoteName.substring(index+1);
				} else {
					server = remoteName.substring(index+1, index2);
				}
				String device = null;
				// The index2 > 0 check leaves the device null when there is no second slash. A
				// trailing slash, as in "CTX/SRV/", gives an empty device.
				if(remoteName.length()>index2 && index2>0) {
					device = remoteName.substring(index2+1);
				}
				
				// Typed addresses always get the TINE protocol, POLL mode and an access rate of
				// 1000. Other modes can only be set through the "..." customizer.
				p = new ConnectionParameters("TINE", context, server, device, null, AccessMode.POLL, 1000);
				// This closes any open link and fires the event that writes the address back into
				// the field. Its checked exceptions land in the same catch and are reported as an
				// invalid address.
				getImageDisplayer().setConnectionParameters(p);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "You have entered an invalid remote address.\nThe address should have the form /context/server(/device).", "Invalid address", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// Reached with either the existing or the new parameters; the AcopVideo disables itself
		// and opens the link in the background.
		getImageDisplayer().start();
	}

	/**
	 * This enables or disables every control along with the video; the color map box only while
	 * false color switching is allowed. All controls must already exist, which the constructor
	 * ensures by building the control panel.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// This runs one way only: AcopVideo.start disables just the AcopVideo while its link
		// opens, and leaves these controls enabled.
		getImageDisplayer().setEnabled(enabled);
		startButton.setEnabled(enabled);
		stopButton.setEnabled(enabled);
		saveAsPNGButton.setEnabled(enabled);
		overlayCheckBox.setEnabled(enabled);
		colorMapBox.setEnabled(enabled
				&& getImageDisplayer().isFalseColorSwitchingEnabled());
		colorMapLabel.setEnabled(enabled);
		aspectRatioCheckBox.setEnabled(enabled);
		aoiZoomCheckBox.setEnabled(enabled);
		addressButton.setEnabled(enabled);
		addressField.setEnabled(enabled);
		addressLabel.setEnabled(enabled);
	}

	public static void main(String[] args) {
		// Runs the viewer as a standalone 500 by 500 window.
		RunnerHelper.runComponent(new AcopVideoApplication(), 500, 500);
	}

}
