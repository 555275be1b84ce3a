/*
 * Builds and runs a desktop window that shows live video from a capture device, with a menu bar, a
 * system tray icon and Activate, Deactivate and Exit buttons. The constructor calls init, which
 * loads two saved cursor values into DatabaseConnectionManager, picks the first video device, and
 * builds the tray, menus and body before attaching listeners. run then opens the window and blocks
 * in the SWT event loop. The activate handlers on the Edit menu, the tray pop-up and the Activate
 * button each require SystemState.LoggedIn, set SystemState.Activated, fire a StateChangeEvent and
 * swap the tray icon. Every exit path writes the cursors back to the settings file before the
 * process ends.
 */
package client;

import connection.DatabaseConnectionManager;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.MediaLocator;

import motiondetection.MotionEvent;
import motiondetection.MotionFlag;
import motiondetection.MotionListenerInterface;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class ClientMain {
	private Display display = null;
	private Shell shell = null;
	/**
	 * Used by run for the window's opening and minimum size, and by the tray Deactivate item to
	 * restore the window: 650 by 700 pixels.
	 */
	private final int WIDTH = 650;
	private final int HEIGHT = 700;

	private Menu menu = null;
	private MenuItem file = null;
	private MenuItem edit = null;
	private MenuItem view = null;
	private MenuItem tools = null;
	private MenuItem help = null;
	private Menu file_menu = null;
	private Menu edit_menu = null;
	private Menu view_menu = null;
	private Menu tools_menu = null;
	private Menu help_menu = null;
	private MenuItem connect = null;
	private MenuItem exit = null;
	private MenuItem start = null;
	private MenuItem stop = null;
	private MenuItem options = null;
	private MenuItem zoom = null;
	private MenuItem resolution = null;
	private Menu SensorsMenu = null;
	private MenuItem Sensors = null;
	private MenuItem SensorsRefresh = null;
	private MenuItem capture = null;
	private MenuItem about = null;
	private MenuItem usermanual = null;

	private Tray tray = null;
	private TrayItem trayItem = null;
	private Image greenIcon = null;
	private Image redIcon = null;
	/**
	 * Shell that owns the latest tray pop-up menu, kept so that the next right-click can dispose
	 * it before building a new one.
	 */
	private Shell trayShell = null;

	private Label status = null;
	private Label motion = null;

	private Button start_button = null;
	private Button stop_button = null;
	private Button close_button = null;

	private Composite video = null;
	/**
	 * Filled in init and replaced on each sensor search; selecting a sensor looks names up in
	 * whichever list is current at click time.
	 */
	private Vector<CaptureDeviceInfo> videoDevices = null;
	private CaptureDeviceInfo currentDevice = null;
	private InputDeviceManager DeviceManager = null;
	private Control control = null;
	
	/**
	 * Holds the items of SensorsMenu; it is cleared and refilled each time the sensor search runs.
	 */
	private ArrayList<MenuItem> SensorList;

	/**
	 * A relative path, so it resolves against the process working directory; it is read once at
	 * start and rewritten on every exit path.
	 */
	private String settingsFile = "syscontrols.dat";
	private BufferedReader in = null;
	private BufferedWriter out = null;

	public ClientMain() {
		this.init();
		// run blocks in the event loop and ends the process with System.exit, so this constructor
		// does not return normally.
		this.run();
	}

	private void init() {
		this.display = new Display();
		this.shell = new Shell(this.display);

		// Load previously saved values from syscontrols.dat
		this.getSettingsFile();
		
		// get video devices and set current video device to default position
		this.DeviceManager = new InputDeviceManager();
		// The device list must be ready before initBody, which opens currentDevice. With an empty
		// list get(0) throws and construction stops.
		this.videoDevices = DeviceManager.getVideoDevices();// all video devices
		this.currentDevice = videoDevices.get(0);//default to first video device
		SensorList = new ArrayList<>();

		FormLayout layout = new FormLayout();
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		// Gives the shell margins of 5 pixels; every widget below is placed with FormData against
		// this layout.
		this.shell.setLayout(layout);

		this.tray = this.display.getSystemTray();

		// The order matters: initTray needs the tray, and addListeners needs the menu items and
		// buttons made by initMenu and initBody.
		this.initTray();
		this.initMenu();
		this.initBody();

		this.addListeners();
	}

	/**
	 * Creates the video area, the status and motion labels and the three buttons. reinitialize
	 * calls it again, so it must only assign fresh widgets to fields and must not attach button
	 * listeners.
	 */
	public void initBody() {
		// embedded composite hosting the AWT video frame
		this.video = new Composite(this.shell, SWT.EMBEDDED);

		FormData vData = new FormData();
		vData.left = new FormAttachment(0, 0);
		vData.right = new FormAttachment(100, 0);
		vData.top = new FormAttachment(0, 0);
		// The video spans the full width and the top 75 percent of the shell's client area; for
		// example, a client area about 700 pixels high gives it about 525, leaving the rest for
		// labels and buttons.
		vData.bottom = new FormAttachment(75, 0);
		this.video.setLayoutData(vData);
		// SWT_AWT.new_Frame needs a composite created with SWT.EMBEDDED; the AWT frame it returns
		// is handed to Control together with the device's locator.
		Frame frame = SWT_AWT.new_Frame(this.video);

		// get data from currentDevice, set up our Video Player
		MediaLocator locator = currentDevice.getLocator();
		this.control = new Control(locator, frame);
		frame = this.control.getFrame();

		// Status and Motion information Boxes
		this.status = new Label(this.shell, SWT.CENTER | SWT.SHADOW_IN);
		this.status.setSize(300, 20);
		this.status.setText("Not Activated");

		this.motion = new Label(this.shell, SWT.CENTER | SWT.SHADOW_IN);
		this.motion.setText("");
		// Captured in a final local so that each queued update targets the label it was made for,
		// even after reinitialize replaces this.motion.
		final Label motionLabel = this.motion;
		this.control.addMotionListener(new MotionListenerInterface() {
			public void motion(MotionEvent e) {
				// The text comes from the global MotionFlag.FLAG at the time of the event, not
				// from the event object.
				final String text = MotionFlag.FLAG ? "Motion Detected" : "";
				// asyncExec queues the update on the UI thread, since SWT widgets may only be
				// touched there, and returns without waiting.
				ClientMain.this.display.asyncExec(new Runnable() {
					public void run() {
						// The label may have been disposed by reinitialize before the queued
						// runnable runs.
						if (!motionLabel.isDisposed())
							motionLabel.setText(text);
					}
				});
			}
		});
		FormData lData = new FormData();
		lData.top = new FormAttachment(this.video, 1);
		lData.width = 300;
		// Status sits 1 pixel below the video and is fixed at 300 pixels wide; the motion label
		// fills the space from 5 pixels right of it to the shell edge.
		this.status.setLayoutData(lData);
		FormData mData = new FormData();
		mData.top = new FormAttachment(this.video, 1);
		mData.left = new FormAttachment(this.status, 5);
		mData.right = new FormAttachment(100, 0);
		this.motion.setLayoutData(mData);

		// Exit/Stop/Start Buttons
		this.close_button = new Button(this.shell, SWT.PUSH);
		this.close_button.setText("Exit");
		FormData closeData = new FormData();
		// The buttons chain right to left along the bottom: Exit sits 5 pixels in from the right
		// edge, Deactivate 5 pixels left of Exit, and Activate 5 pixels left of Deactivate.
		closeData.bottom = new FormAttachment(100, 0);
		closeData.right = new FormAttachment(100, -5);
		this.close_button.setLayoutData(closeData);

		this.stop_button = new Button(this.shell, SWT.PUSH);
		this.stop_button.setText("Deactivate");
		FormData stopData = new FormData();
		stopData.bottom = new FormAttachment(100, 0);
		stopData.right = new FormAttachment(this.close_button, -5);
		this.stop_button.setLayoutData(stopData);

		this.start_button = new Button(this.shell, SWT.PUSH);
		this.start_button.setText("Activate");
		FormData startData = new FormData();
		startData.bottom = new FormAttachment(100, 0);
		startData.right = new FormAttachment(this.stop_button, -5);
		this.start_button.setLayoutData(startData);
	}

	// rebuild the body, e.g. after switching the video device
	private void reinitialize() {
		// Stops the current media, which frees its camera, and disposes its view, then rebuilds the
		// body for currentDevice. The new buttons take over the old ones' listeners.
		Button[] old = { this.start_button, this.stop_button, this.close_button };
		this.control.cleanup();
		this.video.dispose();
		this.status.dispose();
		this.motion.dispose();

		this.initBody();
		// Listeners are copied by index, so both arrays must list the buttons in the same order.
		Button[] now = { this.start_button, this.stop_button, this.close_button };
		for (int i = 0; i < old.length; i++) {
			for (Listener l : old[i].getListeners(SWT.Selection))
				now[i].addListener(SWT.Selection, l);
			// The old button is disposed only after its listeners have been read, while
			// getListeners is still valid on it.
			old[i].dispose();
		}
		// FormLayout positions the new widgets only when the shell is laid out again.
		this.shell.layout();
	}

	/**
	 * Reads lines of the form AUDIT=n and STREAM=n and pushes each value into
	 * DatabaseConnectionManager. A later line with the same key overrides an earlier one, and
	 * other lines are ignored.
	 */
	private void getSettingsFile() {
		try {
			this.in = new BufferedReader(new FileReader(settingsFile));

			String line;
			while ((line = this.in.readLine()) != null) {
				if (line.startsWith("AUDIT=")) {
					// For example, AUDIT=42 yields 42. A value that is not an integer throws
					// NumberFormatException, which lands in the catch, skips the remaining lines
					// and prints the same missing-file message.
					int aCursor = Integer.parseInt(line.replace("AUDIT=", ""));
					DatabaseConnectionManager.getInstance().setAuditCursor(
							aCursor);
				}
				if (line.startsWith("STREAM=")) {
					int sCursor = Integer.parseInt(line.replace("STREAM=", ""));
					DatabaseConnectionManager.getInstance().setStreamCursor(
							sCursor);
				}
			}
		} catch (Exception ex) {
			System.err.println("Init was unable to load settings: "
					+ this.settingsFile + " missing.");
		} finally {
			try {
				// When the file could not be opened, in is still null and close throws, which this
				// empty catch absorbs.
				this.in.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Overwrites the settings file with two lines, AUDIT= then STREAM=, in the format
	 * getSettingsFile reads back; for example, cursors 42 and 7 give AUDIT=42 and STREAM=7. Errors
	 * are only reported to stderr.
	 */
	private void setSettingsFile() {
		try {
			this.out = new BufferedWriter(
					new FileWriter(this.settingsFile, false));
			out.write("AUDIT="
					+ DatabaseConnectionManager.getInstance().getAuditCursor());
			out.newLine();
			out.write("STREAM="
					+ DatabaseConnectionManager.getInstance().getStreamCursor());
		} catch (Exception ex) {
			System.err
					.println("An error occurred while trying to save syscontrol settings.");
		} finally {
			try {
				// close flushes the buffered text to the file; every caller runs System.exit right
				// after this method returns.
				out.close();
			} catch (Exception ex2) {
			}
		}
	}

	private void initTray() {
		this.trayItem = new TrayItem(this.tray, SWT.NONE);
		// Green marks deactivated and red, set by the activate handlers, marks activated. Both
		// files are loaded once, by relative path from the working directory.
		this.greenIcon = new Image(this.display, "green_icon.gif");
		this.redIcon = new Image(this.display, "red_icon.gif");
		this.trayItem.setToolTipText("SysControls is not activated.");
		this.trayItem.setImage(this.greenIcon);
		this.addTrayListener();
	}

	private void addTrayListener() {
		// A new shell and pop-up menu are built on every right-click of the tray icon, so the
		// three handlers below are attached afresh each time; the ones before are disposed then.
		this.trayItem.addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event event) {
				// Disposing the previous shell also disposes its menu and items, so their handlers
				// cannot fire again.
				if (ClientMain.this.trayShell != null)
					ClientMain.this.trayShell.dispose();
				Shell s = new Shell(event.display);
				ClientMain.this.trayShell = s;
				Menu m = new Menu(s, SWT.POP_UP);

				MenuItem activate = new MenuItem(m, SWT.NONE);
				activate.setText("Activate System");

				MenuItem deactivate = new MenuItem(m, SWT.NONE);
				deactivate.setText("Deactivate System");

				MenuItem exitsys = new MenuItem(m, SWT.NONE);
				exitsys.setText("Exit");

				exitsys.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						try {
							// The broadcast is stopped only while activated or recording, and any
							// failure is swallowed so that the settings are still saved.
							if (SystemState.Activated || SystemState.Recording) {
								ClientMain.this.control.stopBroadcast();
							}
						} catch (Exception ex) {
						}
						ClientMain.this.setSettingsFile();
						// System.exit ends the process here, so the cleanup after run's event loop
						// never runs on this path.
						System.exit(0);
					}
				});

				activate.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						try {
							if (SystemState.LoggedIn) {
								// Activated is set before the state event fires, as everywhere,
								// so that listeners see the new state.
								SystemState.Activated = true;
								StateChangeEvent sce = new StateChangeEvent(this);
								SystemStateListener.fireStateEvent(sce);
								
								ClientMain.this.trayItem
										.setToolTipText("SysControls is activated!");
								ClientMain.this.trayItem
										.setImage(ClientMain.this.redIcon);
								// The main window is minimized once the system is active.
								ClientMain.this.shell.setMinimized(true);
								ClientMain.this.status.setText("Activated!");
							} else {
								ClientMain.this.status
										.setText("Must be logged in to activate system.");
							}
						} catch (Exception ex) {
							ClientMain.this.status.setText("Error while activating: "
									+ ex.getMessage());
						}
					}
				});

				deactivate.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						try {
							if (SystemState.LoggedIn) {
								ClientMain.this.control.stopBroadcast();
								SystemState.Activated = false;
								StateChangeEvent sce = new StateChangeEvent(this);
								SystemStateListener.fireStateEvent(sce);
								ClientMain.this.trayItem
										.setToolTipText("SysControls is deactivated.");
								ClientMain.this.trayItem
										.setImage(ClientMain.this.greenIcon);
								ClientMain.this.status.setText("Deactivated");

								// Unlike the Edit menu and button deactivate handlers, this one
								// also restores the main window to 650 by 700.
								ClientMain.this.shell.setMinimized(false);
								ClientMain.this.shell
										.setSize(ClientMain.this.WIDTH,
												ClientMain.this.HEIGHT);
							} else {
								ClientMain.this.status
										.setText("Must be logged in to deactivate software.");
							}
						} catch (Exception ex) {
							ClientMain.this.status
									.setText("Error while deactivating: "
											+ ex.getMessage());
							// The window is restored even when deactivation fails, so the error
							// text in status can be seen.
							ClientMain.this.shell.setMinimized(false);
							ClientMain.this.shell
									.setSize(ClientMain.this.WIDTH,
											ClientMain.this.HEIGHT);
						}
					}
				});
				m.setVisible(true);
			}
		});
	}

	// create menu bar, all sub menus, and menu item
	private void initMenu() {
		this.menu = new Menu(this.shell, SWT.BAR);
		this.shell.setMenuBar(this.menu);

		this.file = new MenuItem(this.menu, SWT.CASCADE);
		this.file.setText("&File");
		this.file_menu = new Menu(this.shell, SWT.DROP_DOWN);
		this.file.setMenu(this.file_menu);
		this.connect = new MenuItem(this.file_menu, SWT.PUSH);
		this.connect.setText("Connect");
		this.exit = new MenuItem(this.file_menu, SWT.DROP_DOWN);
		this.exit.setText("Exit");

		this.edit = new MenuItem(this.menu, SWT.CASCADE);
		this.edit.setText("&Edit");
		this.edit_menu = new Menu(this.shell, SWT.DROP_DOWN);
		this.edit.setMenu(this.edit_menu);
		this.start = new MenuItem(this.edit_menu, SWT.PUSH);
		this.start.setText("Activate System");
		this.stop = new MenuItem(this.edit_menu, SWT.PUSH);
		this.stop.setText("Deactivate System");
		this.options = new MenuItem(this.edit_menu, SWT.PUSH);
		this.options.setText("System Options");

		this.view = new MenuItem(this.menu, SWT.CASCADE);
		this.view.setText("View");
		this.view_menu = new Menu(this.shell, SWT.DROP_DOWN);
		this.view.setMenu(this.view_menu);
		this.zoom = new MenuItem(this.view_menu, SWT.PUSH);
		this.zoom.setText("Zoom");
		this.resolution = new MenuItem(this.view_menu, SWT.PUSH);
		this.resolution.setText("Resolution");

		this.tools = new MenuItem(this.menu, SWT.CASCADE);
		this.tools.setText("Tools");
		this.tools_menu = new Menu(this.shell, SWT.DROP_DOWN);
		this.tools.setMenu(this.tools_menu);
		this.capture = new MenuItem(this.tools_menu, SWT.PUSH);
		this.capture.setText("Capture Image");
		new MenuItem(this.tools_menu, SWT.SEPARATOR);
		this.SensorsRefresh = new MenuItem(this.tools_menu, SWT.PUSH);
		this.SensorsRefresh.setText("Search For Sensors");
		this.Sensors = new MenuItem(this.tools_menu, SWT.CASCADE);
		this.Sensors.setText("Sensors");
		this.SensorsMenu = new Menu(this.shell, SWT.DROP_DOWN);
		this.Sensors.setMenu(this.SensorsMenu);

		this.help = new MenuItem(this.menu, SWT.CASCADE);
		this.help.setText("Help");
		this.help_menu = new Menu(this.shell, SWT.DROP_DOWN);
		this.help.setMenu(this.help_menu);
		this.about = new MenuItem(this.help_menu, SWT.PUSH);
		this.about.setText("About");
		this.usermanual = new MenuItem(this.help_menu, SWT.PUSH);
		this.usermanual.setText("User Manual");
	}

	// applies event listeners to menus & menu items
	private void addListeners() {
		this.connect.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event e) {
				try {
					// Opens ConnectPane; syncExec called from the UI thread runs the runnable at
					// once, and errors it raises reach the catch and are shown in status.
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							new ConnectPane(ClientMain.this.display);
						}

					});

				} catch (Exception err) {
					System.err.println(err.getMessage());
					ClientMain.this.status
							.setText("Error while connecting: "
									+ err.getMessage());
				}

			}

		});

		this.exit.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				try {
					// This exit path calls cleanup rather than stopBroadcast, and only while
					// activated or recording.
					if (SystemState.Activated || SystemState.Recording) {
						ClientMain.this.control.cleanup();
					}
				} catch (Exception ex) {
				}
				ClientMain.this.setSettingsFile();
				System.exit(0);
			}
		});
		
		this.start.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				try {
					if (SystemState.LoggedIn) {
						// These are the same steps as the tray and Activate button handlers.
						// Activated is set before the event fires so that listeners see the new
						// state; keep the three in step when changing one.
						SystemState.Activated = true;
						StateChangeEvent sce = new StateChangeEvent(this);
						SystemStateListener.fireStateEvent(sce);
						ClientMain.this.trayItem
								.setToolTipText("SysControls is activated!");
						ClientMain.this.trayItem
								.setImage(ClientMain.this.redIcon);
						ClientMain.this.status.setText("Activated!");
						ClientMain.this.shell.setMinimized(true);
					} else {
						ClientMain.this.status
								.setText("Must be logged in to activate system.");
					}
				} catch (Exception err) {
					ClientMain.this.status.setText("Error while starting: "
							+ err.getMessage());
				}
			}
		});

		this.stop.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event e) {
				try {
					if (SystemState.LoggedIn) {
						// The broadcast is stopped before Activated is cleared and the state event
						// fires; this handler does not restore the window.
						ClientMain.this.control.stopBroadcast();
						SystemState.Activated = false;
						StateChangeEvent sce = new StateChangeEvent(this);
						SystemStateListener.fireStateEvent(sce);
						ClientMain.this.trayItem
								.setToolTipText("SysControls is deactivated.");
						ClientMain.this.trayItem
								.setImage(ClientMain.this.greenIcon);
						ClientMain.this.status.setText("Deactivated");
					} else {
						ClientMain.this.status
								.setText("Must be logged in to deactivate software.");
					}
				} catch (Exception err) {
					ClientMain.this.status.setText("Error while stopping: "
							+ err.getMessage());
				}
			}
		});

		this.options.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
			}
		});

		this.zoom.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
			}
		});

		this.resolution.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
			}
		});

		this.SensorsRefresh.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// add listener to set the current device for video
				DeviceManager.refreshDeviceList(); //refresh devices list
				videoDevices = DeviceManager.getVideoDevices();// get new list of video devices
				SensorList.clear();
				//reset menu and loop through list to fill sensors selection menu
				SensorsMenu.dispose();
				// Disposing the old drop-down also disposes its items and their listeners, so the
				// new menu starts empty.
				SensorsMenu = new Menu(ClientMain.this.shell, SWT.DROP_DOWN);
				ClientMain.this.Sensors.setMenu(SensorsMenu);
				// Adds one push item per device, in list order, labelled with the device name.
				for(int i = 0;i<videoDevices.size();i++){
					MenuItem temp = new MenuItem(ClientMain.this.SensorsMenu, SWT.PUSH);
					temp.setText(videoDevices.get(i).getName());
					//add listener to change devices as needed
					temp.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event e) {
							// The device is identified by its menu text, which is its name.
							MenuItem item = (MenuItem) (e.widget);
							String deviceName = item.getText();
							
							boolean found = false;
							CaptureDeviceInfo previous = currentDevice;
							// Searches the list that is current at click time; with duplicate
							// names the first matching device wins. Example: with devices A and B
							// and A current, clicking B skips A, matches B, sets currentDevice and
							// rebuilds.
							for(int i = 0; i<videoDevices.size(); i++){
								if(videoDevices.get(i).getName().equals(deviceName)){
									// Choosing the current device finds nothing, so nothing is
									// rebuilt.
									if(!currentDevice.getName().equals(deviceName)){
										currentDevice = videoDevices.get(i);
										found = true;
										break;
									}
								}
							}
							if(found){
								try {
									reinitialize();
								} catch (Exception e1) {
									// The chosen device could not be opened: rebuild for the one
									// before and say so.
									currentDevice = previous;
									reinitialize();
									ClientMain.this.status.setText("Error while switching sensors: "
											+ e1.getMessage());
								}
							}
						}
					});
					SensorList.add(temp);
				}
			}
		});
		this.capture.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
			}
		});

		this.about.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
			}
		});

		this.usermanual.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
			}
		});
		
		/* Manages the "Activate" button in the main GUI view.*/
		this.start_button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {}

			public void widgetSelected(SelectionEvent event) {
				try {
					if (SystemState.LoggedIn) {
						// These are the same activation steps as the Edit menu item; only the
						// error text differs.
						SystemState.Activated = true;
						StateChangeEvent sce = new StateChangeEvent(this);
						SystemStateListener.fireStateEvent(sce);
						ClientMain.this.trayItem
						.setToolTipText("SysControls is activated!");
						ClientMain.this.trayItem
								.setImage(ClientMain.this.redIcon);
						ClientMain.this.status.setText("Activated!");
						ClientMain.this.shell.setMinimized(true);
					} else {
						ClientMain.this.status
								.setText("Must be logged in to activate system.");
					}
				} catch (Exception e) {
					ClientMain.this.status.setText("Could not start system: "
							+ e.getMessage());
				}

			}
		});
		
		/* Manages the "Deactivate" button in the main GUI view.*/
		this.stop_button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {}

			public void widgetSelected(SelectionEvent event) {
				try {
					if (SystemState.LoggedIn) {
						ClientMain.this.control.stopBroadcast();
						SystemState.Activated = false;
						StateChangeEvent sce = new StateChangeEvent(this);
						SystemStateListener.fireStateEvent(sce);
						// Resets the tooltip and status to the not-activated wording shown at
						// start, where the menu and tray deactivate handlers say Deactivated.
						ClientMain.this.trayItem
								.setToolTipText("SysControls is not activated.");
						ClientMain.this.trayItem
								.setImage(ClientMain.this.greenIcon);
						ClientMain.this.status.setText("Not Activated");
					} else {
						ClientMain.this.status
								.setText("Must be logged in to deactivate software.");
					}
				} catch (Exception e) {
					ClientMain.this.status.setText("Error while stopping: "
							+ e.getMessage());
				}

			}
		});

		/** The exit button in the main screen.
		 *  The system tray icon also offers a way to shut down the program.
		 */
		this.close_button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {}

			public void widgetSelected(SelectionEvent event) {
				try {
					// Unlike the other exits, this one stops the broadcast regardless of state;
					// finally makes sure the settings are saved and the process ends even if
					// stopping throws.
					ClientMain.this.control.stopBroadcast();
					SystemState.Activated = false;
				} catch (Exception e) {
				} finally {
					ClientMain.this.setSettingsFile();
					System.exit(0);
				}
			}
		});
	}

	/**
	 * Opens the shell and dispatches events until it is disposed by closing the window; the exit
	 * items and the Exit button end the process earlier with System.exit.
	 */
	private void run() {
		this.shell.setSize(this.WIDTH, this.HEIGHT);
		this.shell.setMinimumSize(this.WIDTH, this.HEIGHT);
		this.shell.setText("SECAM: SysControls Client Application");
		this.shell.open();

		while (!this.shell.isDisposed()) {
			if (!this.display.readAndDispatch()) {
				// When readAndDispatch finds nothing to do, sleep blocks until another event
				// arrives.
				this.display.sleep();
			}
		}

		try {
			// Failures during cleanup are ignored so that the settings are still saved and the
			// database is disconnected.
			this.control.cleanup();
		} catch (Exception e) {
		}
		this.setSettingsFile();

		DatabaseConnectionManager.getInstance().disconnect();
		this.display.dispose();
		System.exit(0);
	}

	public static void main(String args[]) {
		// The calling thread creates the Display in init and so is the UI thread for the life of
		// the program.
		new ClientMain();
	}
}
