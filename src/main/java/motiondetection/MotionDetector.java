/*
 * Builds a JMF Processor on a cloneable camera source, puts the motion effect into its video track
 * and shows the result in the given frame. The effect calls motion on this object whenever
 * MotionFlag.FLAG flips. On a rise while the system is activated, a clone of the same source is
 * handed to a StreamTransmitter on a thread of its own. stopBroadcast and cleanup undo this, and
 * the protected hooks let a subclass choose which SystemState is read and written.
 */
package motiondetection;

import java.awt.Component;
import java.awt.Frame;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.media.Codec;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;
import javax.media.protocol.SourceCloneable;

import quaravik.InputDeviceManager;
import quaravik.StateChangeEvent;
import quaravik.SystemState;
import quaravik.SystemStateChangeInterface;
import quaravik.SystemStateListener;
import soltavan.StreamTransmitter;

/**
 * Shows a camera's video in an AWT frame through a JMF Processor whose video track runs the
 * MotionDetectionEffect. When motion starts while the system is activated, it broadcasts the
 * camera to the server.
 */
public class MotionDetector implements MotionListenerInterface, SystemStateChangeInterface
{
	/**
	 * Shared with every effect instance built in the constructor, so listeners added later still
	 * hear motion.
	 */
	private final List<MotionListenerInterface> listeners = new CopyOnWriteArrayList<MotionListenerInterface>();
	private Frame frame = null;
	private DataSource source = null;
	private Processor processor = null;
	private InputDeviceManager deviceManager = null;
	private StreamTransmitter transmitter = null;

	/** Opens the camera at the locator, adds its video to the frame and starts it. */
	public MotionDetector(MediaLocator locator, Frame frame)
	{
		this.frame = frame;
		try
		{
			// Made cloneable so a broadcast can later take a clone of the same camera while the
			// view keeps running.
			source = Manager.createCloneableDataSource(Manager.createDataSource(locator));
			processor = Manager.createProcessor(source);
			reach(Processor.Configured);
			// A null content descriptor makes the Processor render its tracks like a Player, which
			// getVisualComponent needs.
			processor.setContentDescriptor(null);
			for(TrackControl track : processor.getTrackControls())
			{
				if(track.getFormat() instanceof VideoFormat)
					track.setCodecChain(new Codec[] { new MotionDetectionEffect(listeners) });
			}
			reach(Processor.Realized);
		}
		catch(Exception e)
		{
			// Any failure while opening is rethrown unchecked, so no half-built detector is
			// returned.
			throw new IllegalStateException("Cannot open camera " + locator + ": " + e.getMessage(), e);
		}
		Component video = processor.getVisualComponent();
		if(video != null) frame.add(video);
		frame.validate();
		addMotionListener(this);
		listenToState(true);
		// Registered and listening before start, so flag changes from the first frames already
		// reach motion.
		processor.start();
	}

	/** Moves the processor on to the state (Configured or Realized) and waits until it is there. */
	private void reach(int state) throws IOException, InterruptedException
	{
		// An array so the anonymous listener can write to it; it is also the monitor the waiting
		// thread sleeps on.
		final ControllerEvent[] error = { null };
		ControllerListener l = new ControllerListener() {
			public void controllerUpdate(ControllerEvent e)
			{
				synchronized(error)
				{
					if(e instanceof ControllerErrorEvent) error[0] = e;
					error.notifyAll();
				}
			}
		};
		processor.addControllerListener(l);
		if(state == Processor.Configured) processor.configure(); else processor.realize();
		// The 100 ms timeout re-checks the state, so a transition that happened before the wait
		// began cannot leave the thread sleeping.
		synchronized(error)
		{
			while(processor.getState() < state && error[0] == null) error.wait(100);
		}
		processor.removeControllerListener(l);
		// The listener is removed before throwing, so repeated calls never pile up listeners.
		if(error[0] != null) throw new IOException(error[0].toString());
	}

	public Frame getFrame() { return frame; }

	public void setInputDeviceManager(InputDeviceManager deviceManager) { this.deviceManager = deviceManager; }

	public void addMotionListener(MotionListenerInterface l) { listeners.add(l); }

	/** Motion started: broadcast if the system is activated now. */
	public void motion(MotionEvent e)
	{
		// Called for both rises and falls of the flag; only a rise while activated does anything.
		if(MotionFlag.FLAG && isActivated())
		{
			// Run on a new thread so the frame-processing thread that fired the event is not held
			// up while the transmitter is built.
			new Thread(new Runnable() {
				public void run() { startBroadcast(); }
			}, "broadcast start").start();
		}
	}

	private synchronized void startBroadcast()
	{
		// Activation is checked again because it may have changed since motion was reported; a
		// running transmitter is never replaced.
		if(transmitter != null || !isActivated()) return;
		try
		{
			transmitter = new StreamTransmitter(((SourceCloneable) source).createClone());
			transmitter.start();
			setRecording(true);
		}
		catch(Exception e)
		{
			// Cleared so a later rise can try again.
			transmitter = null;
			System.err.println("Unable to broadcast: " + e.getMessage());
		}
	}

	/** Ends a running broadcast; quietly when none runs. */
	public synchronized void stopBroadcast()
	{
		if(transmitter != null) transmitter.stop();
		transmitter = null;
		setRecording(false);
	}

	/** The system's state changed: motion under way is reported afresh. */
	public void stateChanged(StateChangeEvent sce) { MotionFlag.FLAG = false; }

	/** Stops the broadcast and the video, and frees the camera. */
	public void cleanup()
	{
		// The broadcast is stopped first, so the clone ends before its source is disconnected.
		stopBroadcast();
		listenToState(false);
		processor.stop();
		processor.close();
		source.disconnect();
	}

	protected boolean isActivated() { return SystemState.Activated; }

	protected void setRecording(boolean recording) { SystemState.Recording = recording; }

	protected void listenToState(boolean listen)
	{
		if(listen) SystemStateListener.addListener(this); else SystemStateListener.removeListener(this);
	}
}
