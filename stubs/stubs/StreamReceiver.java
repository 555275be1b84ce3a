/*
 * STAND-IN: the server's stream receiver, a host we don't have. A JMF RTP session on loopback that,
 * for each new stream it receives, prints a line and shows the stream in a window of its own, and
 * prints a line when the stream ends. JMF takes a stream's end (its RTCP BYE) only from a sender
 * that it has heard an RTCP report from, a few seconds after the stream began; it prints a line
 * when that report maps the stream to its sender. Started by its README command, with the port as
 * argument.
 */
package stubs;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Manager;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.event.ByeEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.StreamMappedEvent;

public class StreamReceiver implements ReceiveStreamListener {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		RTPManager session = RTPManager.newInstance();
		session.addReceiveStreamListener(new StreamReceiver());
		session.initialize(new SessionAddress(loopback, port));
		session.addTarget(new SessionAddress(loopback, port));
		System.out.println("Receiving on " + loopback.getHostAddress() + ":" + port);
		Thread.currentThread().join(); // the session's threads are daemons: serve until killed
	}

	public void update(ReceiveStreamEvent event) {
		ReceiveStream stream = event.getReceiveStream();
		try {
			if (event instanceof NewReceiveStreamEvent) {
				System.out.println("New stream " + stream.getSSRC());
				show(stream);
			} else if (event instanceof StreamMappedEvent) {
				System.out.println("Stream " + stream.getSSRC() + " is from " + event.getParticipant().getCNAME());
			} else if (event instanceof ByeEvent) {
				System.out.println("Stream ended " + (stream == null ? "" : stream.getSSRC()));
			}
		} catch (Exception e) {
			System.out.println("Cannot show stream: " + e);
		}
	}

	private static void show(ReceiveStream stream) throws Exception {
		final Player player = Manager.createPlayer(stream.getDataSource());
		final Frame window = new Frame("Stream " + stream.getSSRC());
		player.addControllerListener(new ControllerListener() {
			public void controllerUpdate(ControllerEvent e) {
				if (!(e instanceof RealizeCompleteEvent)) return;
				Component video = player.getVisualComponent();
				if (video != null) window.add(video);
				window.pack();
				window.setVisible(true);
			}
		});
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				player.close();
				window.dispose();
			}
		});
		player.start();
	}
}
