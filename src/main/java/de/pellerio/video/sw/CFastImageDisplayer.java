/*
 * Shows a live camera stream fetched over a TLink in an AWT window, with a Swing control panel for
 * the address, start/stop, colouring and display options. doStartTransfer probes the address, then
 * attaches a link that calls callback for each frame; callback turns the raw bytes into one ARGB
 * int per pixel, through a colour lookup table for monochrome data or by packing RGB bytes
 * directly. Those pixels feed a MemoryImageSource and Image, and updateImage draws them scaled
 * onto a double-buffered canvas, with an optional overlay of header data, dropped-frame statistics
 * and a pixel readout. callback and updateImage are both synchronized, so the buffers and the
 * current header are not replaced while a frame is being drawn. The canvas buffer strategy must
 * exist before any frame is drawn, and m_bTransferRunning decides whether frames arrive from the
 * link or the last one is redrawn on window and mouse events.
 */
package de.pellerio.video.sw;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.types.IMAGE;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferStrategy;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Window and link callback in one object: the same instance receives frames from the TLink and
 * draws them into its own canvas.
 */
public final class CFastImageDisplayer extends Frame implements TLinkCallback
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Two-buffer strategy of the video canvas; updateImage draws into its back buffer and shows
     * it, instead of drawing through the AWT paint path.
     */
    private BufferStrategy m_FlipStrategy = null;

    private JPanel jControlPanel = null;
    private JRadioButton jRBColorGreyscale = null;
    private JRadioButton jRBColorPITZ = null;
    private JRadioButton jRBColorJet = null;

    private JPanel jControlSubPanel = null;
    private JCheckBox jCBOverlay = null;
    private JCheckBox jCBAOIZoom = null;
    private JCheckBox jCBKeepAspectRatio = null;

    private JPanel jControlSubPanel2 = null;
    private JLabel jLabelAddress = null;
    private JTextField jTFAddress = null;

    private JPanel jControlPanel3 = null;
    private JButton jBStart = null;
    private JButton jBStop = null;
    private JButton jBSaveAsPNG = null;
    private JButton jBQuit = null;

    private Canvas m_VideoCanvas = null;
    /**
     * Mirrors the "Overlay always on" box; when true the overlay strips show no matter where the
     * mouse is.
     */
    private boolean m_bOverlayEnabled; 
    /**
     * Set when the cursor moves into the 50-pixel band at the top or bottom of the canvas; cleared
     * only when it leaves the canvas, so it stays set while the cursor moves back to the middle.
     */
    private boolean m_bVideoCanvasMouseInOverlay;
    private boolean m_bVideoCanvasMouseInCanvas;
    /**
     * Held while a mouse button is down over the canvas; the pixel readout in updateImage is
     * computed only while it is true.
     */
    private boolean m_bVideoCanvasMouseLeftButtonDown;
    /**
     * When true the AOI is scaled to fill the canvas; when false it is placed at its position
     * inside the scaled full frame.
     */
    private boolean m_bAOIZoom;
    /**
     * Starts false and becomes true through the item listener when initialize selects the box, so
     * flag and box agree from the start.
     */
    private boolean m_bKeepAspectRatioEnabled;
    /**
     * True from a successful doStartTransfer until doStopTransfer; callback ignores frames while
     * false, and paint redraws the last frame only while false.
     */
    private boolean m_bTransferRunning = false;
    /**
     * Records whether the colour-mode radio buttons are currently enabled, so callback queues a
     * Swing change only when the image format switches between monochrome and RGB.
     */
    private boolean m_bFalsecolorEnabled = true;
    /**
     * Parent for dialogs opened inside anonymous listeners, where "this" would be the listener.
     */
    private CFastImageDisplayer m_selfRef = null;

    private TLink m_vidLink = null;
    
    /**
     * Minimum window size, applied in initialize.
     */
    private final int minx = 592;
    private final int miny = 211;

    /**
     * Header object bound to m_srcBuf; the link fills both, and callback reads them through a new
     * CVideoHeader3 on every frame.
     */
    IMAGE m_srcImgHdr = null;

    /**
     * Raw pixel bytes of the last frame after conversion; the pixel readout reads them. It only
     * grows, so a smaller frame reuses a larger buffer.
     */
    byte[] m_dstBuf = null;
    /**
     * Receives frame bytes from the link; allocated once with a fixed size at the first start and
     * reused on every restart.
     */
    byte[] m_srcBuf = null;
    /**
     * One ARGB int per pixel; this array backs m_mis, so writing it and calling newPixels updates
     * m_img.
     */
    int[] m_DisplayImageBuffer = null;
    /**
     * Maps a raw monochrome pixel value to an ARGB colour for the current colour mode.
     */
    int[] m_ColorLookupTableArray = null;
    CColorLookupTable m_CColorLookupTable = null;

    // ====================================
    // STATISTICS: counting received frames
    // ====================================

    private long m_lastframenumber = -1;
    /**
     * Frames missing between consecutive frame numbers; reset on each start.
     */
    private long m_droppedframes = 0;
    private long m_receivedframes = 0;
    /**
     * Sentinel until the first ratio is computed; the overlay then shows -0.100%, since -0.001 *
     * 100 is printed with "%4.3f".
     */
    private double m_ratio = -0.001;

    // Image object where the actual video picture is converted to:
    Image m_img = null;

    // MemoryImageSource is somewhere in between a byte buffer and the java
    // Image class; always data from the byte buffer must be converted
    // into m_mis prior to converting it to an Image object:
    MemoryImageSource m_mis = null;

    /**
     * 1 = grayscale, 2 = PITZ, 3 = JET, as set by the radio buttons; passed to AdjustTable when
     * the table is rebuilt.
     */
    int m_iColorMode = 2;
    /**
     * Set by the radio buttons and by doStartTransfer; callback rebuilds the lookup table on the
     * next monochrome frame and clears it.
     */
    boolean m_bDoUpdateColorLookupTable = true;

    /**
     * Header of the frame currently shown; written only through updateHeader under the lock, and
     * null until the first frame, which makes updateImage return at once.
     */
    CVideoHeader3 m_Hdr = null;

    /**
     * Builds the window, makes it visible and only then creates the canvas buffer strategy,
     * because a buffer strategy can only be created on a displayable component. A paint in between
     * is harmless: updateImage returns while m_Hdr is null.
     */
    public CFastImageDisplayer() {
	super();
	m_selfRef = this;

	initialize();
	this.setVisible(true);

	m_VideoCanvas.createBufferStrategy(2);
	m_FlipStrategy = m_VideoCanvas.getBufferStrategy();

	// Needed before the first monochrome frame, when callback calls AdjustTable.
	m_CColorLookupTable = new CColorLookupTable();
    }

    /**
     * Cancels any running link before System.exit, so this never returns; reached from the Quit
     * button and from closing the window.
     */
    private void QuitCleanupApplication() {
	// If it is running: stop TINE transfer:
	System.out.println("Cleaning up TINE transfer (if necessary)...");
	this.doStopTransfer();
	System.out.println("TINE transfer cleaned up.");

	// Everything is finished and cleaned up. We can quit the application:
	System.exit(0);
    }

    /**
     * Builds the canvas, its mouse handling and the control panel, then sets initial control
     * states and the flags that mirror them.
     */
    private void initialize() {
	this.setSize(559, 387);

	this.setMinimumSize(new Dimension(minx, miny));
	this.setTitle("jtDVD - java tine Digital Video Display");

	m_VideoCanvas = new Canvas();
	m_VideoCanvas.setBackground(new Color(80, 80, 80));
	m_VideoCanvas.setBounds(new Rectangle(5, 5, 200, 200));
	// The canvas is not redrawn by AWT paint events; all its drawing goes through updateImage and
	// the buffer strategy.
	m_VideoCanvas.setIgnoreRepaint(true);
	m_VideoCanvas.addMouseListener(new java.awt.event.MouseAdapter() {
	    public void mouseExited(java.awt.event.MouseEvent e) {
		// Both flags are cleared; a redraw is needed only if the overlay was showing, so its
		// strips disappear.
		boolean old = m_bVideoCanvasMouseInOverlay;

		m_bVideoCanvasMouseInOverlay = false;
		m_bVideoCanvasMouseInCanvas = false;

		if (old == true)
		    repaintAnything();
	    }

	    public void mouseEntered(java.awt.event.MouseEvent e) {
		boolean old = m_bVideoCanvasMouseInOverlay;

		m_bVideoCanvasMouseInCanvas = true;

		if (old == true)
		    repaintAnything();
	    }

	    // While a transfer runs the next frame picks up the changed flag; when stopped nothing
	    // else would redraw, hence the repaint.
	    public void mousePressed(java.awt.event.MouseEvent e) {
		m_bVideoCanvasMouseLeftButtonDown = true;

		// When stopped, the pixel readout shows and hides with the button.
		if (m_bTransferRunning == false)
		    repaintAnything();
	    }

	    public void mouseReleased(java.awt.event.MouseEvent e) {
		m_bVideoCanvasMouseLeftButtonDown = false;

		if (m_bTransferRunning == false)
		    repaintAnything();
	    }
	});
	m_VideoCanvas.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
	    @Override
	    public void mouseDragged(java.awt.event.MouseEvent e) {
		// When stopped, the pixel readout follows the cursor while the button is held.
		if (m_bTransferRunning == false)
		    repaintAnything();
	    }

	    @Override
	    public void mouseMoved(java.awt.event.MouseEvent e) {

		// Example with a canvas 300 px high: y from 1 to 49 or from 251 to 299 turns the overlay
		// flag on; y at 0 or at 300 or beyond turns it off.
		int ypos = e.getY();

		if (((ypos > 0) && (ypos < 50))
			|| ((ypos > (m_VideoCanvas.getHeight() - 50)) && (ypos < m_VideoCanvas.getHeight()))) {
		    if (m_bVideoCanvasMouseInOverlay == false)
			m_bVideoCanvasMouseInOverlay = true;
		}

		// Deactivate Overlay as soon as Mouse cursor does not hit
		// the image canvas itself anymore:
		if ((ypos > 0) && (ypos < m_VideoCanvas.getHeight())) {
		    // do nothing
		} else {
		    m_bVideoCanvasMouseInOverlay = false;
		}

		m_bVideoCanvasMouseInCanvas = true;

		// While running, the next frame redraws with the new cursor position; when stopped this
		// redraw lets the readout follow the cursor.
		if (m_bTransferRunning == false)
		    repaintAnything();
	    }
	});
	this.add(m_VideoCanvas, BorderLayout.CENTER);
	// getJControlPanel creates every button and box, so it must run before the lines below use
	// those fields.
	this.add(getJControlPanel(), BorderLayout.SOUTH);

	// The radio buttons are not in a ButtonGroup, so all three are set here; setSelected fires no
	// action event, so the colour mode is also set directly.
	jRBColorGreyscale.setSelected(false);
	jRBColorPITZ.setSelected(true);
	jRBColorJet.setSelected(false);

	m_iColorMode = 2;
	m_bDoUpdateColorLookupTable = true;

	// The box is already unselected, so no item event fires and the flag is set by hand.
	jCBOverlay.setSelected(false);
	m_bOverlayEnabled = false;
	m_bVideoCanvasMouseInOverlay = false;
	m_bVideoCanvasMouseInCanvas = false;
	m_bVideoCanvasMouseLeftButtonDown = false;

	jCBAOIZoom.setSelected(false);
	m_bAOIZoom = false;

	// Selecting the box fires its item listener, which turns m_bKeepAspectRatioEnabled from false
	// to true.
	jCBKeepAspectRatio.setSelected(true);

	// Before any transfer only Start is usable; Save needs an image from a stopped transfer.
	jBStop.setEnabled(false);
	jBSaveAsPNG.setEnabled(false);

	// Closing the window runs the same cleanup and exit as the Quit button.
	addWindowListener(new java.awt.event.WindowAdapter() {
	    @Override
	    public void windowClosed(java.awt.event.WindowEvent event) {
	    }

	    @Override
	    public void windowClosing(java.awt.event.WindowEvent event) {
		super.windowClosing(event);
		QuitCleanupApplication();
	    }
	});

	// Repaints on resize, move and show lead to paint, which redraws the last frame when no
	// transfer runs.
	addComponentListener(new java.awt.event.ComponentAdapter() {

	    @Override
	    public void componentResized(java.awt.event.ComponentEvent event) {
		repaint();
	    }

	    @Override
	    public void componentMoved(java.awt.event.ComponentEvent event) {
		repaint();
	    }

	    @Override
	    public void componentShown(java.awt.event.ComponentEvent event) {
		repaint();
	    }

	});
    }

    /**
     * SRC_OVER with the given alpha draws over the image with partial transparency; with 0.85 the
     * overlay strips are 85 % opaque.
     */
    private AlphaComposite makeComposite(float alpha) {
	int type = AlphaComposite.SRC_OVER;
	return (AlphaComposite.getInstance(type, alpha));
    }

    // This draws from the buffers and the header that callback replaces, so both hold the lock.
    public synchronized void updateImage() {

	// Nothing to draw before the first frame header has been published by callback.
	if (m_Hdr == null)
	    return;

	Graphics g = null;

	// BufferStrategy loop: draw, dispose the graphics, show, and repeat while the back buffer was
	// restored or lost during the pass.
	while (true) {
	    try {
		g = m_FlipStrategy.getDrawGraphics();
		final Graphics2D g2d = (Graphics2D) g;

		// Canvas.paint fills the back buffer with the canvas background colour, clearing the
		// previous frame.
		m_VideoCanvas.paint(g);

		if (m_img != null) {
		    Rectangle imgR = new Rectangle();
		    Rectangle srcR = new Rectangle();
		    Rectangle dstR = new Rectangle();
		    Rectangle dstROrig = new Rectangle();

		    // imgR is the full source frame; srcR is the AOI inside it, whose pixels are the ones
		    // held in m_img.
		    imgR.x = 0;
		    imgR.y = 0;
		    imgR.width = m_Hdr.frameHeader.sourceWidth;
		    imgR.height = m_Hdr.frameHeader.sourceHeight;

		    srcR.x = m_Hdr.frameHeader.xStart;
		    srcR.y = m_Hdr.frameHeader.yStart;
		    srcR.width = m_Hdr.frameHeader.aoiWidth;
		    srcR.height = m_Hdr.frameHeader.aoiHeight;

		    // correct AOI size if set to defaults (-1)
		    if (srcR.width == -1)
			srcR.width = imgR.width;
		    if (srcR.height == -1)
			srcR.height = imgR.height;

		    // dstROrig is the canvas minus a 2-pixel border, e.g. a 600 x 300 canvas gives 596 x
		    // 296 at (2,2); dstR starts the same and is then fitted.
		    dstROrig.x = 2;
		    dstROrig.y = 2;
		    dstROrig.width = m_VideoCanvas.getWidth() - 4;
		    dstROrig.height = m_VideoCanvas.getHeight() - 4;

		    dstR.x = 2;
		    dstR.y = 2;
		    dstR.width = m_VideoCanvas.getWidth() - 4;
		    dstR.height = m_VideoCanvas.getHeight() - 4;

		    // Special Case: keep the original aspect ratio of raw image:
		    if (m_bKeepAspectRatioEnabled == true) {
			double whratiovideo = 1.0;

			if (imgR.height > 0) {
			    whratiovideo = (double) imgR.width / (double) imgR.height;
			}

			while (true) {
			    dstR.height = (int) Math.round(dstR.width / whratiovideo);

			    if (dstR.height > dstROrig.height) {
				dstR.width -= 1;
			    } else if (dstR.width > dstROrig.width) {
				dstR.width = dstROrig.width - 1;
			    } else {
				break;
			    }
			}

			dstR.x = dstROrig.x + (dstROrig.width - dstR.width) / 2;
			dstR.y = dstROrig.y + (dstROrig.height - dstR.height) / 2;
		    }

		    // Black background for the full frame area around the AOI
		    if ((m_bAOIZoom == false) && ((srcR.width != imgR.width) || (srcR.height != imgR.height))) {
			g2d.setColor(new Color(0, 0, 0));
			g2d.fillRect(dstR.x, dstR.y, dstR.width, dstR.height);
		    }

		    // With zoom the AOI alone is fitted to the canvas: by its own aspect ratio when kept,
		    // otherwise dstR stays the full area and centring leaves it at (2,2).
		    if (m_bAOIZoom == true) {
			if (m_bKeepAspectRatioEnabled == true) {

			    int widthaoi = srcR.width;
			    int heightaoi = srcR.height;
			    double whratioaoi = 1.0;

			    if (heightaoi > 0) {
				whratioaoi = (double) widthaoi / (double) heightaoi;
			    }

			    widthaoi = dstROrig.width;

			    while (true) {
				heightaoi = (int) Math.round(widthaoi / whratioaoi);

				if (heightaoi > dstROrig.height) {
				    widthaoi -= 1;
				} else if (widthaoi > dstROrig.width) {
				    widthaoi = dstROrig.width;
				} else {
				    break;
				}
			    }

			    dstR.width = widthaoi;
			    dstR.height = heightaoi;
			}

			dstR.x = dstROrig.x + (dstROrig.width - dstR.width) / 2;
			dstR.y = dstROrig.y + (dstROrig.height - dstR.height) / 2;

		    } else {
			// Scale factors from full frame to dstR, applied to the AOI size and offset. Example:
			// 640 wide shown 395 wide gives 0.617; an AOI at x = 100, 200 wide becomes 123 wide at
			// 102 + 61 = 163.
			double wscale_full = (double) dstR.width / imgR.width;
			double hscale_full = (double) dstR.height / imgR.height;

			dstR.width = (int) (Math.round(srcR.width * wscale_full));
			dstR.height = (int) (Math.round(srcR.height * hscale_full));

			// Correct left and top offset here, so that the image
			// does not start at the canvas corner but where it
			// lies within the full frame:
			dstR.x += (int) (srcR.x * wscale_full);
			dstR.y += (int) (srcR.y * hscale_full);
		    }

		    // m_img holds only the AOI pixels, so it is stretched into dstR.
		    g2d.drawImage(m_img, dstR.x, dstR.y, dstR.width, dstR.height, null);

		    String sAddPixelValue = "";

		    // The readout needs a visible overlay, the cursor in the canvas and a button held
		    // down.
		    if (((m_bOverlayEnabled == true) || (m_bVideoCanvasMouseInOverlay == true))
			    && (m_bVideoCanvasMouseInCanvas == true) && (m_bVideoCanvasMouseLeftButtonDown == true)) {

			sAddPixelValue = "";

			try {
			    // getMousePosition gives null when the pointer is not over the canvas, leaving the
			    // readout empty.
			    Point p = m_VideoCanvas.getMousePosition();

			    if (p != null) {
				int pixelindex = 0;

				// Stays as the text only when the point lies outside the drawn image.
				sAddPixelValue += "  (out of dimension)";

				if ((p.x >= dstR.x) && ((p.x <= (dstR.x + dstR.width)))) {

				    if ((p.y >= dstR.y) && ((p.y <= (dstR.y + dstR.height)))) {

					// Maps the canvas point back to an AOI pixel. Example: AOI 200 wide drawn 123
					// wide gives 1.626; a point 60 px into the image is pixel 97. A point on the
					// right or bottom edge gives the AOI size itself, hence the clamps below.
					double dst2srcWidthRelation = (1.0 * srcR.width) / dstR.width;
					double dst2srcHeightRelation = (1.0 * srcR.height) / dstR.height;

					int pixelx = (int) (1.0 * (p.x - dstR.x) * dst2srcWidthRelation);
					int pixely = (int) (1.0 * (p.y - dstR.y) * dst2srcHeightRelation);

					if (pixelx >= srcR.width)
					    pixelx = srcR.width - 1;

					if (pixely >= srcR.height)
					    pixely = srcR.height - 1;

					// Row-major byte offset into m_dstBuf using the AOI width; the shown
					// coordinates are one-based and shifted by the AOI origin.
					pixelindex = (srcR.width * pixely + pixelx) * m_Hdr.frameHeader.bytesPerPixel;

					sAddPixelValue = "  px(" + (pixelx + 1 + srcR.x) + "," + (pixely + 1 + srcR.y)
						+ ") = ";

					// Monochrome bytes are joined with the lowest byte first: 0x34, 0x12 gives
					// 4660; with 12 effective bits the maximum shown is 4095.
					if (m_Hdr.frameHeader.imageFormat == 0) {
					    // Monochrom data

					    long pxvalue = m_dstBuf[pixelindex] & 0xFF;

					    if (m_Hdr.frameHeader.bytesPerPixel > 1)
						pxvalue |= (long) (m_dstBuf[pixelindex + 1] & 0xFF) << 8;

					    if (m_Hdr.frameHeader.bytesPerPixel > 2)
						pxvalue |= (long) (m_dstBuf[pixelindex + 2] & 0xFF) << 16;

					    if (m_Hdr.frameHeader.bytesPerPixel > 3)
						pxvalue |= (long) (m_dstBuf[pixelindex + 3] & 0xFF) << 24;

					    int maxpxvalue = ((1 << m_Hdr.frameHeader.effectiveBitsPerPixel)) - 1;
					    sAddPixelValue += "" + pxvalue + " (out of " + maxpxvalue + ")";
					} else if (m_Hdr.frameHeader.imageFormat == 1) {
					    // RGB data
					    long redvalue = m_dstBuf[pixelindex] & 0xFF;
					    long greenvalue = m_dstBuf[pixelindex + 1] & 0xFF;
					    long bluevalue = m_dstBuf[pixelindex + 2] & 0xFF;

					    sAddPixelValue += "(" + redvalue + "/" + greenvalue + "/" + bluevalue
						    + ")";
					} else {
					    // unknown data format
					    sAddPixelValue += "(unknown)";
					}

				    }

				}
			    }
			} catch (HeadlessException e) {
			    // in headless mode there is no mouse pointer
			}
		    }

		    // The strips are 40 px high inside the 2-px border; text baselines are 16 and 34 at
		    // the top, height - 26 and height - 8 at the bottom, and right-hand texts are measured
		    // so they end 10 px from the edge.
		    if ((m_bOverlayEnabled == true) || (m_bVideoCanvasMouseInOverlay == true)) {
			Composite originalComposite = g2d.getComposite();

			// Draw transparent top and bottom strips
			g2d.setColor(new Color(190, 190, 190));
			g2d.setComposite(makeComposite(0.85f));

			g2d.fillRect(2, 2, m_VideoCanvas.getWidth() - 4, 40);
			g2d.fillRect(2, m_VideoCanvas.getHeight() - 42, m_VideoCanvas.getWidth() - 4, 40);

			g2d.setComposite(originalComposite);
			g2d.setColor(new Color(0, 0, 0));

			String s = "Source: " + m_Hdr.sourceHeader.cameraPortName + " ("
				+ CVideoHeader3.formatToString(m_Hdr.frameHeader.sourceFormat) + ")";
			g2d.drawString(s, 10, 16);

			s = "Size: " + m_Hdr.frameHeader.sourceWidth + " px * " + m_Hdr.frameHeader.sourceHeight
				+ " px";
			if ((m_Hdr.frameHeader.aoiWidth == -1) && (m_Hdr.frameHeader.aoiHeight == -1)) {
			    s += "  (AOI: none)";
			} else {
			    s += "  (AOI: L " + m_Hdr.frameHeader.xStart + ", T "
				    + m_Hdr.frameHeader.yStart + ", W " + m_Hdr.frameHeader.aoiWidth + ", H "
				    + m_Hdr.frameHeader.aoiHeight + " )";
			}
			g2d.drawString(s, 10, 34);

			DateFormat dfmt = new SimpleDateFormat("HH:mm:ss.SSS");

			s = "# " + m_Hdr.frameHeader.frameNumber + " - "
				+ dfmt.format(m_Hdr.getTimestampAsDate());
			g2d.drawString(s, m_VideoCanvas.getWidth() - g2d.getFontMetrics().stringWidth(s) - 10, 16);

			// Dropped frames per received frame, as a percentage: 5 drops over 1000 frames prints
			// 0.500%.
			s = "Drop: " + m_droppedframes + " (" + String.format("%4.3f", m_ratio * 100.0) + "%)";
			g2d.drawString(s, m_VideoCanvas.getWidth() - g2d.getFontMetrics().stringWidth(s) - 10, 34);

			s = "Format: " + CVideoHeader3.formatToString(m_Hdr.frameHeader.imageFormat) + sAddPixelValue;
			g2d.drawString(s, 10, m_VideoCanvas.getHeight() - 26);

			s = "Flags: " + CVideoHeader3.flagsToString(m_Hdr.frameHeader.imageFlags);
			g2d.drawString(s, 10, m_VideoCanvas.getHeight() - 8);

			// The magnitude is printed and the sign chooses the direction word; zero gets none.
			double rot = m_Hdr.frameHeader.imageRotation;
			double rotAbs = Math.abs(rot);

			s = "Rotation: " + String.format("%4.2f", rotAbs) + "%";
			if (rot > 0.0)
			    s += " cw";
			else if (rot < 0.0)
			    s += " ccw";

			g2d.drawString(s, m_VideoCanvas.getWidth() - g2d.getFontMetrics().stringWidth(s) - 10,
				m_VideoCanvas.getHeight() - 8);

		    }

		}

	    } catch (Exception ex) {
		// Any drawing error is printed and the loop still disposes the graphics and shows the
		// buffer.
		ex.printStackTrace();

	    } finally {
		g.dispose();
	    }

	    // redraw while the buffer contents were restored or lost
	    if (!m_FlipStrategy.contentsRestored()) {
		m_FlipStrategy.show();
		if (!m_FlipStrategy.contentsLost())
		    return;
	    }
	}

    }

    @Override
    public void update(Graphics g) {
	// Sends every update straight to paint.
	this.paint(g);
    }

    /**
     * Draws the canvas at once through the buffer strategy, then asks the frame to repaint, which
     * draws the controls and, when stopped, the canvas again via paint.
     */
    public void repaintAnything() {
	updateImage();
	this.repaint();
    }

    @Override
    public void paint(Graphics g) {
	// While a transfer runs the callbacks draw each frame. When stopped, the last frame is redrawn
	// from here when the window is exposed, and by the canvas's mouse listeners.
	if (m_bTransferRunning == false) {
	    updateImage();
	}

	// Paints the frame's children, such as the control panel.
	super.paint(g);
    }

    /**
     * Built once. Column 0 holds the three colour buttons in rows 0 to 2; column 2 the address
     * field, overlay and zoom boxes and the aspect box; column 3 Start/Stop, Save and Quit.
     */
    private JPanel getJControlPanel() {
	if (jControlPanel == null) {

	    GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
	    GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
	    GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
	    GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
	    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
	    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
	    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
	    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
	    GridBagConstraints gridBagConstraints = new GridBagConstraints();

	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridwidth = 1;
	    gridBagConstraints.ipadx = 43;
	    gridBagConstraints.insets = new java.awt.Insets(0, 0, 7, 0);
	    gridBagConstraints.gridy = 0;
	    gridBagConstraints1.gridx = 0;
	    gridBagConstraints1.ipadx = 10;
	    gridBagConstraints1.insets = new java.awt.Insets(0, 0, 6, 0);
	    gridBagConstraints1.gridy = 1;
	    gridBagConstraints2.gridx = 0;
	    gridBagConstraints2.ipadx = 13;
	    gridBagConstraints2.gridy = 2;
	    gridBagConstraints4.gridx = 2;
	    gridBagConstraints4.gridy = 1;
	    gridBagConstraints7.gridx = 2;
	    gridBagConstraints7.ipadx = 0;
	    gridBagConstraints7.gridy = 2;
	    gridBagConstraints3.gridx = 2;
	    gridBagConstraints3.gridy = 0;
	    gridBagConstraints10.gridx = 3;
	    gridBagConstraints10.anchor = java.awt.GridBagConstraints.EAST;
	    gridBagConstraints10.gridy = 0;
	    gridBagConstraints13.gridx = 3;
	    gridBagConstraints13.insets = new java.awt.Insets(0, 0, 0, 0);
	    gridBagConstraints13.ipadx = 0;
	    gridBagConstraints13.ipady = 0;
	    gridBagConstraints13.weighty = 1.0D;
	    gridBagConstraints13.anchor = java.awt.GridBagConstraints.EAST;
	    gridBagConstraints13.gridwidth = 1;
	    gridBagConstraints13.gridy = 1;
	    gridBagConstraints21.gridx = 3;
	    gridBagConstraints21.insets = new java.awt.Insets(2, 0, 2, 0);
	    gridBagConstraints21.gridheight = 1;
	    gridBagConstraints21.gridwidth = GridBagConstraints.REMAINDER;
	    gridBagConstraints21.ipadx = 0;
	    gridBagConstraints21.anchor = GridBagConstraints.EAST;
	    gridBagConstraints21.weighty = 1.0D;
	    gridBagConstraints21.gridy = 2;
	    jControlPanel = new JPanel();
	    jControlPanel.setLayout(new GridBagLayout());
	    jControlPanel.setPreferredSize(new Dimension(290, 100));
	    jControlPanel.setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
	    jControlPanel.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
	    jControlPanel.add(getJRBColorGreyscale(), gridBagConstraints);
	    jControlPanel.add(getJRBColorPITZ(), gridBagConstraints1);
	    jControlPanel.add(getJRBColorJet(), gridBagConstraints2);
	    jControlPanel.add(getJControlSubPanel(), gridBagConstraints4);
	    jControlPanel.add(getJCBKeepAspectRatio(), gridBagConstraints7);
	    jControlPanel.add(getJControlSubPanel2(), gridBagConstraints3);
	    jControlPanel.add(getJControlPanel3(), gridBagConstraints10);
	    jControlPanel.add(getJBSaveAsPNG(), gridBagConstraints13);
	    jControlPanel.add(getJBQuit(), gridBagConstraints21);
	}
	return jControlPanel;
    }

    private JRadioButton getJRBColorGreyscale() {
	if (jRBColorGreyscale == null) {
	    jRBColorGreyscale = new JRadioButton();
	    jRBColorGreyscale.setText("Grayscale");
	    jRBColorGreyscale.setHorizontalTextPosition(javax.swing.SwingConstants.TRAILING);
	    jRBColorGreyscale.setMnemonic(java.awt.event.KeyEvent.VK_UNDEFINED);
	    jRBColorGreyscale.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
	    jRBColorGreyscale.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    // Without a ButtonGroup, the listener clears the other two and re-selects this one if
		    // a click turned it off, so exactly one stays selected.
		    jRBColorPITZ.setSelected(false);
		    jRBColorJet.setSelected(false);
		    if (jRBColorGreyscale.isSelected() == false)
			jRBColorGreyscale.setSelected(true);

		    // Only the flag changes here; the new table is applied to pixels in the next callback,
		    // so while stopped the picture keeps its old colours.
		    m_iColorMode = 1;
		    m_bDoUpdateColorLookupTable = true;
		    repaint();
		}
	    });
	}
	return jRBColorGreyscale;
    }

    private JRadioButton getJRBColorPITZ() {
	if (jRBColorPITZ == null) {
	    jRBColorPITZ = new JRadioButton();
	    jRBColorPITZ.setText("PITZ False Color");
	    jRBColorPITZ.setMnemonic(java.awt.event.KeyEvent.VK_UNDEFINED);
	    jRBColorPITZ.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    jRBColorJet.setSelected(false);
		    jRBColorGreyscale.setSelected(false);
		    if (jRBColorPITZ.isSelected() == false)
			jRBColorPITZ.setSelected(true);

		    m_iColorMode = 2;
		    m_bDoUpdateColorLookupTable = true;
		    repaint();
		}
	    });
	}
	return jRBColorPITZ;
    }

    private JRadioButton getJRBColorJet() {
	if (jRBColorJet == null) {
	    jRBColorJet = new JRadioButton();
	    jRBColorJet.setName("");
	    jRBColorJet.setText("JET False Color");
	    jRBColorJet.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    jRBColorPITZ.setSelected(false);
		    jRBColorGreyscale.setSelected(false);
		    if (jRBColorJet.isSelected() == false)
			jRBColorJet.setSelected(true);

		    m_iColorMode = 3;
		    m_bDoUpdateColorLookupTable = true;
		    repaint();
		}
	    });
	}
	return jRBColorJet;
    }

    private JPanel getJControlSubPanel() {
	if (jControlSubPanel == null) {
	    GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
	    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();

	    gridBagConstraints6.gridx = 1;
	    gridBagConstraints6.gridwidth = 0;
	    gridBagConstraints6.gridheight = 0;
	    gridBagConstraints6.gridy = 0;
	    gridBagConstraints5.gridx = 0;
	    gridBagConstraints5.ipadx = 57;
	    gridBagConstraints5.gridy = 0;
	    jControlSubPanel = new JPanel();
	    jControlSubPanel.setLayout(new GridBagLayout());
	    jControlSubPanel.setPreferredSize(new Dimension(270, 20));
	    jControlSubPanel.add(getJCBOverlay(), gridBagConstraints5);
	    jControlSubPanel.add(getJCBAOIZoom(), gridBagConstraints6);
	}
	return jControlSubPanel;
    }

    private JCheckBox getJCBOverlay() {
	if (jCBOverlay == null) {
	    jCBOverlay = new JCheckBox();
	    jCBOverlay.setMnemonic(java.awt.event.KeyEvent.VK_UNDEFINED);
	    jCBOverlay.setText("Overlay always on");
	    jCBOverlay.addItemListener(new java.awt.event.ItemListener() {
		public void itemStateChanged(java.awt.event.ItemEvent e) {
		    // Toggles rather than reads isSelected, so the flag stays correct only while it starts
		    // equal to the box state, as initialize ensures.
		    if (m_bOverlayEnabled == true)
			m_bOverlayEnabled = false;
		    else
			m_bOverlayEnabled = true;

		    repaint();
		}
	    });

	}
	return jCBOverlay;
    }

    private JCheckBox getJCBAOIZoom() {
	if (jCBAOIZoom == null) {
	    jCBAOIZoom = new JCheckBox();
	    jCBAOIZoom.setText("AOI Zoom");
	    jCBAOIZoom.setMnemonic(java.awt.event.KeyEvent.VK_UNDEFINED);
	    jCBAOIZoom.addItemListener(new java.awt.event.ItemListener() {
		public void itemStateChanged(java.awt.event.ItemEvent e) {
		    if (m_bAOIZoom == true)
			m_bAOIZoom = false;
		    else
			m_bAOIZoom = true;

		    repaint();
		}
	    });

	}
	return jCBAOIZoom;
    }

    private JCheckBox getJCBKeepAspectRatio() {
	if (jCBKeepAspectRatio == null) {
	    jCBKeepAspectRatio = new JCheckBox();
	    jCBKeepAspectRatio.setMnemonic(java.awt.event.KeyEvent.VK_UNDEFINED);
	    jCBKeepAspectRatio.setPreferredSize(new java.awt.Dimension(265, 24));
	    jCBKeepAspectRatio.setText("Keep Aspect Ratio");
	    jCBKeepAspectRatio.addItemListener(new java.awt.event.ItemListener() {
		public void itemStateChanged(java.awt.event.ItemEvent e) {
		    if (m_bKeepAspectRatioEnabled == true)
			m_bKeepAspectRatioEnabled = false;
		    else
			m_bKeepAspectRatioEnabled = true;

		    repaint();
		}
	    });
	}
	return jCBKeepAspectRatio;
    }

    private JPanel getJControlSubPanel2() {
	if (jControlSubPanel2 == null) {
	    GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
	    GridBagConstraints gridBagConstraints8 = new GridBagConstraints();

	    gridBagConstraints9.fill = GridBagConstraints.VERTICAL;
	    gridBagConstraints9.gridy = 0;
	    gridBagConstraints9.weightx = 1.0;
	    gridBagConstraints9.gridx = 1;
	    gridBagConstraints8.gridx = 0;
	    gridBagConstraints8.anchor = GridBagConstraints.WEST;
	    gridBagConstraints8.ipadx = 5;
	    gridBagConstraints8.gridy = 0;
	    jLabelAddress = new JLabel();
	    jLabelAddress.setText("    Address:");
	    jControlSubPanel2 = new JPanel();
	    jControlSubPanel2.setLayout(new GridBagLayout());
	    jControlSubPanel2.setPreferredSize(new Dimension(280, 20));
	    jControlSubPanel2.add(jLabelAddress, gridBagConstraints8);
	    jControlSubPanel2.add(getJTFAddress(), gridBagConstraints9);
	}
	return jControlSubPanel2;
    }

    private JTextField getJTFAddress() {
	if (jTFAddress == null) {
	    jTFAddress = new JTextField();
	    jTFAddress.setPreferredSize(new Dimension(200, 20));
	    jTFAddress.setMinimumSize(new Dimension(190, 20));
	    jTFAddress.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    // Pressing Enter in the address field takes the same path as clicking Start.
		    jBStart.doClick();
		}
	    });
	}
	return jTFAddress;
    }

    private JPanel getJControlPanel3() {
	if (jControlPanel3 == null) {
	    GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
	    GridBagConstraints gridBagConstraints11 = new GridBagConstraints();

	    gridBagConstraints12.gridx = 1;
	    gridBagConstraints12.gridheight = 1;
	    gridBagConstraints12.ipadx = 0;
	    gridBagConstraints12.gridwidth = 1;
	    gridBagConstraints12.insets = new java.awt.Insets(2, 0, 2, 0);
	    gridBagConstraints12.anchor = java.awt.GridBagConstraints.EAST;
	    gridBagConstraints12.fill = java.awt.GridBagConstraints.NONE;
	    gridBagConstraints12.weightx = 1.0;
	    gridBagConstraints12.weighty = 1.0;
	    gridBagConstraints12.gridy = 0;
	    gridBagConstraints11.gridx = 0;
	    gridBagConstraints11.weightx = 1.0;
	    gridBagConstraints11.weighty = 1.0;
	    gridBagConstraints11.gridwidth = 1;
	    gridBagConstraints11.insets = new java.awt.Insets(2, 0, 2, 0);
	    gridBagConstraints11.gridy = 0;
	    jControlPanel3 = new JPanel();
	    jControlPanel3.setLayout(new GridBagLayout());
	    jControlPanel3.setPreferredSize(new Dimension(160, 26));
	    jControlPanel3.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	    jControlPanel3.add(getJBStart(), gridBagConstraints11);
	    jControlPanel3.add(getJBStop(), gridBagConstraints12);
	}
	return jControlPanel3;
    }

    /**
     * Puts the controls into the running state without starting anything; main uses it after a
     * start from the command line.
     */
    public void setAlreadyStarted(String aAddress) {
	jTFAddress.setText(aAddress);
	jBStop.setEnabled(true);
	jBStart.setEnabled(false);
	jBSaveAsPNG.setEnabled(false);
	jTFAddress.setEditable(false);
    }

    private JButton getJBStart() {
	if (jBStart == null) {
	    jBStart = new JButton();
	    jBStart.setMnemonic(java.awt.event.KeyEvent.VK_UNDEFINED);
	    jBStart.setText("Start");
	    jBStart.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {

		    final String s = jTFAddress.getText();
		    // The controls switch to the running state only when probing and attaching succeed.
		    if (doStartTransfer(s, false)) {
			jBStop.setEnabled(true);
			jBStart.setEnabled(false);
			jBSaveAsPNG.setEnabled(false);
			jTFAddress.setEditable(false);
		    }
		}
	    });
	}
	return jBStart;
    }

    private JButton getJBStop() {
	if (jBStop == null) {
	    jBStop = new JButton();
	    jBStop.setMnemonic(java.awt.event.KeyEvent.VK_UNDEFINED);
	    jBStop.setPreferredSize(new java.awt.Dimension(62, 26));
	    jBStop.setText("Stop");
	    jBStop.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {

		    // Save becomes available after Stop because the last image and header stay in m_img
		    // and m_Hdr.
		    doStopTransfer();

		    jBStop.setEnabled(false);
		    jBStart.setEnabled(true);
		    jBSaveAsPNG.setEnabled(true);
		    jTFAddress.setEditable(true);
		}
	    });

	}
	return jBStop;
    }

    private JButton getJBSaveAsPNG() {
	if (jBSaveAsPNG == null) {
	    jBSaveAsPNG = new JButton();
	    jBSaveAsPNG.setMnemonic(java.awt.event.KeyEvent.VK_UNDEFINED);
	    jBSaveAsPNG.setText("Save As PNG...");
	    jBSaveAsPNG.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // Starts in the working directory; the chosen path is passed to CBasicPNGWriterV3
		    // together with the last image and its header.
		    JFileChooser chooser = new JFileChooser(new File("."));

		    String[] fileType = { "png" };
		    FileNameExtensionFilter PNGfilter = new FileNameExtensionFilter("PNG files", fileType);
		    chooser.addChoosableFileFilter(PNGfilter);

		    // Show our file chooser looking to Save the
		    // Image
		    int returnVal = chooser.showSaveDialog(m_selfRef);
		    if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileNamePath = chooser.getSelectedFile().getAbsolutePath();
			boolean ret = CBasicPNGWriterV3.write(fileNamePath, m_img, m_Hdr);

			if (ret == false) {
			    JOptionPane.showMessageDialog(m_selfRef, "Error saving image.", "",
				    JOptionPane.ERROR_MESSAGE);
			}
		    }

		    // Redraws the frame after the dialog has closed.
		    repaint();
		}
	    });
	}
	return jBSaveAsPNG;
    }

    private JButton getJBQuit() {
	if (jBQuit == null) {
	    jBQuit = new JButton();
	    jBQuit.setMnemonic(java.awt.event.KeyEvent.VK_UNDEFINED);
	    jBQuit.setText("Quit");
	    jBQuit.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    QuitCleanupApplication();
		}
	    });
	}
	return jBQuit;
    }

    /**
     * Probe the given address with a synchronous read of the image header
     */

    public boolean ProbeTine(String aDevName, String aDevProp) {
	// Reads the property once with a synchronous execute into a 188-byte buffer; a non-zero
	// completion code shows an error dialog and returns false. On success the probe link is
	// cancelled before returning.
	boolean retval = true;

	    byte[] framebits = new byte[188];
	    
	    TDataType dout = new TDataType(framebits);
	    TLink ref = new TLink(aDevName, aDevProp, dout, null, (short) 1);
	    int cc = ref.execute();
	    if (cc != 0) {
		JOptionPane.showMessageDialog(this, "Probing Address did not succeed.\n\n"
			+ "Transfer was cancelled.",
			"Checking connection...", JOptionPane.ERROR_MESSAGE);

		retval = false;
	    } else {
		// ok, that worked - now we can cancel our probing again
		ref.cancel();

		if (dout.dCompletionLength != 188) {
		    JOptionPane.showMessageDialog(this, "CF_IMAGE header is not 172 bytes in size.\n\n"
			    + "Transfer was cancelled.",
			    "Checking connection...", JOptionPane.ERROR_MESSAGE);
		}
	    }
	    

	    // release header buffer
	    framebits = null;

	return retval;
    }

    public boolean doStartTransfer(String aAddress, boolean aCommandLine) {
	// The frame property is fixed; only the device address comes from the caller.
	String devName = aAddress;
	String devProp = "Frame.Sched";

	if (aCommandLine == true)
	    jTFAddress.setText(devName);

	// an address ending in "/" is completed with the device "Output"
	if (devName.endsWith("/")) {
	    devName = devName + "Output";
	}

	// The probe reads the "Header" property of the same device before the frame link is attached.
	if (!ProbeTine(devName, "Header"))
	    return false;

	if (m_srcBuf == null)
	    m_srcBuf = new byte[6291648];

	m_srcImgHdr = new IMAGE();
	// The IMAGE header writes its frame bytes into m_srcBuf, which convertImage and
	// convertImageColor later read.
	m_srcImgHdr.setImageFrameBuffer(m_srcBuf);

	final TDataType img_dout = new TDataType(m_srcImgHdr);
	m_vidLink = new TLink(devName, devProp, img_dout, null, (short) 1);

	// attach registers this object as the callback for the link; a negative result means no link,
	// so it is cancelled and dropped before the dialog.
	if (m_vidLink.attach((short) 3, this, 1000) < 0) {
	    // If no permanent connection is possible:
	    String lastError = m_vidLink.getLastError();
	    m_vidLink.cancel();
	    m_vidLink = null;

	    JOptionPane.showMessageDialog(this, "No permanent connection to server (\""
		    + lastError + "\".\n\n" + "Transfer was cancelled.", "Establishing connection...",
		    JOptionPane.ERROR_MESSAGE);
	    return false;
	} else {
	    // Clearing the image objects, pixel buffer and lookup table makes the first callback
	    // rebuild them for whatever size and format arrive; the frame statistics start over as
	    // well.
	    m_img = null;
	    m_mis = null;

	    m_DisplayImageBuffer = null;
	    m_ColorLookupTableArray = null;
	    m_bDoUpdateColorLookupTable = true;

	    m_lastframenumber = -1;
	    m_droppedframes = 0;
	    m_receivedframes = 0;
	    m_ratio = -0.001;

	    // Set last, so callback ignores any frame until all of the state above is reset.
	    m_bTransferRunning = true;
	}

	return true;
    }

    /**
     * Stop and cancel TINE image transfer
     */
    public boolean doStopTransfer() {
	// Safe to call when nothing was started, as the quit path does; callback drops frames from
	// here on because the flag is false.
	if (m_vidLink != null) {
	    m_vidLink.cancel();
	    m_vidLink = null;
	}

	m_bTransferRunning = false;

	return true;
    }

    public synchronized void updateHeader(CVideoHeader3 aHdr) {
	// Called from callback, which already holds this lock; Java monitors are reentrant.
	m_Hdr = aHdr;
    }

    public synchronized void callback(final TLink lnk) {
	// Frames still delivered after Stop are ignored.
	if (m_bTransferRunning == false)
	    return;

	// Status 516 is skipped silently; any other non-zero status is printed and the frame skipped.
	if (lnk.getLinkStatus() == 516) {
	    return;
	} else if (lnk.getLinkStatus() != 0) {
	    System.out.println("Link Error : code=" + lnk.getLinkStatus() + " msg=" + lnk.getLastError());
	    return;
	}

	CVideoHeader3 hdr = new CVideoHeader3(m_srcImgHdr);
	// Guards the int products below against negative sizes and overflow.
	if (!isValidFrameSize(hdr)) {
	    System.out.println("Invalid frame dimensions: " + hdr.getAppendedWidth() + " x " + hdr.getAppendedHeight()
		    + " x " + hdr.frameHeader.bytesPerPixel);
	    return;
	}
	// Example: 1280 x 1024 at 2 bytes per pixel gives 1,310,720 pixels and 2,621,440 bytes.
	int pixellength = hdr.getAppendedWidth() * hdr.getAppendedHeight();
	int uncompressed_byte_length = pixellength * hdr.frameHeader.bytesPerPixel;

	// Buffers only grow; a frame no larger than the current buffer reuses it.
	if (m_DisplayImageBuffer == null) {
	    // do memory allocation of raw DisplayImageBuffer:
	    m_DisplayImageBuffer = new int[pixellength];
	} else if (m_DisplayImageBuffer.length < pixellength) {
	    // Image Size changed (on the fly during acquisition?) - we need
	    // to adjust our buffer size:
	    m_DisplayImageBuffer = null;
	    m_DisplayImageBuffer = new int[pixellength];
	}

	// Formats 0 and 10 take the monochrome path; convertImage handles format 10 by decompressing.
	if ((hdr.frameHeader.imageFormat == 0L) || (hdr.frameHeader.imageFormat == 10L)) {
	    // =======================
	    // NOT COLORIZABLE IMAGE:
	    // =======================

	    if (m_dstBuf == null) {
		// do memory allocation of raw destination buffer:
		m_dstBuf = new byte[uncompressed_byte_length];
	    } else if (m_dstBuf.length < uncompressed_byte_length) {
		// Image Size changed (on the fly during acquisition?) - we
		// need
		// to adjust our buffer size:
		m_dstBuf = null;
		m_dstBuf = new byte[uncompressed_byte_length];
	    }

	    if (convertImage(m_srcBuf, hdr, m_dstBuf) == false) {
		System.out.println("convertImage false");
		return;
	    }

	    if (m_bFalsecolorEnabled == false) {
		// Swing state is changed on the event dispatch thread through invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			jRBColorPITZ.setEnabled(true);
			jRBColorJet.setEnabled(true);
			jRBColorGreyscale.setEnabled(true);
		    }
		});
		m_bFalsecolorEnabled = true;
	    }

	    // The table is rebuilt when missing, when shorter than bytesPerPixel << 8 entries (256 for
	    // one byte, 512 for two) or when the colour mode changed.
	    if (m_ColorLookupTableArray == null) {
		m_bDoUpdateColorLookupTable = true;
	    } else if (m_ColorLookupTableArray.length < (hdr.frameHeader.bytesPerPixel << 8)) {
		m_bDoUpdateColorLookupTable = true;
	    }

	    if (m_bDoUpdateColorLookupTable == true) {
		boolean ret = m_CColorLookupTable.AdjustTable(m_iColorMode, hdr.frameHeader.bytesPerPixel,
			hdr.frameHeader.effectiveBitsPerPixel);

		// The stored array is replaced when AdjustTable reports a change, or when none is held
		// yet.
		if ((ret == true) || (m_ColorLookupTableArray == null)) {
		    // hand over handle to new Lookup table:
		    m_ColorLookupTableArray = m_CColorLookupTable.getColorLookupTable();
		}

		m_bDoUpdateColorLookupTable = false;
	    }

	    // Limit the maximum gray value by the effective bits per
	    // pixel of the camera:
	    int maxcol = ((1 << hdr.frameHeader.effectiveBitsPerPixel)) - 1;

	    try {
		for (int index = 0; index < pixellength; index++) {
		    // 8-Bit image: take byte directly for lookup
		    // table
		    if (hdr.frameHeader.bytesPerPixel == 1) {
			m_DisplayImageBuffer[index] = m_ColorLookupTableArray[m_dstBuf[index] & maxcol];
		    }
		    // 16-Bit image: take Bytes as LSB and MSB for
		    // lookup table
		    if (hdr.frameHeader.bytesPerPixel == 2) {
			int clutindex = 0;

			// Two bytes per pixel, lowest byte first, form the table index.
			clutindex = ((m_dstBuf[2 * index + 0] & 0xFF) + ((m_dstBuf[2 * index + 1] & 0xFF) << 8));
			m_DisplayImageBuffer[index] = m_ColorLookupTableArray[clutindex];
		    }
		}
	    } catch (ArrayIndexOutOfBoundsException e) {
		// Ignore this exception for now because this only
		// happens e.g. when changing image size on the fly.
	    }

	} else {
	    // ===========================
	    // COLORIZABLE IMAGE (RGB...):
	    // ===========================

	    // Disable any False Color Mode once the image format is
	    // changed to colorizable
	    if (m_bFalsecolorEnabled == true) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			jRBColorPITZ.setEnabled(false);
			jRBColorJet.setEnabled(false);
			jRBColorGreyscale.setEnabled(false);
		    }
		});
		m_bFalsecolorEnabled = false;
	    }

	    if (m_dstBuf == null) {
		// do memory allocation of raw destination buffer:

		m_dstBuf = new byte[uncompressed_byte_length];
	    } else if (m_dstBuf.length < uncompressed_byte_length) {
		// Image Size changed (on the fly during acquisition?) - we
		// need
		// to adjust our buffer size:
		m_dstBuf = null;

		m_dstBuf = new byte[uncompressed_byte_length];
	    }

	    // Fills both the ARGB display buffer and m_dstBuf, which the pixel readout uses.
	    if (convertImageColor(m_srcBuf, m_dstBuf, hdr, m_DisplayImageBuffer) == false) {
		System.out.println("convertImageColor false");
		return;
	    }
	}

	// JAVA AWT Representation of DisplayImageBuffer
	// A frame of another width or height than the one shown needs a new image source.
	if ((m_Hdr != null) && ((m_Hdr.getAppendedWidth() != hdr.getAppendedWidth())
		|| (m_Hdr.getAppendedHeight() != hdr.getAppendedHeight()))) {
	    m_mis = null;
	    m_img = null;
	}

	if (m_mis == null) {
	    // The MemoryImageSource and Image are built with the frame's width and height and the
	    // current buffer, after doStartTransfer and after a size change.
	    m_mis = new MemoryImageSource(hdr.getAppendedWidth(), hdr.getAppendedHeight(), m_DisplayImageBuffer, 0,
		    hdr.getAppendedWidth());
	    // Animated with full-buffer updates, newPixels sends the whole buffer to the image's
	    // consumers on every frame.
	    m_mis.setAnimated(true);
	    m_mis.setFullBufferUpdates(true);
	}

	if (m_img == null) {
	    m_img = Toolkit.getDefaultToolkit().createImage(m_mis);
	}

	// Last step taking converted image in int array
	// "m_DisplayImageBuffer" and forward to native java for display:
	m_mis.newPixels();

	// The first frame after a start only sets the baseline. Later, an equal number is printed and
	// not counted, a lower number counts as received with no drops, and a gap counts its missing
	// numbers: last 10, now 14 adds 3.
	if (m_lastframenumber == -1) {
	    m_lastframenumber = hdr.frameHeader.frameNumber;
	    m_droppedframes = 0;
	    m_receivedframes++;
	} else {
	    if (hdr.frameHeader.frameNumber == m_lastframenumber) {
		System.out.println("Theyre same: " + hdr.frameHeader.frameNumber + "  " + m_lastframenumber + " !");
	    } else if (hdr.frameHeader.frameNumber < m_lastframenumber) {
		m_receivedframes++;
	    } else {
		m_droppedframes += (hdr.frameHeader.frameNumber - m_lastframenumber - 1);
		m_receivedframes++;
	    }

	    m_lastframenumber = hdr.frameHeader.frameNumber;
	}

	if (m_receivedframes != 0) {
	    // Updated on every frame, since the received count is never zero after the first frame.
	    m_ratio = ((1.0 * m_droppedframes) / (1.0 * m_receivedframes));
	}

	if (m_img != null) {
	    // The header is published before drawing, so updateImage uses the sizes of this frame.
	    updateHeader(hdr);
	    updateImage();
	}
    }

    /**
     * Works in long so products above Integer.MAX_VALUE are caught: 70000 x 70000 = 4.9e9 fails.
     * Zero sizes pass.
     */
    private static boolean isValidFrameSize(CVideoHeader3 aHdr) {
	long width = aHdr.getAppendedWidth();
	long height = aHdr.getAppendedHeight();
	long bpp = aHdr.frameHeader.bytesPerPixel;
	if ((width < 0) || (height < 0) || (bpp < 0))
	    return false;
	long pixels = width * height;
	return (pixels <= Integer.MAX_VALUE) && (pixels * bpp <= Integer.MAX_VALUE);
    }

    /**
     * Fills aDst with raw pixel bytes and returns false for anything it cannot convert. Only
     * source format 0 is accepted: image format 10 is Huffman-decompressed from offset 188 of
     * aSrc, and the header is rewritten to format 0 with the uncompressed sizes, which later
     * readers of this header see; an equal format is copied as-is.
     */
    public static boolean convertImage(byte[] aSrc, CVideoHeader3 aHdr, byte[] aDst) {
	if (!isValidFrameSize(aHdr))
	    return false;
	int uncompressed_size = aHdr.getAppendedWidth() * aHdr.getAppendedHeight() * aHdr.frameHeader.bytesPerPixel;

	if ((aSrc == null) || (aDst == null) || (aDst.length < uncompressed_size)) {
	    return false;
	} else {
	    // huffman? -> decompress first
	    if (aHdr.frameHeader.sourceFormat == 0L) {
		if (aHdr.frameHeader.imageFormat != aHdr.frameHeader.sourceFormat) {
		    if (aHdr.frameHeader.imageFormat == 10L) {
			CHuffmanDecompression.DecompressHuffYUV(aSrc, 188, aDst, 0,
				uncompressed_size);
			aHdr.frameHeader.imageFormat = aHdr.frameHeader.sourceFormat;
			aHdr.sourceHeader.totalLength = uncompressed_size + 188;
			aHdr.frameHeader.appendedFrameSize = uncompressed_size;
		    } else {
			return false;
		    }
		} else {
		    if ((aHdr.frameHeader.appendedFrameSize < 0) || (aHdr.frameHeader.appendedFrameSize > aSrc.length)
			    || (aHdr.frameHeader.appendedFrameSize > aDst.length))
			return false;
		    System.arraycopy(aSrc, 0, aDst, 0, aHdr.frameHeader.appendedFrameSize);
		}
	    } else {
		return false;
	    }
	}

	return true;
    }

    /**
     * Packs RGB triplets from the start of aSrc into opaque ARGB ints: 0x10, 0x20, 0x30 gives
     * 0xFF102030. A short source ends the loop, leaving the remaining pixels as they were. Only
     * format 1 is accepted; the raw bytes are then also copied into aDstRaw.
     */
    public static boolean convertImageColor(byte[] aSrc, byte[] aDstRaw, CVideoHeader3 aHdr, int[] aDst) {
	int red;
	int green;
	int blue;
	if (!isValidFrameSize(aHdr))
	    return false;
	int uncompressed_pixel_size = aHdr.getAppendedWidth() * aHdr.getAppendedHeight();

	if ((aSrc == null) || (aDst == null) || (aDst.length < uncompressed_pixel_size)) {
	    return false;
	} else if ((aDstRaw == null)
		|| (aDstRaw.length < (uncompressed_pixel_size * aHdr.frameHeader.bytesPerPixel))) {
	    return false;
	} else {
	    // we have e.g. RGB: raw is calculated as is, colored
	    // for display as ARGB to address through an int array

	    if (aHdr.frameHeader.imageFormat == 1L) {

		int i = 0; // index into source buffer
		try {
		    for (int j = 0; j < uncompressed_pixel_size; j++) {
			// color representation:
			// blue : the weight of blue (0-255)
			// green: the weight of green (0-255)
			// red: the weight of red (0-255)
			// alpha: a measure of opacity (0-255)
			red = aSrc[i++] & 0xff;
			green = aSrc[i++] & 0xff;
			blue = aSrc[i++] & 0xff;
			aDst[j] = 0xff000000 | (red << 16) | (green << 8) | blue;
		    }
		} catch (ArrayIndexOutOfBoundsException e) {
		}

	    } else {
		return false;
	    }

	    if ((aHdr.frameHeader.appendedFrameSize < 0) || (aHdr.frameHeader.appendedFrameSize > aSrc.length)
		    || (aHdr.frameHeader.appendedFrameSize > aDstRaw.length))
		return false;
	    System.arraycopy(aSrc, 0, aDstRaw, 0, aHdr.frameHeader.appendedFrameSize);
	}
	return true;
    }

    public static void main(String[] args) {
	// The window is shown by the constructor; an address given as the first argument is started at
	// once, as if typed and started.
	CFastImageDisplayer displayer = new CFastImageDisplayer();
	// An address given on the command line is started at once, as if typed and started.
	if ((args.length > 0) && displayer.doStartTransfer(args[0], true))
	    displayer.setAlreadyStarted(args[0]);
    }

}
