/*
 * Drives one window through its jobs in a fixed order, and each test relies on the state the
 * earlier ones left. The order is start, refused activation, login, motion, broadcasting from each
 * activation place, deactivation and camera switching, with the exits last, run in separate
 * processes. A copied cameras folder, one shared driver and one receiver live in static fields for
 * the whole class.
 */
package jobs;

import static jobs.WindowDriver.DB_PASSWORD;
import static jobs.WindowDriver.DB_USER;
import static jobs.WindowDriver.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import motiondetection.MotionFlag;

/**
 * Every job a window offers, through one window as a user works it. Each subclass runs one window
 * in a JVM of its own; the tests run in name order on that one window.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class WindowJobs {
	/** Sky colours of the sample cameras: camera1 (moving object) and camera2 (still). */
	static final int SKY_1 = 0xb8c4cc, SKY_2 = 0xa0b0c0, TEXT_RED = 0xff0000;

	/**
	 * Static because every test of the class uses the same window, started once.
	 */
	static Path cameras;
	static WindowDriver w;
	static Receiver receiver;

	protected abstract Class<?> window();

	/** The cameras folder for a run: a copy of the sample cameras. */
	static Path copyCameras() throws Exception {
		// Copied so that adding camera10 in j7 never changes the sample folders.
		Path dir = Files.createTempDirectory("cameras");
		for (String camera : new String[] { "camera1", "camera2" })
			copyFolder(Path.of("cameras", camera), dir.resolve(camera));
		return dir;
	}

	static void copyFolder(Path from, Path to) throws Exception {
		Files.createDirectories(to);
		for (File f : from.toFile().listFiles())
			Files.copy(f.toPath(), to.resolve(f.getName()));
	}

	@Before
	public void startWindow() throws Exception {
		// Only the first test starts things. If cameras is set while w is null, the start failed,
		// so later tests fail at once.
		if (cameras != null) {
			assertNotNull("the window did not start", w);
			return;
		}
		cameras = copyCameras();
		// Set before the window starts so the window uses the copy; the exit runs get the same
		// folder through a -D option.
		System.setProperty("secam.cameras", cameras.toString());
		// Started before the window, so it is already listening when the first broadcast begins.
		receiver = new Receiver();
		w = WindowDriver.start(window());
	}

	@AfterClass
	public static void stopReceiver() {
		if (receiver != null) receiver.close();
	}

	/** The places that activate: Edit menu, button, tray menu (whose items are built as it opens). */
	Widget activator(int place) throws Exception {
		return place == 0 ? w.menu("Edit", "Activate System")
				: place == 1 ? w.button("Activate") : w.trayMenu("Activate System");
	}

	Widget deactivator(int place) throws Exception {
		return place == 0 ? w.menu("Edit", "Deactivate System")
				: place == 1 ? w.button("Deactivate") : w.trayMenu("Deactivate System");
	}

	RGB trayColour() {
		return w.sync(() -> {
			ImageData icon = w.trayItem().getImage().getImageData();
			// The icon's pixel at 8,8, looked up in its palette, tells the green icon shown when
			// not activated from the red one shown when activated.
			return icon.palette.getRGB(icon.getPixel(8, 8));
		});
	}

	/** Share of the video's pixels on screen that have the colour. */
	double videoShare(int rgb) throws Exception {
		// Restored first because activating minimizes the window, then given a second to repaint.
		w.run(() -> w.shell.setMinimized(false));
		Thread.sleep(1000);
		Rectangle r = w.sync(() -> {
			for (Control c : w.shell.getChildren())
				if (c instanceof Composite && (c.getStyle() & SWT.EMBEDDED) != 0) {
					org.eclipse.swt.graphics.Rectangle b = w.display.map(c.getParent(), null, c.getBounds());
					return new Rectangle(b.x, b.y, b.width, b.height);
				}
			return null;
		});
		BufferedImage shot = new Robot().createScreenCapture(r);
		int[] pixels = shot.getRGB(0, 0, r.width, r.height, null, 0, r.width);
		// Alpha is masked off; a result of 0.2, for example, means a fifth of the captured pixels
		// have exactly the colour.
		return Arrays.stream(pixels).filter(p -> (p & 0xffffff) == rgb).count() / (double) pixels.length;
	}

	@Test
	public void j1_startShowsFirstCamera() throws Exception {
		assertEquals("Not Activated", w.status());
		assertTrue(trayColour().green > 150 && trayColour().red < 100);
		assertTrue(videoShare(SKY_1) > 0.2);
	}

	@Test
	public void j2_activateNeedsLogin() throws Exception {
		for (int place = 0; place < 3; place++) {
			w.click(activator(place));
			assertEquals("Must be logged in to activate system.", w.status());
			assertFalse(w.state("Activated"));
		}
	}

	@Test
	public void j3_connect() throws Exception {
		// Tries an empty password, a wrong one and the right one. The first two leave the dialog
		// open with its message; the last closes it and logs in.
		assertEquals("Server, User name and Password must all be filled in.", w.connect("localhost", DB_USER, ""));
		assertFalse(w.state("LoggedIn"));
		assertTrue(w.connect("localhost", DB_USER, DB_PASSWORD + "-wrong").contains("Access denied"));
		assertFalse(w.state("LoggedIn"));
		assertNull(w.connect("localhost", DB_USER, DB_PASSWORD));
		assertTrue(w.state("LoggedIn"));
		// Only the client window also sets Connected.
		if (window().getPackageName().equals("client")) assertTrue(w.state("Connected"));
	}

	@Test
	public void j4_motionIsDetected() throws Exception {
		// camera1 holds a moving object, so motion must appear within ten seconds without any
		// action.
		waitUntil(() -> MotionFlag.FLAG && "Motion Detected".equals(w.motion()), 10);
		assertTrue(videoShare(TEXT_RED) > 0.001);
	}

	@Test
	public void j5_activateBroadcastsOnMotion() throws Exception {
		for (int place = 0; place < 3; place++) {
			// Counted per place, so each activation must start exactly one new stream.
			long streams = receiver.count("New stream");
			w.click(activator(place));
			assertEquals("Activated!", w.status());
			assertTrue(w.state("Activated"));
			assertTrue(trayColour().red > 150 && trayColour().green < 100);
			assertTrue(w.sync(() -> w.shell.getMinimized()));
			waitUntil(() -> w.state("Recording") && receiver.count("New stream") == streams + 1, 20);
			// Deactivated through the menu and awaited, so the next place starts with the
			// broadcast stopped.
			receiver.awaitEnd(() -> w.click(w.menu("Edit", "Deactivate System")));
		}
	}

	@Test
	public void j6_deactivateStopsBroadcast() throws Exception {
		// The expected status after deactivating from the menu, the button and the tray menu in
		// turn.
		String[] statuses = { "Deactivated", "Not Activated", "Deactivated" };
		for (int place = 0; place < 3; place++) {
			w.click(activator(0));
			waitUntil(() -> w.state("Recording"), 20);
			Widget deactivate = deactivator(place);
			receiver.awaitEnd(() -> w.click(deactivate));
			assertFalse(w.state("Recording"));
			assertFalse(w.state("Activated"));
			assertEquals(statuses[place], w.status());
			assertTrue(trayColour().green > 150 && trayColour().red < 100);
		}
	}

	@Test
	public void j7_switchCamera() throws Exception {
		copyFolder(cameras.resolve("camera2"), cameras.resolve("camera10"));
		w.click(w.menu("Tools", "Search For Sensors"));
		MenuItem[] sensors = w.sync(() -> w.menu("Tools", "Sensors").getMenu().getItems());
		String[] names = w.sync(() -> Arrays.stream(sensors).map(MenuItem::getText).toArray(String[]::new));
		// Sensor names come in string order, which puts camera10 between camera1 and camera2.
		assertArrayEquals(new String[] { "camera1", "camera10", "camera2" }, names);
		w.click(sensors[1]);
		// camera10 is a copy of the still camera2, so the flag must fall and the motion label must
		// go empty.
		waitUntil(() -> !MotionFlag.FLAG && "".equals(w.motion()), 10);
		assertTrue(videoShare(SKY_2) > 0.2);
		assertEquals(0, videoShare(TEXT_RED), 0);
		// the rebuilt view's buttons work
		w.click(w.button("Activate"));
		assertEquals("Activated!", w.status());
		w.click(w.button("Deactivate"));
		assertEquals("Not Activated", w.status());
		// back to camera1, whose name camera10 holds
		w.click(sensors[0]);
		assertTrue(videoShare(SKY_1) > 0.2);
	}

	@Test
	public void j8_exitSavesCursorsFromEachPlace() throws Exception {
		for (String place : new String[] { "menu", "button", "tray", "close" }) {
			Path dir = Files.createTempDirectory("exit");
			for (String icon : new String[] { "green_icon.gif", "red_icon.gif" })
				Files.copy(Path.of(icon), dir.resolve(icon));
			// Each exit place gets a fresh working folder with the icons and a cursor file, and
			// runs in a process of its own because exiting ends the JVM.
			Files.writeString(dir.resolve("syscontrols.dat"), "AUDIT=41\nSTREAM=7\n");
			Process run = WindowDriver.java("-Dsecam.cameras=" + cameras, ExitRun.class.getName(),
					window().getName(), place).directory(dir.toFile()).redirectOutput(Redirect.INHERIT).start();
			receiver.awaitEnd(() -> {
				try (OutputStream go = run.getOutputStream()) {
					// The newline is ExitRun's signal to leave, sent only once the receiver has
					// mapped the stream.
					go.write('\n');
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			assertTrue(place, run.waitFor(60, TimeUnit.SECONDS));
			assertEquals(place, 0, run.exitValue());
			// The file must hold the same two values afterwards, now without a trailing newline.
			assertEquals(place, "AUDIT=41\nSTREAM=7", Files.readString(dir.resolve("syscontrols.dat")));
		}
	}
}
