package quaravik;

/**
 * Separate from client.SystemState: these statics are distinct copies and have no Connected flag.
 */
public class SystemState
{
	/** GLOBAL STATE FLAGS */
	public static boolean Recording = false;	// If is currently recording on internal device.
	public static boolean Activated = false;	// Application is activated.
	public static boolean LoggedIn = false;		// User is logged in.
}
