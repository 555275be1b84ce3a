/*
 * Fills a list of video capture devices by running JMF's detection on construction and again on
 * each refreshDeviceList.
 */
package quaravik;

import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.format.VideoFormat;

/**
 * Keeps the list of video capture devices that JMF knows.
 */
public class InputDeviceManager
{
	/** JMF's video capture detector for this platform, looked up by name as JMF's registry tool does. */
	private static final String VIDEO_DETECTOR = "V4LAuto";

	private Vector<CaptureDeviceInfo> videoDevices = new Vector<CaptureDeviceInfo>();

	/** Detects the devices, so the list is filled from the start. */
	public InputDeviceManager()
	{
		refreshDeviceList();
	}

	public Vector<CaptureDeviceInfo> getVideoDevices()
	{
		return videoDevices;
	}

	/** Runs JMF's capture device detection again and re-reads the video devices it registered. */
	@SuppressWarnings("unchecked")
	public void refreshDeviceList()
	{
		try
		{
			// Only the constructor's side effect is wanted; on failure, the devices registered
			// before are still read below.
			Class.forName(VIDEO_DETECTOR).getDeclaredConstructor().newInstance();
		}
		catch(Exception e)
		{
			System.err.println("Video capture detection failed: " + e);
		}
		// Replaces the Vector rather than filling it, so a list taken earlier from getVideoDevices
		// keeps its old contents; a VideoFormat with no encoding matches every video device.
		videoDevices = CaptureDeviceManager.getDeviceList(new VideoFormat(null));
	}
}
