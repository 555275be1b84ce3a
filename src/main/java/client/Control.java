/*
 * Runs the inherited camera view and motion broadcast against the client's own SystemState and
 * SystemStateListener instead of the ones the base class uses.
 */
package client;

import java.awt.Frame;

import javax.media.MediaLocator;

import motiondetection.MotionDetector;
import motiondetection.MotionFlag;

/**
 * The client's name for motiondetection.MotionDetector, working with the client's SystemState and
 * SystemStateListener.
 */
public class Control extends MotionDetector implements SystemStateChangeInterface {
	public Control(MediaLocator locator, Frame frame) {
		super(locator, frame);
	}

	public void stateChanged(StateChangeEvent sce) {
		// A state change clears the shared flag, so the next frame with motion is reported again.
		MotionFlag.FLAG = false;
	}

	protected boolean isActivated() {
		return SystemState.Activated;
	}

	protected void setRecording(boolean recording) {
		SystemState.Recording = recording;
	}

	protected void listenToState(boolean listen) {
		if (listen)
			SystemStateListener.addListener(this);
		else
			SystemStateListener.removeListener(this);
	}
}
