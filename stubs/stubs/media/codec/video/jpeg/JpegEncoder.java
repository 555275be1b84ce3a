/*
 * STAND-IN: JMF's JPEG encoder. The cross-platform JMF jar has none (the performance packs' native
 * one is not served), so this Codec turns 24-bit RGB frames into baseline JPEG (4:2:0) with
 * javax.imageio, in the JPEGFormat that JMF's RTP JPEG packetizer takes. PackInstaller registers it
 * with PlugInManager, as installing a performance pack does.
 */
package stubs.media.codec.video.jpeg;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.JPEGFormat;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

public class JpegEncoder implements Codec {
	/** JPEG quality, 1 to 100; the RTP payload carries it as its Q factor. */
	public static final int QUALITY = 75;

	public static final Format[] INPUT = { new RGBFormat(null, Format.NOT_SPECIFIED, Format.byteArray,
			Format.NOT_SPECIFIED, 24, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED,
			3, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED) };
	public static final Format[] OUTPUT = { new JPEGFormat() };

	private RGBFormat input;
	private JPEGFormat output;

	public Format[] getSupportedInputFormats() {
		return INPUT;
	}

	public Format[] getSupportedOutputFormats(Format in) {
		if (in == null) return OUTPUT;
		if (!in.matches(INPUT[0])) return new Format[0];
		VideoFormat video = (VideoFormat) in;
		return new Format[] { new JPEGFormat(video.getSize(), Format.NOT_SPECIFIED, Format.byteArray,
				video.getFrameRate(), QUALITY, JPEGFormat.DEC_420) };
	}

	/**
	 * Any Format is stored unchecked. JMF's Codec contract returns null for an unsupported input,
	 * but here a non-RGB format throws ClassCastException instead.
	 */
	public Format setInputFormat(Format format) {
		input = (RGBFormat) format;
		return format;
	}

	public Format setOutputFormat(Format format) {
		// The argument is ignored. The Codec contract sets the format asked for or returns null,
		// but this always builds one from the stored input. It must therefore follow
		// setInputFormat, or the output is a bare JPEGFormat.
		output = (JPEGFormat) getSupportedOutputFormats(input)[0];
		return output;
	}

	public int process(Buffer in, Buffer out) {
		if (in.isEOM()) {
			out.setEOM(true);
			out.setLength(0);
			return BUFFER_PROCESSED_OK;
		}
		RGBFormat format = (RGBFormat) in.getFormat();
		Dimension size = format.getSize();
		byte[] data = (byte[]) in.getData();
		int pixel = format.getPixelStride(), line = format.getLineStride();
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size.height; y++) {
			int row = in.getOffset() + line * (format.getFlipped() == Format.TRUE ? size.height - 1 - y : y);
			for (int x = 0; x < size.width; x++) {
				int i = row + x * pixel;
				int r = data[i + format.getRedMask() - 1] & 0xFF;
				int g = data[i + format.getGreenMask() - 1] & 0xFF;
				int b = data[i + format.getBlueMask() - 1] & 0xFF;
				image.setRGB(x, y, (r << 16) | (g << 8) | b);
			}
		}
		try {
			byte[] jpeg = encode(image);
			out.setData(jpeg);
			out.setOffset(0);
			out.setLength(jpeg.length);
			out.setFormat(output);
			out.setTimeStamp(in.getTimeStamp());
			out.setSequenceNumber(in.getSequenceNumber());
			out.setFlags(in.getFlags() | Buffer.FLAG_KEY_FRAME);
			return BUFFER_PROCESSED_OK;
		} catch (IOException e) {
			return BUFFER_PROCESSED_FAILED;
		}
	}

	private static byte[] encode(BufferedImage image) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(QUALITY / 100f);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(bytes)) {
			writer.setOutput(stream);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			writer.dispose();
		}
		return bytes.toByteArray();
	}

	public String getName() {
		return "JPEG encoder (javax.imageio)";
	}

	public void open() {
	}

	public void close() {
	}

	public void reset() {
	}

	public Object getControl(String type) {
		return null;
	}

	public Object[] getControls() {
		return new Object[0];
	}
}
