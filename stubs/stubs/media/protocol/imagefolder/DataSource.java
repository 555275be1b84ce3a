/*
 * STAND-IN: a camera. JMF finds video capture devices through its native performance pack, which
 * no registry serves, so this capture DataSource plays the images of one folder instead: in name
 * order, as 24-bit RGB frames (bottom-up, blue-green-red, as capture drivers deliver them), at a
 * steady few frames a second, looping. JMF finds it through the protocol prefix "stubs" for
 * locators "imagefolder:<folder>"; V4LAuto registers one device per folder.
 */
package stubs.media.protocol.imagefolder;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public class DataSource extends PushBufferDataSource implements CaptureDevice {
	public static final String PROTOCOL = "imagefolder";
	public static final float FRAME_RATE = 5f;

	private List<byte[]> frames;
	private RGBFormat format;
	private final Stream stream = new Stream();
	private Thread pusher;

	/** The folder's images in name order; unreadable files are skipped. */
	private static List<BufferedImage> images(File folder) throws IOException {
		File[] files = folder.listFiles(File::isFile);
		if (files == null) throw new IOException("No camera folder " + folder);
		Arrays.sort(files);
		List<BufferedImage> images = new ArrayList<>();
		for (File f : files) {
			BufferedImage image = ImageIO.read(f);
			if (image != null) images.add(image);
		}
		if (images.isEmpty()) throw new IOException("No images in " + folder);
		return images;
	}

	public static RGBFormat formatOf(Dimension size) {
		return new RGBFormat(size, size.width * size.height * 3, Format.byteArray, FRAME_RATE, 24,
				3, 2, 1, 3, size.width * 3, Format.TRUE, Format.NOT_SPECIFIED);
	}

	/** The format of the folder's frames: the size of its first image. */
	public static RGBFormat formatOf(File folder) throws IOException {
		BufferedImage first = images(folder).get(0);
		return formatOf(new Dimension(first.getWidth(), first.getHeight()));
	}

	public CaptureDeviceInfo getCaptureDeviceInfo() {
		File folder = new File(getLocator().getRemainder());
		return new CaptureDeviceInfo(folder.getName(), getLocator(), new Format[] { format });
	}

	/**
	 * No FormatControl is offered, unlike JMF capture devices, which give one per stream, so size
	 * and rate stay fixed by the first image and FRAME_RATE.
	 */
	public FormatControl[] getFormatControls() {
		return new FormatControl[0];
	}

	public String getContentType() {
		return ContentDescriptor.RAW;
	}

	public void connect() throws IOException {
		List<BufferedImage> images = images(new File(getLocator().getRemainder()));
		int w = images.get(0).getWidth(), h = images.get(0).getHeight();
		format = formatOf(new Dimension(w, h));
		frames = new ArrayList<>();
		for (BufferedImage image : images) {
			byte[] data = new byte[w * h * 3];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int rgb = x < image.getWidth() && y < image.getHeight() ? image.getRGB(x, y) : 0;
					int i = ((h - 1 - y) * w + x) * 3;
					data[i] = (byte) rgb;
					data[i + 1] = (byte) (rgb >> 8);
					data[i + 2] = (byte) (rgb >> 16);
				}
			}
			frames.add(data);
		}
	}

	public void disconnect() {
		stop();
	}

	public synchronized void start() {
		if (pusher != null) return;
		pusher = new Thread(this::push, "imagefolder camera");
		pusher.setDaemon(true);
		pusher.start();
	}

	public synchronized void stop() {
		if (pusher != null) pusher.interrupt();
		pusher = null;
	}

	private void push() {
		long period = (long) (1000 / FRAME_RATE);
		try {
			for (int next = 0; !Thread.currentThread().isInterrupted(); next = (next + 1) % frames.size()) {
				stream.offer(frames.get(next));
				Thread.sleep(period);
			}
		} catch (InterruptedException e) {
		}
	}

	public PushBufferStream[] getStreams() {
		return new PushBufferStream[] { stream };
	}

	public Object getControl(String type) {
		return null;
	}

	public Object[] getControls() {
		return new Object[0];
	}

	public Time getDuration() {
		return DURATION_UNBOUNDED;
	}

	/** The one video stream: hands the newest frame to JMF when it reads. */
	private class Stream implements PushBufferStream {
		private BufferTransferHandler handler;
		private byte[] current;
		private long sequence;

		void offer(byte[] frame) {
			BufferTransferHandler h;
			synchronized (this) {
				current = frame;
				h = handler;
			}
			if (h != null) h.transferData(this);
		}

		public Format getFormat() {
			return format;
		}

		public synchronized void read(Buffer buffer) {
			byte[] data = buffer.getData() instanceof byte[] ? (byte[]) buffer.getData() : null;
			if (data == null || data.length < current.length) data = new byte[current.length];
			System.arraycopy(current, 0, data, 0, current.length);
			buffer.setData(data);
			buffer.setOffset(0);
			buffer.setLength(current.length);
			buffer.setFormat(format);
			buffer.setTimeStamp(System.nanoTime());
			buffer.setSequenceNumber(sequence++);
			buffer.setFlags(Buffer.FLAG_KEY_FRAME | Buffer.FLAG_SYSTEM_TIME | Buffer.FLAG_LIVE_DATA);
		}

		public synchronized void setTransferHandler(BufferTransferHandler handler) {
			this.handler = handler;
		}

		public ContentDescriptor getContentDescriptor() {
			return new ContentDescriptor(ContentDescriptor.RAW);
		}

		public long getContentLength() {
			return LENGTH_UNKNOWN;
		}

		public boolean endOfStream() {
			return false;
		}

		public Object getControl(String type) {
			return null;
		}

		public Object[] getControls() {
			return new Object[0];
		}
	}
}
