package quaravik;

import java.util.EventListener;

public interface SystemStateChangeInterface extends EventListener
{
	/**
	 * Receives quaravik.StateChangeEvent, whose source is whatever object created the
	 * event.
	 */
	public void stateChanged(StateChangeEvent sce);
}
