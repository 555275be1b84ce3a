/*
 * Keeps a static registry of state-change listeners and calls each in registration order, on the
 * caller's thread, when an event is fired.
 */
package quaravik;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells every registered listener of a change in the system's state.
 */
public class SystemStateListener
{
	/**
	 * Copy-on-write, so a listener may remove itself while it is being called.
	 */
	private static final List<SystemStateChangeInterface> listeners = new CopyOnWriteArrayList<SystemStateChangeInterface>();

	public static void addListener(SystemStateChangeInterface l) { listeners.add(l); }

	public static void removeListener(SystemStateChangeInterface l) { listeners.remove(l); }

	public static void fireStateEvent(StateChangeEvent sce)
	{
		for(SystemStateChangeInterface l : listeners) l.stateChanged(sce);
	}
}
