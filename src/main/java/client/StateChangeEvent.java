package client;

import java.util.EventObject;

/**
 * <code>StateChangeEvent</code> represents a change in the state of the
 * system.
 */
public class StateChangeEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Callers pass the handler object that triggered the change as the source.
	 */
	public StateChangeEvent(Object source) {
		super(source);
	}
}
