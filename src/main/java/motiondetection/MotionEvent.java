package motiondetection;

import java.util.EventObject;

/** MOTION EVENT CLASS
 * @param e
 * 		- event object detected the motion.
 */
public class MotionEvent extends EventObject
{
	private static final long serialVersionUID = 1L;
	/**
	 * EventObject throws IllegalArgumentException on a null source, so e must be non-null.
	 */
	public MotionEvent(Object e) { super(e); }
	
	public static final int FLAG_CHANGED = 2000;
}
