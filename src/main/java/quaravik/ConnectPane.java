/*
 * Builds a modal login dialog and runs its own event loop inside the constructor, so creating one
 * blocks until the shell is disposed. Connect checks that all three fields are filled, logs in
 * through the shared DatabaseConnectionManager, and on success calls the loggedIn hook before
 * closing. Any failure leaves the dialog open with the exception's message.
 */
package quaravik;

import connection.DatabaseConnectionManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that logs in to the system's server. Returns once the dialog is closed: after a good
 * login, or on Cancel.
 */
public class ConnectPane
{
	private Shell shell = null;
	private Text server = null;
	private Text user = null;
	private Text password = null;
	private Label message = null;

	public ConnectPane(Display display)
	{
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Connect");
		shell.setLayout(new GridLayout(2, false));

		server = field("Server:", SWT.BORDER);
		user = field("User name:", SWT.BORDER);
		password = field("Password:", SWT.BORDER | SWT.PASSWORD);

		message = new Label(shell, SWT.WRAP);
		// Spans both grid columns; the width hint keeps pack from widening the dialog for a long
		// message, which wraps instead.
		GridData mData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		mData.widthHint = 300;
		message.setLayoutData(mData);

		Button connect = new Button(shell, SWT.PUSH);
		connect.setText("Connect");
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Cancel");
		// Enter in any field presses Connect.
		shell.setDefaultButton(connect);

		connect.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) { connect(); }
		});
		cancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) { shell.dispose(); }
		});

		shell.pack();
		shell.open();
		while(!shell.isDisposed())
			if(!display.readAndDispatch())
				display.sleep();
	}

	/**
	 * Each call adds a label and its field as one row of the two-column grid, so the order of
	 * calls is the order of the fields.
	 */
	private Text field(String name, int style)
	{
		new Label(shell, SWT.NONE).setText(name);
		Text text = new Text(shell, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	private void connect()
	{
		if(server.getText().isEmpty() || user.getText().isEmpty() || password.getText().isEmpty())
		{
			show("Server, User name and Password must all be filled in.");
			return;
		}
		try
		{
			// Runs on the UI thread, so the dialog does not respond while the login is tried.
			DatabaseConnectionManager.getInstance().connect(server.getText(), user.getText(), password.getText());
			loggedIn();
			shell.dispose();
		}
		catch(Exception e)
		{
			show("Login refused: " + e.getMessage());
		}
	}

	private void show(String text)
	{
		message.setText(text);
		// Re-packs so the dialog resizes to fit the new message.
		shell.pack();
	}

	/** Sets the window's own state after a good login. */
	protected void loggedIn()
	{
		SystemState.LoggedIn = true;
	}
}
