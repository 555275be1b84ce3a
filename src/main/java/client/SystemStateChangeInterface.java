/*
 * Declares the single callback, stateChanged, for state change event listeners.
 */
package client;

import java.util.EventListener;

public interface SystemStateChangeInterface extends EventListener
{
	public void stateChanged(StateChangeEvent sce);
}
