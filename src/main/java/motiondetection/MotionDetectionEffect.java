/*
 * Plugs into a JMF codec chain as a pass-through effect on 24-bit RGB frames. process keeps a
 * private copy of each frame and counts how many pixels changed against the copy from the call
 * before. It flips the static MotionFlag.FLAG only when the outcome differs from it, so listeners
 * hear each start and end of motion once rather than on every frame.
 */
package motiondetection;

import java.awt.Dimension;
import java.util.List;

import javax.media.Buffer;
import javax.media.Effect;
import javax.media.Format;
import javax.media.format.RGBFormat;

/**
 * Video effect that compares each frame with the one before. While motion lasts it writes
 * "Motion Detected" on the frame; whenever what it sees differs from MotionFlag.FLAG it sets the
 * flag and tells the listeners with a MotionEvent (FLAG_CHANGED).
 */
public class MotionDetectionEffect implements Effect
{
	/** A pixel has changed when its red, green and blue differences add up to more than this. */
	public static final int PIXEL_THRESHOLD = 60;
	/** Motion is when more than this share of the pixels has changed since the frame before. */
	public static final double AREA_THRESHOLD = 0.01;
	public static final String MOTION_TEXT = "Motion Detected";
	private static final int TEXT_X = 10;
	private static final int TEXT_Y = 20;

	private static final Format[] SUPPORTED = { new RGBFormat(null, Format.NOT_SPECIFIED, Format.byteArray,
			Format.NOT_SPECIFIED, 24, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED,
			3, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED) };

	private final List<MotionListenerInterface> listeners;
	private byte[] previous = null;

	public MotionDetectionEffect(List<MotionListenerInterface> listeners)
	{
		this.listeners = listeners;
	}

	public Format[] getSupportedInputFormats() { return SUPPORTED; }

	public Format[] getSupportedOutputFormats(Format in)
	{
		if(in == null) return SUPPORTED;
		// A matching input is passed on unchanged as the output format; anything else gets no
		// output format.
		return in.matches(SUPPORTED[0]) ? new Format[] { in } : new Format[0];
	}

	public Format setInputFormat(Format format) { return format; }

	public Format setOutputFormat(Format format) { return format; }

	public int process(Buffer in, Buffer out)
	{
		byte[] data = (byte[]) in.getData();
		// The first frame, or one whose size differs from the stored copy, never counts as motion.
		boolean motion = previous != null && previous.length == data.length
				&& changedShare(data, (RGBFormat) in.getFormat()) > AREA_THRESHOLD;
		// The copy is refreshed after the comparison, so each frame is measured against its direct
		// predecessor.
		if(previous == null || previous.length != data.length) previous = new byte[data.length];
		System.arraycopy(data, 0, previous, 0, data.length);

		// hand the frame on, and give the input buffer the output's array to fill next
		Object spare = out.getData();
		out.copy(in);
		in.setData(spare);
		// Drawn after the copy was stored, so the overlay never takes part in the next comparison.
		if(motion) Font.println(MOTION_TEXT, Font.FONT_8x8, TEXT_X, TEXT_Y, (byte) 255, (byte) 0, (byte) 0, out);

		if(motion != MotionFlag.FLAG)
		{
			MotionFlag.FLAG = motion;
			MotionEvent e = new MotionEvent(this);
			for(MotionListenerInterface l : listeners) l.motion(e);
		}
		return BUFFER_PROCESSED_OK;
	}

	/** Share of the frame's pixels that differ from the frame before by more than PIXEL_THRESHOLD. */
	private double changedShare(byte[] data, RGBFormat format)
	{
		Dimension size = format.getSize();
		int pixel = format.getPixelStride(), line = format.getLineStride(), changed = 0;
		for(int y = 0; y < size.height; y++)
		{
			// Each row starts at y times the line stride, so any padding at row ends is skipped,
			// and only the first three bytes of each pixel are compared.
			for(int i = y * line, end = i + size.width * pixel; i < end; i += pixel)
			{
				int diff = 0;
				// A pixel's change is the sum of its three channel differences: channels moved by
				// 30, 20 and 15 give 65, above 60, so that pixel counts.
				for(int c = i; c < i + 3; c++) diff += Math.abs((data[c] & 0xFF) - (previous[c] & 0xFF));
				if(diff > PIXEL_THRESHOLD) changed++;
			}
		}
		// The share is taken over width times height. For 640 by 480 that is 307200 pixels, so
		// more than 3072 changed ones exceed the 1% area threshold.
		return changed / (double) (size.width * size.height);
	}

	public String getName() { return "Motion Detection Effect"; }

	public void open() { }

	public void close() { }

	/**
	 * Dropping the copy makes the next frame a first frame, which cannot report motion.
	 */
	public void reset() { previous = null; }

	public Object getControl(String type) { return null; }

	public Object[] getControls() { return new Object[0]; }
}
