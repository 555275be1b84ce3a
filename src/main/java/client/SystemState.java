package client;

/**
 * Static flags, so every class in the process shares one copy of each value.
 */
public class SystemState
{
	/** GLOBAL STATE FLAGS */
	public static boolean Recording = false;	// If is currently recording on internal device.
	public static boolean Activated = false;	// Application is activated.
	public static boolean LoggedIn = false;		// User is logged in.
	public static boolean Connected = false;	// User is connected to server over network.
}
