/*
 * Starts the window's main on the process's own main thread and drives it from a daemon thread
 * until one exit path ends the JVM.
 */
package jobs;

/**
 * Runs a window in a process of its own and leaves it by one place (menu, button, tray or close)
 * once it is logged in, broadcasting, and told to go on standard input: for the exit paths, which
 * end in System.exit.
 */
public class ExitRun {
	public static void main(String[] args) throws Exception {
		Class<?> window = Class.forName(args[0]);
		Thread ui = Thread.currentThread();
		Thread driver = new Thread(() -> {
			try {
				WindowDriver w = WindowDriver.attach(window, ui);
				w.connect("localhost", WindowDriver.DB_USER, WindowDriver.DB_PASSWORD);
				w.click(w.menu("Edit", "Activate System"));
				WindowDriver.waitUntil(() -> w.state("Recording"), 30);
				System.in.read(); // the test says when the receiver has taken the stream
				switch (args[1]) {
				// clickLater, so the UI thread is never held up by a handler that does not return.
				case "menu" -> w.clickLater(w.menu("File", "Exit"));
				case "button" -> w.clickLater(w.button("Exit"));
				case "tray" -> w.clickLater(w.trayMenu("Exit"));
				default -> w.display.asyncExec(() -> w.shell.close());
				}
			} catch (Throwable e) {
				e.printStackTrace();
				// Any failure ends the process with 3, which the test's exit-value check tells
				// apart from a clean 0.
				System.exit(3);
			}
		});
		// A daemon, so the driver alone never keeps the process alive.
		driver.setDaemon(true);
		driver.start();
		window.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
	}
}
