/*
 * Marks the client's SystemState both logged in and connected once the inherited login dialog
 * accepts a login.
 */
package client;

import org.eclipse.swt.widgets.Display;

/**
 * The client's name for quaravik.ConnectPane, setting the client's SystemState.
 */
public class ConnectPane extends quaravik.ConnectPane {
	public ConnectPane(Display display) {
		super(display);
	}

	protected void loggedIn() {
		SystemState.LoggedIn = true;
		SystemState.Connected = true;
	}
}
