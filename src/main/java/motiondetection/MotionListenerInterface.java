package motiondetection;

import java.util.EventListener;

/**
 * Interface for objects that are listening to motion events.
 */
public interface MotionListenerInterface extends EventListener
{
	/** Handler for a recorded motion event. */
	public void motion(MotionEvent e);
}
