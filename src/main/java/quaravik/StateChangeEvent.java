/*
 * Event carrying only its source; SysControlMain fires one after changing SystemState.Activated.
 */
package quaravik;

import java.util.EventObject;

// ****** CUSTOM EVENT EXTENDS EVENTOBJECT
public class StateChangeEvent extends EventObject
{
	private static final long serialVersionUID = 1L;
	public StateChangeEvent(Object e)
	{
		super(e);
	}
}
