/*
 * Starts the receiver as a child JVM on the transmitter's port and copies its output lines into a
 * list from a daemon thread. Tests can then count those lines and wait for streams to end.
 */
package jobs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import soltavan.StreamTransmitter;

/** The stand-in stream receiver, run as its README command runs it, with the lines it prints. */
public class Receiver implements AutoCloseable {
	private final Process process;
	private final List<String> lines = new CopyOnWriteArrayList<>();

	public Receiver() throws Exception {
		process = WindowDriver.java("stubs.StreamReceiver", String.valueOf(StreamTransmitter.PORT)).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					System.out.println("receiver: " + line);
					lines.add(line);
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Returns only after the receiver reports that it is listening, so broadcasts made later
		// are not missed.
		WindowDriver.waitUntil(() -> count("Receiving on") == 1, 30);
	}

	/** How many lines it printed that hold the text. */
	public long count(String text) {
		return lines.stream().filter(l -> l.contains(text)).count();
	}

	/**
	 * Waits until the receiver has mapped the newest stream to its sender, so that it can take the
	 * stream's end, then stops the stream by the action and waits until the receiver says it ended.
	 */
	public void awaitEnd(Runnable stop) throws InterruptedException {
		long ended = count("Stream ended");
		// Example: after two ended streams, ended is 2, and this waits for the third sender line
		// before stopping.
		WindowDriver.waitUntil(() -> count(" is from ") == ended + 1, 30);
		stop.run();
		WindowDriver.waitUntil(() -> count("Stream ended") == ended + 1, 20);
	}

	public void close() {
		// Destroys the child; the reader thread then ends when its input closes.
		process.destroy();
	}
}
