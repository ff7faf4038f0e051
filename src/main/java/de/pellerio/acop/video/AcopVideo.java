/*
 * Wraps an ImageDisplayer in a panel, mirrors its display settings as bound properties, and opens
 * a TINE link through a TineHandler that feeds that same displayer. Each public setter pushes its
 * value into the displayer and fires a property change. The displayer's own property changes come
 * back through the same setters, and the equality guard at the top of each setter ends that round
 * trip. setConnectionParameters only stores the address and closes any open link, so start() must
 * be called afterwards to open a link on a background thread. A popup menu hooked to both the
 * panel and the displayer offers preferences, screen capture and an info dialog.
 */
package de.pellerio.acop.video;

import com.cosylab.gui.components.customizer.AbstractCustomizerPanel;
import com.cosylab.gui.components.util.PopupManageable;
import com.cosylab.gui.components.util.PopupManager;
import com.cosylab.gui.components.util.RunnerHelper;
import com.cosylab.gui.components.util.ScreenCapturer;
import com.cosylab.util.CommonException;

import de.pellerio.acop.displayers.tools.ConnectionParametersReceiver;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.video.sw.ImageDisplayer;
import de.pellerio.video.sw.TineHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * <code>AcopVideo</code> is an image viewing component. Images are accessed through TINE.
 */
public class AcopVideo extends JPanel implements
		ConnectionParametersReceiver, PopupManageable {
	private static final long serialVersionUID = 1L;

	/**
	 * Created on first use by getImageDisplayer, which also attaches the listener that mirrors its
	 * settings here, so all access goes through that getter.
	 */
	private ImageDisplayer imageDisplayer;

	/**
	 * Created on first use and bound to the displayer, so images from the link are drawn into the
	 * component shown in the centre.
	 */
	private TineHandler tineHandler;
	/**
	 * While null, start() does nothing; stop() still closes the link.
	 */
	private ConnectionParameters parameters;

	private AbstractCustomizerPanel customizer;
	private PopupManager popupManager;
	private AcopVideoInfoDialog infoDialog;

	private boolean aoiZoom = false;
	private boolean keepAspectRatio = false;
	private boolean overlayEnabled = false;
	/**
	 * Its setter is private, so only the displayer's events change it, and the value is never
	 * pushed back into the displayer.
	 */
	private boolean falseColorSwitchingEnabled = true; // this variable is used
														// to negotiate between
														// the displayer and
														// AcopVideoApplication
	private ImageDisplayer.ColorMap colorMap = ImageDisplayer.ColorMap.GRAYSCALE;

	public AcopVideo() {
		super();
		initialize();
	}

	private void initialize() {
		this.setLayout(new BorderLayout());
		// The displayer fills the centre, so the mouse hook goes on both it and this panel; the
		// popup then opens wherever the user clicks.
		this.add(getImageDisplayer(), BorderLayout.CENTER);
		getImageDisplayer().addMouseListener(
				getPopupManager().getMouseHook());
		this.addMouseListener(getPopupManager().getMouseHook());
	}

	private ImageDisplayer getImageDisplayer() {
		if (imageDisplayer == null) {
			this.imageDisplayer = new ImageDisplayer();
			this.imageDisplayer
					.addPropertyChangeListener(new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							String propertyName = evt.getPropertyName();
							// Each displayer event is routed through this class's setter, which
							// fires this class's own event only if the value really changed.
							if ("AOIZoom".equals(propertyName)) {
								AcopVideo.this.setAOIZoom(getImageDisplayer()
										.isAOIZoom());
							} else if ("keepAspectRatioEnabled"
									.equals(propertyName)) {
								AcopVideo.this
										.setKeepAspectRatio(getImageDisplayer()
												.isKeepAspectRatioEnabled());
							} else if ("overlayEnabled".equals(propertyName)) {
								AcopVideo.this
										.setOverlayEnabled(getImageDisplayer()
												.isOverlayEnabled());
							} else if ("falseColorSwitchingEnabled"
									.equals(propertyName)) {
								AcopVideo.this
										.setFalseColorSwitchingEnabled(getImageDisplayer()
												.isFalseColorSwitchingEnabled());
							} else if ("colorMap".equals(propertyName)) {
								AcopVideo.this
										.setColorMap(getImageDisplayer()
												.getColorMap());
							}
						}
					});
		}
		return this.imageDisplayer;
	}

	/**
	 * The field is set before the displayer is updated, so when the displayer echoes the change
	 * back through the listener, this method returns at the guard.
	 */
	public void setAOIZoom(boolean zoom) {
		if (this.aoiZoom == zoom) {
			return;
		}
		this.aoiZoom = zoom;
		getImageDisplayer().setAOIZoom(zoom);
		// The guard ensures the value flipped, so its negation is the true old value.
		firePropertyChange("AOIZoom", !this.aoiZoom, this.aoiZoom);
	}

	public boolean isAOIZoom() {
		return this.aoiZoom;
	}

	/**
	 * Fires "keepAspectRatio", not the displayer's name, so listeners of this component must use
	 * this name.
	 */
	public void setKeepAspectRatio(boolean keepAspectRatio) {
		if (this.keepAspectRatio == keepAspectRatio) {
			return;
		}
		this.keepAspectRatio = keepAspectRatio;
		getImageDisplayer().setKeepAspectRatioEnabled(this.keepAspectRatio);
		firePropertyChange("keepAspectRatio", !this.keepAspectRatio,
				this.keepAspectRatio);
	}

	public boolean isKeepAspectRatio() {
		return this.keepAspectRatio;
	}

	public void setOverlayEnabled(boolean overlayEnabled) {
		if (this.overlayEnabled == overlayEnabled) {
			return;
		}
		this.overlayEnabled = overlayEnabled;
		getImageDisplayer().setOverlayEnabled(this.overlayEnabled);
		firePropertyChange("overlayEnabled", !this.overlayEnabled,
				this.overlayEnabled);
	}

	public boolean isOverlayEnabled() {
		return this.overlayEnabled;
	}

	public void setColorMap(ImageDisplayer.ColorMap colorMap) {
		if (this.colorMap == colorMap) {
			return;
		}
		// The old value is saved before it is overwritten, since an enum cannot be recovered by
		// negation as the boolean setters do.
		ImageDisplayer.ColorMap oldValue = this.colorMap;
		this.colorMap = colorMap;
		getImageDisplayer().setColorMap(this.colorMap);
		firePropertyChange("colorMap", oldValue, this.colorMap);
	}

	public ImageDisplayer.ColorMap getColorMap() {
		return this.colorMap;
	}

	private TineHandler getTineHandler() {
		if (tineHandler == null) {
			tineHandler = new TineHandler(getImageDisplayer());
		}
		return this.tineHandler;
	}

	/**
	 * Does not call into the displayer, because the displayer is the only source of this value.
	 */
	private void setFalseColorSwitchingEnabled(boolean falseColorSwitchingEnabled) {
		if (this.falseColorSwitchingEnabled == falseColorSwitchingEnabled) {
			return;
		}
		this.falseColorSwitchingEnabled = falseColorSwitchingEnabled;
		firePropertyChange("falseColorSwitchingEnabled",
				!this.falseColorSwitchingEnabled,
				this.falseColorSwitchingEnabled);
	}

	public boolean isFalseColorSwitchingEnabled() {
		return this.falseColorSwitchingEnabled;
	}

	/**
	 * The lookup runs once and the result is cached, so every popup and button shares one
	 * customizer.
	 */
	public AbstractCustomizerPanel getCustomizer() {
		if (customizer == null) {
			customizer = AbstractCustomizerPanel
					.findCustomizer(this);
		}
		return this.customizer;
	}

	public PopupManager getPopupManager() {
		if (popupManager == null) {
			// The three actions are added only when the manager is first created, so repeated
			// calls never add duplicates.
			popupManager = new PopupManager(this, true);
			popupManager.addAction(new AbstractAction("Preferences...") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					AcopVideo.this.getCustomizer().showDialog();
				}
			});
			popupManager.addAction(new AbstractAction("Capture screen...") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					// A new capturer is made for each use, and it captures only the image
					// displayer, not the whole panel.
					ScreenCapturer sc = new ScreenCapturer(
							AcopVideo.this.getImageDisplayer());
					sc.showScreenDialog();
				}
			});
			popupManager.addAction(new AbstractAction("Info...") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					// The dialog is created once and reused; toFront brings it forward if it is
					// already open behind other windows.
					AcopVideo.this.getInfoDialog().setVisible(true);
					AcopVideo.this.getInfoDialog().toFront();
				}
			});
			// This is a static Swing setting, so it makes every popup menu created later in the
			// application heavyweight, not just this one.
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		}
		return popupManager;
	}

	private AcopVideoInfoDialog getInfoDialog() {
		if (infoDialog == null) {
			infoDialog = new AcopVideoInfoDialog(this);
		}
		return this.infoDialog;
	}

	public ConnectionParameters getConnectionParameters() {
		return parameters;
	}

	public void setConnectionParameters(ConnectionParameters cp)
			throws CommonException, PropertyVetoException {
		// Both branches together treat two nulls, or equal parameters, as no change, so the link
		// is left alone.
		if ((parameters != null && parameters.equals(cp))
				|| (parameters == null && cp == null)) {
			return;
		}
		ConnectionParameters oldValue = this.parameters;
		this.parameters = cp;
		// A new address closes the current link but does not open a new one; the caller must call
		// start().
		stop();
		this.firePropertyChange("connectionParameters", oldValue,
				this.parameters);
	}

	/**
	 * For context "CTX", group "GRP" and name "DEV" this gives "/CTX/GRP/DEV"; with a null or
	 * empty name it gives "/CTX/GRP/".
	 */
	private String getRemoteName(ConnectionParameters p) {
		if (p == null) {
			return null;
		}
		String remoteName = "/" + p.getDeviceContext() + "/"
				+ p.getDeviceGroup() + "/";
		if (p.getDeviceName() != null && p.getDeviceName().length() != 0) {
			remoteName = remoteName + p.getDeviceName();
		}
		return remoteName;
	}

	public void start() {
		if (parameters == null) {
			// prevent call, if address is not configured
			return;
		}
		final String remoteName = getRemoteName(parameters);
		if (remoteName == null || remoteName.trim().length() == 0) {
			return;
		}
		// The component stays disabled while the link opens. The finally block re-enables it
		// whether openLink succeeds or throws. The error dialog and the re-enabling are handed to
		// the event thread.
		setEnabled(false);
		// openLink runs off the event thread so that a slow connection does not freeze the user
		// interface.
		new Thread(new Runnable() {
			public void run() {
				try {
					// The parameters field is read here, on the background thread, when it runs.
					getTineHandler().openLink(remoteName,
							parameters.getAccessMode(),
							parameters.getAccessRate());
				} catch (final Exception e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(AcopVideo.this,
									"Error connecting to the address '" + remoteName
											+ "'.\n" + e.getMessage(), "Error",
									JOptionPane.ERROR_MESSAGE);
						}
					});
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setEnabled(true);
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Disabling this panel also disables the displayer, so the image area stays inactive while a
	 * link opens.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		getImageDisplayer().setEnabled(enabled);
	}

	/**
	 * Called by setConnectionParameters too, which creates the handler even before any link was
	 * opened.
	 */
	public void stop() {
		getTineHandler().closeLink();
	}

	public boolean saveAsPNGImage(String fileNamePath) {
		// Returns the displayer's own success flag; callers such as the application show an error
		// when it is false.
		return getImageDisplayer().saveAsPNGImage(fileNamePath);
	}

	public static void main(String[] args) {
		RunnerHelper.runComponent(new AcopVideo(), 500, 500);
	}
}
