/*
 * Draws one glyph into a blank 64x48 frame of 3-byte pixels, then finds the first and last data
 * line that holds a non-zero byte. This shows which glyph set a font number picks and where the
 * baseline y ends up once it is kept inside the frame.
 */
package motiondetection;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.RGBFormat;

import org.junit.Test;

public class FontTest {
	static final int WIDTH = 64, HEIGHT = 48;

	/** Draws the text into a blank frame and returns the lowest and highest line it touched. */
	static int[] linesTouched(String text, int font, int y) {
		Buffer buffer = new Buffer();
		buffer.setFormat(new RGBFormat(new Dimension(WIDTH, HEIGHT), WIDTH * HEIGHT * 3, Format.byteArray, 5f, 24,
				3, 2, 1, 3, WIDTH * 3, Format.TRUE, Format.NOT_SPECIFIED));
		byte[] data = new byte[WIDTH * HEIGHT * 3];
		buffer.setData(data);
		Font.println(text, font, 0, y, (byte) 1, (byte) 2, (byte) 3, buffer);
		// low starts at HEIGHT and high at -1, so an untouched frame returns {48, -1}.
		int low = HEIGHT, high = -1;
		for (int i = 0; i < data.length; i++) {
			if (data[i] != 0) {
				low = Math.min(low, i / (WIDTH * 3));
				high = Math.max(high, i / (WIDTH * 3));
			}
		}
		return new int[] { low, high };
	}

	@Test
	public void fontChoiceSetsGlyphHeight() {
		// "g" has ink in rows 2..7 of the 8x8 glyph and rows 3..9 of the 6x11 one; row r is drawn
		// on line y - r
		assertEquals(13, linesTouched("g", Font.FONT_8x8, 20)[0]);
		assertEquals(11, linesTouched("g", Font.FONT_6x11, 20)[0]);
		// Font number 5 is expected to give the 6x11 result too.
		assertEquals(11, linesTouched("g", 5, 20)[0]);
	}

	@Test
	public void yIsClampedIntoTheFrame() {
		// y is raised to the glyph height and lowered to the frame height less the glyph height
		assertEquals(11 - 9, linesTouched("g", Font.FONT_6x11, 0)[0]);
		// y = 1000 is lowered to 48 - 11 = 37, and top ink row 3 then gives the highest line, 34.
		assertEquals(HEIGHT - 11 - 3, linesTouched("g", Font.FONT_6x11, 1000)[1]);
		// For the 8x8 glyph, y becomes 48 - 8 = 40, and top ink row 2 gives 38.
		assertEquals(HEIGHT - 8 - 2, linesTouched("g", Font.FONT_8x8, 1000)[1]);
	}
}
