/*
 * Finds the SWT display of the thread running a window's main and waits for the titled main shell.
 * Every widget action then runs on that UI thread through sync or asyncExec, while the test thread
 * waits and polls. Widgets are found by visible text and style bits. A display-wide Show filter
 * records the last shown menu, so tray menus, which are built only when opened, can be read.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.swt.widgets.Widget;

/** Drives one of the windows through its widgets, from a thread other than its UI thread. */
public class WindowDriver {
	public static final String TITLE = "SECAM: SysControls Client Application";
	/**
	 * The login the tests use, which system properties can override.
	 */
	public static final String DB_USER = System.getProperty("secam.db.user", "secam");
	public static final String DB_PASSWORD = System.getProperty("secam.db.password", "secam");

	final Class<?> windowClass;
	final Display display;
	final Shell shell;
	private final AtomicReference<Menu> shownMenu = new AtomicReference<>();

	private WindowDriver(Class<?> windowClass, Thread ui) throws Exception {
		this.windowClass = windowClass;
		// The display appears only once main has created it on that thread, so it is polled for.
		waitUntil(() -> Display.findDisplay(ui) != null, 30);
		display = Display.findDisplay(ui);
		AtomicReference<Shell> found = new AtomicReference<>();
		// updateAndGet keeps the first shell found, so later polls do not look it up again.
		waitUntil(() -> found.updateAndGet(s -> s != null ? s : shellOnceReady()) != null, 60);
		shell = found.get();
		run(() -> display.addFilter(SWT.Show, e -> {
			if (e.widget instanceof Menu) shownMenu.set((Menu) e.widget);
		}));
	}

	/** The main window, or null while it or the display is still being built. */
	private Shell shellOnceReady() {
		try {
			// Any failure from the lookup counts as not ready yet, so polling goes on.
			return sync(() -> findShell(TITLE));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Starts the window's main on a thread of its own, which becomes its UI thread. */
	public static WindowDriver start(Class<?> windowClass) throws Exception {
		Thread ui = new Thread(() -> {
			try {
				windowClass.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "window");
		// A daemon, so a window that never exits does not keep the test JVM running.
		ui.setDaemon(true);
		ui.start();
		return new WindowDriver(windowClass, ui);
	}

	/** Attaches to a window whose main runs on the thread ui. */
	public static WindowDriver attach(Class<?> windowClass, Thread ui) throws Exception {
		return new WindowDriver(windowClass, ui);
	}

	/** One of the flags of the window's own SystemState. */
	public boolean state(String flag) {
		try {
			// For window client.ClientMain and flag Recording, this reads the static boolean
			// client.SystemState.Recording; a missing class or field fails the test.
			return Class.forName(windowClass.getPackageName() + ".SystemState").getField(flag).getBoolean(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A java command on this JVM's class path. */
	public static ProcessBuilder java(String... args) {
		// Uses the same Java binary and class path as this JVM, with standard error merged into
		// standard output so one reader sees both.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path")));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	public static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
		// Polls every 100 ms. The condition is tried before the deadline, so one that is already
		// true never fails, even with zero seconds.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + seconds + " s");
			Thread.sleep(100);
		}
	}

	public <T> T sync(Callable<T> action) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		// Blocks until the action has run on the UI thread; throwables are caught there so they
		// can be rethrown on the calling thread.
		display.syncExec(() -> {
			try {
				result.set(action.call());
			} catch (Throwable e) {
				error.set(e);
			}
		});
		// Errors such as failed assertions keep their own type and message; other throwables are
		// wrapped.
		if (error.get() instanceof Error) throw (Error) error.get();
		if (error.get() != null) throw new RuntimeException(error.get());
		return result.get();
	}

	public void run(Runnable action) {
		sync(() -> {
			action.run();
			return null;
		});
	}

	private Shell findShell(String title) {
		for (Shell s : display.getShells())
			if (!s.isDisposed() && title.equals(s.getText())) return s;
		return null;
	}

	/** A menu bar item by its path of texts, such as "Edit", "Activate System". */
	public MenuItem menu(String... path) {
		// Mnemonic ampersands are removed before comparing. With two matches the last one wins,
		// and each found item's submenu is searched for the next text.
		return sync(() -> {
			Menu menu = shell.getMenuBar();
			MenuItem item = null;
			for (String text : path) {
				item = null;
				for (MenuItem candidate : menu.getItems())
					if (candidate.getText().replace("&", "").equals(text)) item = candidate;
				assertNotNull("no menu item " + text, item);
				menu = item.getMenu();
			}
			return item;
		});
	}

	/** The window's one button with the text. */
	public Button button(String text) {
		return sync(() -> {
			List<Button> found = new ArrayList<>();
			// Only the shell's direct children are searched, and exactly one match is required.
			for (Control c : shell.getChildren())
				if (c instanceof Button && text.equals(((Button) c).getText())) found.add((Button) c);
			assertEquals("buttons " + text, 1, found.size());
			return found.get(0);
		});
	}

	public TrayItem trayItem() {
		return sync(() -> display.getSystemTray().getItem(0));
	}

	/** Opens the tray icon's menu, as a right-click does, and returns its item with the text. */
	public MenuItem trayMenu(String text) throws InterruptedException {
		// Cleared first, so a menu recorded earlier is not mistaken for this one.
		shownMenu.set(null);
		// The window's MenuDetect handler is expected to show the menu, which the Show filter then
		// records.
		run(() -> trayItem().notifyListeners(SWT.MenuDetect, new Event()));
		waitUntil(() -> shownMenu.get() != null, 10);
		return sync(() -> {
			Menu menu = shownMenu.get();
			// Hidden again at once; its items can still be selected.
			menu.setVisible(false);
			for (MenuItem item : menu.getItems())
				if (item.getText().equals(text)) return item;
			throw new AssertionError("no tray menu item " + text);
		});
	}

	/** Selects the widget and waits until its handler has run. */
	public void click(Widget w) {
		run(() -> w.notifyListeners(SWT.Selection, new Event()));
	}

	/** Selects the widget without waiting, for handlers that open a dialog. */
	public void clickLater(Widget w) {
		// A handler that opens a modal dialog runs its own event loop, so a synchronous call would
		// wait until the dialog closed.
		display.asyncExec(() -> w.notifyListeners(SWT.Selection, new Event()));
	}

	/** The status label's text: the left one of the two labels under the video. */
	public String status() {
		return labelText(0);
	}

	/** The motion label's text: the one beside the status label. */
	public String motion() {
		return labelText(1);
	}

	private String labelText(int index) {
		return sync(() -> {
			List<Label> labels = new ArrayList<>();
			for (Control c : shell.getChildren())
				if (c instanceof Label && (c.getStyle() & SWT.SHADOW_IN) != 0) labels.add((Label) c);
			labels.sort(Comparator.comparingInt(l -> l.getBounds().x));
			return labels.get(index).getText();
		});
	}

	/**
	 * Fills in File > Connect's dialog and presses Connect. Returns the dialog's message, or null
	 * when the dialog closed.
	 */
	public String connect(String server, String user, String password) throws Exception {
		// A dialog still open after a refused login is reused instead of opening another.
		if (sync(() -> findShell("Connect")) == null) clickLater(menu("File", "Connect"));
		AtomicReference<Shell> dialog = new AtomicReference<>();
		waitUntil(() -> dialog.updateAndGet(d -> d != null ? d : sync(() -> findShell("Connect"))) != null, 10);
		return sync(() -> {
			Shell d = dialog.get();
			String[] values = { server, user, password };
			int field = 0;
			Label message = null;
			Button connect = null;
			for (Control c : d.getChildren()) {
				// Text fields are filled in creation order, which in the dialog is server, user
				// name, password.
				if (c instanceof Text) ((Text) c).setText(values[field++]);
				// The dialog's message is its only wrapping label.
				if (c instanceof Label && (c.getStyle() & SWT.WRAP) != 0) message = (Label) c;
				if (c instanceof Button && "Connect".equals(((Button) c).getText())) connect = (Button) c;
			}
			connect.notifyListeners(SWT.Selection, new Event());
			// Connect's handler has run by now; a disposed dialog means the login was accepted.
			return d.isDisposed() ? null : message.getText();
		});
	}
}
