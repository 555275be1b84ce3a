/*
 * Holds one global static boolean; SysControlMain's motion listener reads it.
 */
package motiondetection;

public class MotionFlag
{
	@SuppressWarnings("javadoc")
	public static boolean FLAG = false;
}
