/*
 * Builds and runs an SWT window that shows a MotionDetector camera view, status and motion labels,
 * and menu, button and system-tray controls that activate and deactivate the system. The
 * constructor calls init, which loads the audit and stream cursors from a settings file into
 * ConnSingleton, picks the first video device, and builds the tray, menu, body and listeners; run
 * then opens the shell and dispatches events until it is disposed. Activate and deactivate
 * handlers need SystemState.LoggedIn, set SystemState.Activated, fire a StateChangeEvent through
 * SystemStateListener, then update the tray icon, tooltip and status label. Every System.exit call
 * here comes after setSettingsFile, so the cursors are written back on each exit path. Choosing
 * another sensor rebuilds the body through reinitialize.
 */
package quaravik;

import connection.ConnSingleton;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.MediaLocator;

import motiondetection.MotionDetector;
import motiondetection.MotionEvent;
import motiondetection.MotionFlag;
import motiondetection.MotionListenerInterface;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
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

/**
 * Handlers read the widget fields when they run, not when they are registered, so after
 * reinitialize they act on the new status label and detector without being registered again.
 */
public class SysControlMain
{
	private Display display = null;
	private Shell shell = null;
	/**
	 * WIDTH and HEIGHT are the initial and minimum shell size, and the size the tray's deactivate
	 * handlers restore.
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
	private Shell trayShell = null;

	private Label status = null;
	private Label motion = null;
	private Button start_button = null;
	private Button stop_button = null;
	private Button close_button = null;
	private Composite video = null;

	/**
	 * Replaced on each sensor refresh; sensor menu handlers search whatever list this holds at
	 * click time.
	 */
	private Vector<CaptureDeviceInfo> videoDevices = null;
	/**
	 * The device whose locator initBody opens; only the sensor menu handler changes it, and puts
	 * the previous one back if the rebuild throws.
	 */
	private CaptureDeviceInfo currentDevice = null;
	private InputDeviceManager DeviceManager = null;
	private MotionDetector mDetector = null;
	/**
	 * Holds the items from the latest sensor refresh; it is cleared before each rebuild.
	 */
	private ArrayList<MenuItem> SensorList = null;

	// FILE LOCATION FOR THE SYSCONTROLS SETTINGS
	private String settingsFile = "syscontrols.dat";

	// BUFFEREDREADER AND WRITER THAT READ FROM THE SETTINGSFILE AND SAVE LATEST
	// SETTINGS
	private BufferedReader in = null;
	private BufferedWriter out = null;

	/**
	 * Does not return: run loops until the shell is disposed and ends with System.exit.
	 */
	public SysControlMain()
	{
		init();
		run();
	}

	private void init()
	{
		// Created first because the shell, tray and icon images all need the display.
		display = new Display();
		shell = new Shell(display);
		
		// LOAD SETTINGS FILE
		getSettingsFile();

		// DETERMINE THE INPUT DEVICES
		DeviceManager = new InputDeviceManager();
		videoDevices = DeviceManager.getVideoDevices();
		// Startup needs at least one video device: on an empty list get(0) throws and init stops
		// before any window is built.
		currentDevice = videoDevices.get(0);

		// SENSOR LIST
		SensorList = new ArrayList<MenuItem>();

		// SET FORM LAYOUT
		FormLayout layout = new FormLayout();
		// Keeps every form-attached child 5 pixels in from the shell's edges.
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		shell.setLayout(layout);

		// ADD TRAY ITEM
		tray = display.getSystemTray();
		// Uses the tray fetched just above and loads the green and red icons that later handlers
		// swap between.
		initTray();

		// INIT MENU
		initMenu();

		// INIT BODY OF APPLICATION
		initBody();

		// ADD EVENT LISTENERS FOR MENU ITEMS AND BUTTONS
		addListeners();
	}

	/**
	 * Called once from init and again from reinitialize; each call makes a new composite, labels,
	 * buttons and a new MotionDetector for currentDevice.
	 */
	public void initBody()
	{
		// VIDEO COMPOSITE - USED FOR VIDEO RECORDING WINDOW.
		video = new Composite(shell, SWT.EMBEDDED);

		// The video spans the full width and the top 75 percent of the client area; the labels
		// hang under it and the buttons sit at the bottom.
		FormData vData = new FormData();
		vData.left = new FormAttachment(0, 0);
		vData.right = new FormAttachment(100, 0);
		vData.top = new FormAttachment(0, 0);
		vData.bottom = new FormAttachment(75, 0);
		video.setLayoutData(vData);
		// SWT.EMBEDDED is what lets SWT_AWT host an AWT Frame, which is handed to the detector to
		// draw into.
		Frame frame = SWT_AWT.new_Frame(video);

		MediaLocator locator = currentDevice.getLocator();
		mDetector = new MotionDetector(locator, frame);
		frame = mDetector.getFrame();
		mDetector.setInputDeviceManager(DeviceManager);

		// LABEL FOR STATUS UPDATES
		status = new Label(shell, SWT.CENTER | SWT.SHADOW_IN);
		// FormLayout sets the real bounds, so this size is overridden; the 300-pixel width that
		// counts is lData.width below.
		status.setSize(300, 20);
		status.setText("Not Activated");

		// LABEL FOR DETECTED MOTION STATUS UPDATES
		motion = new Label(shell, SWT.CENTER | SWT.SHADOW_IN);
		motion.setText("");
		// Each detector's listener keeps its own label; after reinitialize the old detector's
		// listener still points at the disposed label, which the isDisposed check guards.
		final Label motionLabel = motion;
		mDetector.addMotionListener(new MotionListenerInterface() {
			public void motion(MotionEvent e)
			{
				// The text comes from the global MotionFlag.FLAG at the moment the event arrives,
				// not from anything carried in the event.
				final String text = MotionFlag.FLAG ? "Motion Detected" : "";
				// asyncExec queues the update on the UI thread, since SWT widgets may only be
				// touched there and the event can arrive from another thread.
				display.asyncExec(new Runnable() {
					public void run() { if(!motionLabel.isDisposed()) motionLabel.setText(text); }
				});
			}
		});

		// PUT STATUS INFORMATION JUST UNDER VIDEO COMPOSITE, LEFT ALIGNED
		FormData lData = new FormData();
		// Both labels sit 1 pixel below the video; status is fixed at 300 pixels wide, motion
		// starts 5 pixels right of it and stretches to the right edge.
		lData.top = new FormAttachment(video, 1);
		lData.width = 300;
		status.setLayoutData(lData);
		FormData mData = new FormData();
		mData.top = new FormAttachment(video, 1);
		mData.left = new FormAttachment(status, 5);
		mData.right = new FormAttachment(100, 0);
		motion.setLayoutData(mData);

		// BUTTON TO CLOSE WINDOW
		close_button = new Button(shell, SWT.PUSH);
		close_button.setText("Exit");
		// Buttons chain right to left, Exit 5 pixels in from the edge, Deactivate 5 left of Exit,
		// Activate 5 left of Deactivate, so each must be created after the neighbour it attaches
		// to.
		FormData closeData = new FormData();
		closeData.bottom = new FormAttachment(100, 0);
		closeData.right = new FormAttachment(100, -5);
		close_button.setLayoutData(closeData);

		// BUTTON TO STOP RECORDING
		stop_button = new Button(shell, SWT.PUSH);
		stop_button.setText("Deactivate");
		FormData stopData = new FormData();
		stopData.bottom = new FormAttachment(100, 0);
		stopData.right = new FormAttachment(close_button, -5);
		stop_button.setLayoutData(stopData);

		// BUTTON TO START RECORDING
		start_button = new Button(shell, SWT.PUSH);
		start_button.setText("Activate");
		FormData startData = new FormData();
		startData.bottom = new FormAttachment(100, 0);
		startData.right = new FormAttachment(stop_button, -5);
		start_button.setLayoutData(startData);
	}

	/** Cleanup the current form and reload. */
	private void reinitialize()
	{
		// The old detector is stopped and frees its camera, and its view makes way for the new one
		// that initBody builds with a new detector. The new buttons take over the old ones' listeners.
		Button[] old = { start_button, stop_button, close_button };
		mDetector.cleanup();
		video.dispose();
		status.dispose();
		motion.dispose();
		initBody();
		// Old and new arrays hold the same roles in the same order, so index i pairs old and new
		// buttons.
		Button[] now = { start_button, stop_button, close_button };
		for(int i = 0; i < old.length; i++) {
			// addSelectionListener registers its handler as an SWT.Selection listener, so copying
			// these moves the handlers from addListeners onto the new button.
			for(Listener l : old[i].getListeners(SWT.Selection)) now[i].addListener(SWT.Selection, l);
			old[i].dispose();
		}
		// Recomputes the form layout now that the children are new.
		shell.layout();
	}
	
	/** Read in the settings file and assign the proper variables. */
	private void getSettingsFile() 
	{
		String line;
		try
		{
			in = new BufferedReader(new FileReader(settingsFile));
			
			// Lines are matched by prefix and any other line is skipped; for example AUDIT=42
			// leaves 42 after replace and sets the audit cursor to 42.
			while((line = in.readLine()) != null)
			{
				if(line.startsWith("AUDIT=")) {
					int aCursor = Integer.parseInt(line.replace("AUDIT=",""));
					ConnSingleton.getInstance().setAuditCursor(aCursor);
				} if(line.startsWith("STREAM=")) {
					int sCursor = Integer.parseInt(line.replace("STREAM=",""));
					ConnSingleton.getInstance().setStreamCursor(sCursor);
				} 
			}
		}
		catch(Exception e)
		{
			// A non-numeric value makes parseInt throw, ends reading early and lands here too, so
			// the message says missing in that case as well.
			System.err.println("Init was unable to load settings: " + settingsFile + " missing.");
		}
		finally
		{
			try
			{
				// in stays null if the file failed to open; the empty catch absorbs the resulting
				// exception.
				in.close();
			} catch(Exception e) {}
		}
	}
	
	/** Set the settings file when system is shutting down, by setting the latest audit time. */
	private void setSettingsFile()
	{
		try
		{
			// false truncates the file, so only the two keys written below remain, in the format
			// getSettingsFile parses.
			out = new BufferedWriter(new FileWriter(settingsFile, false));
			out.write("AUDIT=" + ConnSingleton.getInstance().getAuditCursor());
			out.newLine();
			out.write("STREAM=" + ConnSingleton.getInstance().getStreamCursor());
		}
		catch(Exception e)
		{
			System.err.println("An error occurred while trying to save syscontrol settings.");
		}
		finally
		{
			try
			{
				// close flushes the buffered writer; without it the two lines would not reach the
				// file.
				out.close();
			} catch(Exception e) {}
		}
	}

	/** INITIALIZE TRAY AREA AND ADD IN EVENT LISTENERS. */
	private void initTray()
	{
		trayItem = new TrayItem(tray,SWT.NULL);
		// Icon paths are relative to the working directory. Both icons are loaded once, here.
		greenIcon = new Image(display,"green_icon.gif");
		redIcon = new Image(display,"red_icon.gif");
		trayItem.setToolTipText("SysControls is not activated.");
		// Starts with the inactive look: green icon and the same tooltip the stop button restores.
		trayItem.setImage(greenIcon);

		addTrayListener();
	}

	/** ADD LISTENER TO TRAY. */
	private void addTrayListener()
	{
		// Built fresh on every tray right-click, so each popup gets new items and listeners; the
		// one before is disposed then.
		trayItem.addListener(SWT.MenuDetect, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				// BUILD THE TRAY POPUP MENU
				if(trayShell != null) trayShell.dispose();
				// A hidden shell parents the popup; disposing it on the next right-click also
				// disposes the menu and its items.
				Shell s = new Shell(event.display);
				trayShell = s;
				Menu m = new Menu(s,SWT.POP_UP);
				MenuItem activate = new MenuItem(m,SWT.PUSH);
				activate.setText("Activate System");
				
				MenuItem deactivate = new MenuItem(m,SWT.PUSH);
				deactivate.setText("Deactivate System");
				
				MenuItem exitsys = new MenuItem(m,SWT.PUSH);
				exitsys.setText("Exit");
				exitsys.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event)
					{
						try
						{
							// Broadcast is stopped only while activated or recording; any
							// exception is ignored so settings are still saved.
							if(SystemState.Activated || SystemState.Recording) { 
								mDetector.stopBroadcast(); 
							} }
						catch(Exception e) {}
						
						setSettingsFile();
						System.exit(0);
					}
				});
				activate.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event)
					{
						try {
							if(SystemState.LoggedIn) {
								// Set before the event fires, as everywhere, so that listeners see the new state.
								SystemState.Activated = true;
								// The event's source is this anonymous listener, not the window.
								StateChangeEvent sce = new StateChangeEvent(this);
								SystemStateListener.fireStateEvent(sce);
								trayItem.setToolTipText("SysControls is activated!");
					    		trayItem.setImage(redIcon);
					    		// The window is minimized once armed; the tray's deactivate
					    		// restores it.
					    		shell.setMinimized(true);
					    		status.setText("Activated!");
							} else {
								status.setText("Must be logged in to activate system.");
							}
							
								} catch(Exception e) { status.setText("Error while activating: " + e.getMessage()); }
					}
				});
				
				deactivate.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event)
					{
						try {
							if(SystemState.LoggedIn) {
								// Broadcast stops before the flag is cleared and listeners are
								// told.
								mDetector.stopBroadcast();	
							
								SystemState.Activated = false;
								StateChangeEvent sce = new StateChangeEvent(this);
								SystemStateListener.fireStateEvent(sce);
								trayItem.setToolTipText("SysControls is deactivated.");
					    		trayItem.setImage(greenIcon);
					    		status.setText("Deactivated");
					    		
					    		// Restores the window and its size, since activation minimized it.
					    		shell.setMinimized(false);
					    		shell.setSize(WIDTH,HEIGHT);
							} else {
								status.setText("Must be logged in to deactivate software.");
							}							
							
								} catch(Exception e) { status.setText("Error while deactivating: " + e.getMessage());
								// The window is restored on failure too, so the error in the
								// status label can be seen.
								shell.setMinimized(false);
					    		shell.setSize(WIDTH,HEIGHT);
								}
					}
				});
				
				// A popup menu made visible without a set location opens at the pointer.
				m.setVisible(true);
			}
		});
	}

	/** INITIALIZE MENU COMPONENTS. */
	private void initMenu()
	{
		// ADD MENUBAR TO MAIN WINDOW
		menu = new Menu(shell,SWT.BAR);
		shell.setMenuBar(menu);

		// FILE DROP DOWN WITH MENU ITEMS
		file = new MenuItem(menu,SWT.CASCADE);
		// The ampersand makes F the keyboard mnemonic.
		file.setText("&File");
		file_menu = new Menu(shell,SWT.DROP_DOWN);
		file.setMenu(file_menu);

		connect = new MenuItem(file_menu,SWT.PUSH);
		connect.setText("Connect");
		exit = new MenuItem(file_menu,SWT.DROP_DOWN);
		exit.setText("Exit");

		// EDIT DROPDOWN WITH MENU ITEMS
		edit = new MenuItem(menu,SWT.CASCADE);
		edit.setText("&Edit");
		edit_menu = new Menu(shell,SWT.DROP_DOWN);
		edit.setMenu(edit_menu);

		start = new MenuItem(edit_menu,SWT.PUSH);
		start.setText("Activate System");
		stop = new MenuItem(edit_menu,SWT.PUSH);
		stop.setText("Deactivate System");
		options = new MenuItem(edit_menu,SWT.PUSH);
		options.setText("System Options");

		// VIEW DROPDOWN WITH MENU ITEMS
		view = new MenuItem(menu,SWT.CASCADE);
		view.setText("View");
		view_menu = new Menu(shell,SWT.DROP_DOWN);
		view.setMenu(view_menu);

		zoom = new MenuItem(view_menu,SWT.PUSH);
		zoom.setText("Zoom");
		resolution = new MenuItem(view_menu,SWT.PUSH);
		resolution.setText("Resolution");

		// TOOLS DROPDOWN WITH MENU ITEMS
		tools = new MenuItem(menu,SWT.CASCADE);
		tools.setText("Tools");
		tools_menu = new Menu(shell,SWT.DROP_DOWN);
		tools.setMenu(tools_menu);

		capture = new MenuItem(tools_menu,SWT.PUSH);
		capture.setText("Capture Image");
		
		new MenuItem(tools_menu,SWT.SEPARATOR);
		
		SensorsRefresh = new MenuItem(tools_menu,SWT.PUSH);
		SensorsRefresh.setText("Search For Sensors");
		Sensors = new MenuItem(tools_menu,SWT.CASCADE);
		Sensors.setText("Sensors");
		// Stays empty until Search For Sensors fills it.
		SensorsMenu = new Menu(shell,SWT.DROP_DOWN);
		Sensors.setMenu(SensorsMenu);

		help = new MenuItem(menu,SWT.CASCADE);
		help.setText("Help");
		help_menu = new Menu(shell,SWT.DROP_DOWN);
		help.setMenu(help_menu);

		about = new MenuItem(help_menu,SWT.PUSH);
		about.setText("About");
		usermanual = new MenuItem(help_menu,SWT.PUSH);
		usermanual.setText("User Manual");
	}

	/** ADD ALL EVENT LISTENERS HERE. */
	private void addListeners()
	{
		// FILE MENU LISTENERS
		connect.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e)
			{
				try
				{
					// Called on the UI thread, so syncExec runs the runnable at once and waits for
					// it.
					Display.getDefault().syncExec(new Runnable()  {  
				        @Override
				        public void run() {
				        	new ConnectPane(display);
				        }
					});
				}
				
				catch (Exception err)
				{
					System.err.println(err.getMessage());
					status.setText("Error while connecting: " + err.getMessage());
				}
			}
		});

		exit.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e)
			{
				try {
					// Unlike the tray exit, this path calls cleanup rather than stopBroadcast, and
					// errors are ignored so settings are still saved.
					if(SystemState.Activated || SystemState.Recording) { mDetector.cleanup(); } }
				catch(Exception e1) {}
				
				setSettingsFile();
				System.exit(0);
			}
		});

		// EDIT MENU LISTENERS
		start.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e)
			{
				try
				{
					if(SystemState.LoggedIn) {
						SystemState.Activated = true;
						StateChangeEvent sce = new StateChangeEvent(this);
						SystemStateListener.fireStateEvent(sce);
			    		trayItem.setToolTipText("SysControls is activated!");
			    		trayItem.setImage(redIcon);
			    		status.setText("Activated!");
			    		shell.setMinimized(true);
					} else {
						status.setText("Must be logged in to activate system.");
					}
				} catch(Exception err) { status.setText("Error while starting: " + err.getMessage()); }
			}
		});

		stop.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e)
			{
				try
				{
					if(SystemState.LoggedIn) {
						
						// Unlike the tray version, this leaves the window's size and minimized
						// state alone.
						mDetector.stopBroadcast();
						
						SystemState.Activated = false;
						StateChangeEvent sce = new StateChangeEvent(this);
						SystemStateListener.fireStateEvent(sce);
			    		trayItem.setToolTipText("SysControls is deactivated.");
			    		trayItem.setImage(greenIcon);
			    		status.setText("Deactivated");
					} else {
						status.setText("Must be logged in to deactivate software.");
					}
					
					} catch(Exception err) { status.setText("Error while stopping: " + err.getMessage()); }
			}
		});

		options.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e)
			{

			}
		});

		// VIEW MENU LISTENERS
		zoom.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e)
			{

			}
		});

		resolution.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e)
			{

			}
		});

		// TOOLS MENU LISTENERS
		/* REFRESHES THE LIST OF INPUT DEVICES AND REBUILDS THE SENSORS MENU SO THE
		 * CAMERA OUTPUT CAN BE SWITCHED.
		 */
		SensorsRefresh.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e)
			{
				// Refresh Device List
				DeviceManager.refreshDeviceList();
				// Replaces the device list the item handlers below will search.
				videoDevices = DeviceManager.getVideoDevices();
				
				// Remove old list
				SensorList.clear();
				
				// Create new MenuItems Based on Devices
				// NOTE: When manually doing it this way, it is necessary to create a new Menu object for Sensors. 
				SensorsMenu.dispose();
				// Disposing the old menu removes its items and their listeners, so refreshing
				// again never duplicates entries.
				SensorsMenu = new Menu(shell,SWT.DROP_DOWN);
				Sensors.setMenu(SensorsMenu);
				
				// One item per device, labelled with the device name; for two cameras A and B this
				// yields items A and B.
				for(int i = 0; i < videoDevices.size(); i++) {
					MenuItem temp = new MenuItem(SensorsMenu,SWT.PUSH);
					temp.setText(videoDevices.get(i).getName());
					
					temp.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event e)
						{
							// One listener body serves every item by reading the clicked item's
							// text instead of a loop index.
							MenuItem item = (MenuItem) e.widget;
							String deviceName = item.getText();
							boolean found = false;
							CaptureDeviceInfo previous = currentDevice;
							
							// Example: devices A and B with A current; clicking B matches at index
							// 1, sets currentDevice to B and rebuilds. If two devices share a
							// name, the first match wins.
							for(int i = 0; i < videoDevices.size(); i++) {
								// Matching is by the whole name. Choosing the current device finds
								// nothing, so no rebuild happens.
								if(videoDevices.get(i).getName().equals(deviceName) && 
										(!currentDevice.getName().equals(deviceName))) {
									currentDevice = videoDevices.get(i);
									found = true;
									break;
								}
							} if(found) { 
								try
								{
									reinitialize();
								} catch(Exception e1) {
									// The chosen device could not be opened: rebuild for the one before and say so.
									currentDevice = previous;
									reinitialize();
									// Set after the second rebuild so the text lands on the new
									// label, not the disposed one.
									status.setText("Error while switching sensors: " + e1.getMessage());
								}
							}
						}
					});
					// Kept in step with the menu: one entry per device, in list order.
					SensorList.add(temp);
				}
			}
		});
		
		capture.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e)
			{

			}
		});

		// HELP MENU LISTENERS
		about.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e)
			{

			}
		});

		usermanual.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e)
			{

			}
		});

		// START RECORDING
		start_button.addSelectionListener(new org.eclipse.swt.events.SelectionListener() {
			@Override
			public void widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent event) { }
			
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent event)
			{
				try {
					if(SystemState.LoggedIn) {
						SystemState.Activated = true;
						// Here this is the selection listener, so it becomes the event's source.
						StateChangeEvent sce = new StateChangeEvent(this);
						SystemStateListener.fireStateEvent(sce);
			    		trayItem.setToolTipText("SysControls is activated!");
			    		trayItem.setImage(redIcon);
			    		status.setText("Activated!");
			    		shell.setMinimized(true);
					} else {
						status.setText("Must be logged in to activate system.");
					}
				} catch(Exception e) { status.setText("Could not start system: " + e.getMessage()); }
			}
		});

		// STOP RECORDING
		stop_button.addSelectionListener(new org.eclipse.swt.events.SelectionListener() {
			@Override
			public void widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent event) { }
			
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent event)
			{	
				try {
					if(SystemState.LoggedIn) {
						mDetector.stopBroadcast();
						
						SystemState.Activated = false;
						StateChangeEvent sce = new StateChangeEvent(this);
						SystemStateListener.fireStateEvent(sce);
			    		// Restores the startup wording used by initBody and initTray, unlike the
			    		// menu and tray stop, which show Deactivated.
			    		trayItem.setToolTipText("SysControls is not activated.");
			    		trayItem.setImage(greenIcon);
			    		status.setText("Not Activated");
					} else {
						status.setText("Must be logged in to deactivate software.");
					}
					} catch(Exception e) { status.setText("Error while stopping: " + e.getMessage()); }
			}
		});
		
		// CLOSE WINDOW
		close_button.addSelectionListener(new org.eclipse.swt.events.SelectionListener() {
			@Override
			public void widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent event) { }
			
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent event)
			{
				try {
					// Activated is cleared without firing a StateChangeEvent, so listeners are not
					// told before exit.
					mDetector.stopBroadcast();
					SystemState.Activated = false;
				} catch(Exception e) { } finally { 
					// In finally so settings are saved and the process exits even when
					// stopBroadcast throws.
					setSettingsFile();
					System.exit(0); }
			}
		});
	}

	/** THE FOLLOWING RUNS THE APPLICATION */
	private void run()
	{
		// SET MAIN WINDOW
		shell.setSize(WIDTH,HEIGHT);
		// The minimum equals the initial size, so the window can never shrink below 650 by 700.
		shell.setMinimumSize(WIDTH,HEIGHT);
		shell.setText("SECAM: SysControls Client Application");

		// CREATE APPLICATION
		shell.open();
		// Standard SWT loop: sleeps when no event is waiting and ends when the shell is disposed,
		// e.g. closed from its title bar; exit handlers call System.exit first and never reach the
		// code below.
		while(!shell.isDisposed())
			if(!display.readAndDispatch())
				display.sleep();

		// STOP RECORDING IF STILL RUNNING
		try
		{
			// Runs whether or not the system was activated; errors are ignored so saving and
			// disconnecting still happen.
			mDetector.cleanup();
		} catch(Exception e) { }
		
		// SAVE TIMED SETTINGS
		setSettingsFile();
		
		// DISCONNECT JAVA CLIENT AFTER ACTIVITY STOPPED
		ConnSingleton.getInstance().disconnect();

		// Released after the detector and connection are shut down.
		display.dispose();
		System.exit(0);
	}

	/**
	 * Construction runs the whole application.
	 */
	public static void main(String[] args)
	{
		new SysControlMain();
	}
}
