/*
 * Runs 80x60 grey frames with a dark square through one MotionDetectionEffect and checks its
 * motion report three ways: red text on the output frame, the static MotionFlag.FLAG, and the
 * MotionEvents passed to its listener. Each test clears the static flag first, since it outlives
 * test instances. The assertions depend on the order of frames within a test.
 */
package motiondetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.RGBFormat;

import org.junit.Test;

public class MotionDetectionEffectTest {
	static final int WIDTH = 80, HEIGHT = 60;
	static final RGBFormat FORMAT = new RGBFormat(new Dimension(WIDTH, HEIGHT), WIDTH * HEIGHT * 3,
			Format.byteArray, 5f, 24, 3, 2, 1, 3, WIDTH * 3, Format.TRUE, Format.NOT_SPECIFIED);

	final List<MotionEvent> events = new ArrayList<>();
	/**
	 * events::add is the single listener, so every fired event is appended to events in firing
	 * order.
	 */
	final MotionDetectionEffect effect = new MotionDetectionEffect(
			new CopyOnWriteArrayList<MotionListenerInterface>(List.of(events::add)));

	/** A grey frame with a dark square of the side at column x. */
	static byte[] frame(int x, int side) {
		byte[] data = new byte[WIDTH * HEIGHT * 3];
		for (int i = 0; i < data.length; i++) {
			int column = (i / 3) % WIDTH, line = i / 3 / WIDTH;
			boolean square = column >= x && column < x + side && line >= 20 && line < 20 + side;
			data[i] = (byte) (square ? 20 : 180);
		}
		return data;
	}

	/** Runs one frame through the effect; true when text was written on it. */
	boolean process(byte[] data) {
		Buffer in = new Buffer(), out = new Buffer();
		in.setFormat(FORMAT);
		in.setData(data.clone());
		in.setLength(data.length);
		assertEquals(MotionDetectionEffect.BUFFER_PROCESSED_OK, effect.process(in, out));
		byte[] shown = (byte[]) out.getData();
		// Input frames hold only the bytes 20 and 180, so a pixel with 255 in its third byte and 0
		// in its first can only come from text the effect drew.
		for (int i = 0; i < shown.length; i += 3)
			if (shown[i + 2] == (byte) 255 && shown[i] == 0) return true;
		return false;
	}

	@Test
	public void stillPictureIsNoMotion() {
		MotionFlag.FLAG = false;
		for (int i = 0; i < 3; i++)
			assertFalse(process(frame(10, 20)));
		assertFalse(MotionFlag.FLAG);
		assertEquals(0, events.size());
	}

	@Test
	public void smallChangeIsBelowThreshold() {
		MotionFlag.FLAG = false;
		process(frame(10, 4));
		// Shifting a 4x4 square one column changes only columns 10 and 14 on four lines, 8 pixels,
		// which must stay under the threshold.
		assertFalse(process(frame(11, 4)));
		assertFalse(MotionFlag.FLAG);
	}

	@Test
	public void flagChangesFireOneEventEach() {
		MotionFlag.FLAG = false;
		process(frame(10, 20));
		assertTrue(process(frame(30, 20)));
		assertTrue(MotionFlag.FLAG);
		assertEquals(1, events.size());
		assertTrue(process(frame(50, 20)));
		assertEquals(1, events.size());
		// A repeat of the previous frame shows no motion, so the flag drops and that change is the
		// second event.
		assertFalse(process(frame(50, 20)));
		assertFalse(MotionFlag.FLAG);
		assertEquals(2, events.size());
	}

	@Test
	public void clearedFlagReportsMotionUnderWayAgain() {
		MotionFlag.FLAG = false;
		process(frame(10, 20));
		process(frame(30, 20));
		// Clearing the flag while motion goes on makes the next moving frame set it again and fire
		// a second event.
		MotionFlag.FLAG = false;
		process(frame(50, 20));
		assertTrue(MotionFlag.FLAG);
		assertEquals(2, events.size());
	}
}
