/*
 * Stand-in for the TINE client library's TLink, which can't be had here: an in-process video
 * server. For the address /CONTEXT/SERVER/DEVICE it serves the *.png files of the folder
 * CONTEXT/SERVER/DEVICE below the folder named by the system property tine.frames (default
 * stubs/frames), in file-name order, over and over. An optional device.properties there may say
 * aoi=x,y,width,height and compression=huffyuv.
 */
package de.pellerio.tine.client;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.types.IMAGE;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class TLink {
	/** The size of a frame's header, which execute() on "Header" answers and HuffYUV data follows. */
	private static final int HEADER_SIZE = 188;

	private static final int NO_DEVICE = 86;
	private static final int BAD_PROPERTY = 20;
	private static final int BAD_FRAME = 66;

	private static final AtomicInteger nextId = new AtomicInteger();

	private final File framesFolder;
	private final String device;
	private final String property;
	private final TDataType dout;

	private File[] files;
	private int[] aoi;
	private boolean huffyuv;
	private int fileIndex;
	private int frameNumber;

	private Thread thread;
	private volatile boolean cancelled;
	private volatile int linkStatus;
	private volatile String lastError = "";

	public TLink(String device, String property, TDataType dout, TDataType din, short access) {
		this.framesFolder = new File(System.getProperty("tine.frames", "stubs/frames"));
		this.device = device;
		this.property = property;
		this.dout = dout;
	}

	/** Answers "Header" with a completion length of 188 bytes when the device's next frame can be sent. */
	public int execute() {
		byte[] bytes = this.dout == null ? null : this.dout.getBytes();
		if (this.checkDevice("Header", bytes != null && bytes.length >= HEADER_SIZE) && this.readFrame(new IMAGE(), false))
			this.dout.dCompletionLength = HEADER_SIZE;
		return this.linkStatus;
	}

	/** Sends the device's frames into the IMAGE every intervalMs on a thread of the link's own. */
	public int attach(short mode, final TLinkCallback cb, final int intervalMs) {
		if (!this.checkDevice("Frame.Sched", this.dout != null && this.dout.getImage() != null))
			return -this.linkStatus;
		this.thread = new Thread(new Runnable() {
			public void run() {
				TLink.this.sendFrames(cb, intervalMs);
			}
		}, "TLink " + this.device);
		this.thread.setDaemon(true);
		this.thread.start();
		return nextId.getAndIncrement();
	}

	/** Stops the link: no callback runs after this has returned. */
	public void cancel() {
		synchronized (this) {
			this.cancelled = true;
			this.notifyAll();
		}
		if (this.thread != null && this.thread != Thread.currentThread()) {
			try {
				this.thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public int getLinkStatus() {
		return this.linkStatus;
	}

	public String getLastError() {
		return this.lastError;
	}

	private void sendFrames(TLinkCallback cb, int intervalMs) {
		long next = System.currentTimeMillis();
		while (!this.cancelled) {
			if (this.readFrame(this.dout.getImage(), true)) {
				this.linkStatus = 0;
				this.lastError = "";
			}
			cb.callback(this);
			next = Math.max(next + intervalMs, System.currentTimeMillis());
			synchronized (this) {
				long wait;
				while (!this.cancelled && (wait = next - System.currentTimeMillis()) > 0) {
					try {
						this.wait(wait);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}

	/** Sets the link status and the error; always false. */
	private boolean fail(int status, String error) {
		this.linkStatus = status;
		this.lastError = error;
		return false;
	}

	/** Checks the property, its data and the device, and reads the device's files and settings. */
	private boolean checkDevice(String wantedProperty, boolean dataFits) {
		this.linkStatus = 0;
		if (!wantedProperty.equals(this.property))
			return this.fail(BAD_PROPERTY, "unknown property \"" + this.property + "\"");
		if (!dataFits)
			return this.fail(BAD_PROPERTY, "wrong data type for \"" + this.property + "\"");
		File folder = new File(this.framesFolder, String.valueOf(this.device));
		if (this.device == null || !this.device.matches("/[^/]+/[^/]+/[^/]+") || !folder.isDirectory())
			return this.fail(NO_DEVICE, "no such device \"" + this.device + "\" (no folder " + folder + ")");
		File[] pngs = folder.listFiles();
		int count = 0;
		for (File f : pngs == null ? new File[0] : pngs) {
			if (f.isFile() && f.getName().toLowerCase().endsWith(".png"))
				pngs[count++] = f;
		}
		if (count == 0)
			return this.fail(NO_DEVICE, "no PNG frames in " + folder);
		this.files = Arrays.copyOf(pngs, count);
		Arrays.sort(this.files);
		Properties settings = new Properties();
		File settingsFile = new File(folder, "device.properties");
		if (settingsFile.isFile()) {
			try (InputStream in = new FileInputStream(settingsFile)) {
				settings.load(in);
			} catch (IOException e) {
				return this.fail(NO_DEVICE, "can't read " + settingsFile + ": " + e.getMessage());
			}
		}
		String aoiText = settings.getProperty("aoi");
		this.aoi = null;
		if (aoiText != null) {
			if (!aoiText.matches(" *\\d{1,9} *(, *\\d{1,9} *){3}"))
				return this.fail(NO_DEVICE, "bad aoi=" + aoiText + " in " + settingsFile);
			String[] values = aoiText.split(",");
			this.aoi = new int[4];
			for (int i = 0; i < 4; i++)
				this.aoi[i] = Integer.parseInt(values[i].trim());
		}
		String compression = settings.getProperty("compression");
		this.huffyuv = "huffyuv".equals(compression);
		if (compression != null && !this.huffyuv)
			return this.fail(NO_DEVICE, "unknown compression=" + compression + " in " + settingsFile);
		return true;
	}

	/**
	 * Makes the next frame from its PNG file: fills the IMAGE's headers and, when sending, its
	 * frame buffer. False, with the link status and error set, when the frame can't be sent.
	 */
	private boolean readFrame(IMAGE img, boolean send) {
		File file = this.files[this.fileIndex % this.files.length];
		if (send)
			this.fileIndex++;
		BufferedImage png = null;
		try {
			png = ImageIO.read(file);
		} catch (IOException e) {
			return this.fail(BAD_FRAME, "can't read frame " + file + ": " + e.getMessage());
		}
		if (png == null)
			return this.fail(BAD_FRAME, "frame " + file + " is no PNG");
		int sw = png.getWidth();
		int sh = png.getHeight();
		int[] area = this.aoi == null ? new int[] { 0, 0, sw, sh } : this.aoi;
		int x = area[0], y = area[1], w = area[2], h = area[3];
		if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > sw || y + h > sh)
			return this.fail(BAD_FRAME, "the AOI " + x + "," + y + "," + w + "," + h + " lies outside the "
					+ sw + "x" + sh + " frame " + file);

		Raster raster = png.getRaster();
		boolean grey = raster.getNumBands() == 1
				&& png.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY;
		int bits = raster.getSampleModel().getSampleSize(0);
		int bpp = grey && bits == 8 ? 1 : grey && bits == 16 ? 2 : 3;
		byte[] raw = new byte[w * h * bpp];
		if (bpp == 3) {
			int[] rgb = png.getRGB(x, y, w, h, null, 0, w);
			for (int i = 0; i < rgb.length; i++) {
				raw[3 * i] = (byte) (rgb[i] >> 16);
				raw[3 * i + 1] = (byte) (rgb[i] >> 8);
				raw[3 * i + 2] = (byte) rgb[i];
			}
		} else {
			int[] samples = raster.getSamples(x, y, w, h, 0, (int[]) null);
			for (int i = 0; i < samples.length; i++) {
				raw[bpp * i] = (byte) samples[i];
				if (bpp == 2)
					raw[2 * i + 1] = (byte) (samples[i] >> 8);
			}
		}

		boolean coded = this.huffyuv && bpp < 3;
		byte[] buffer = send ? img.getImageFrameBuffer() : null;
		int size = coded ? HuffYuvEncoder.encode(raw, buffer, HEADER_SIZE) : raw.length;
		int needed = coded ? HEADER_SIZE + size : size;
		if (send && (buffer == null || buffer.length < needed))
			return this.fail(BAD_FRAME, "frame " + file + " needs " + needed + " bytes, more than the frame buffer's "
					+ (buffer == null ? 0 : buffer.length));

		IMAGE.SourceHeader source = img.getSourceHeader();
		source.cameraPortName = this.device.substring(this.device.lastIndexOf('/') + 1);
		source.totalLength = HEADER_SIZE + size;
		source.timestamp = System.currentTimeMillis();
		IMAGE.FrameHeader frame = img.getFrameHeader();
		frame.sourceWidth = sw;
		frame.sourceHeight = sh;
		frame.aoiWidth = this.aoi == null ? -1 : w;
		frame.aoiHeight = this.aoi == null ? -1 : h;
		frame.xStart = x;
		frame.yStart = y;
		frame.bytesPerPixel = bpp;
		frame.effectiveBitsPerPixel = 8 * bpp;
		frame.sourceFormat = bpp == 3 ? 1 : 0;
		frame.imageFormat = coded ? 10 : frame.sourceFormat;
		frame.frameNumber = this.frameNumber + 1;
		frame.imageFlags = 0;
		frame.imageRotation = 0;
		frame.appendedFrameSize = size;
		if (send) {
			this.frameNumber++;
			if (!coded)
				System.arraycopy(raw, 0, buffer, 0, size);
		}
		return true;
	}
}
