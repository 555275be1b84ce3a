/*
 * STAND-IN: JMF's video capture detector for Linux (named as JMF's registry tool looks it up).
 * Constructing it detects the cameras: every subfolder of the cameras folder is one camera (see
 * stubs.media.protocol.imagefolder.DataSource), registered with CaptureDeviceManager under the
 * folder's name. The cameras folder is the system property secam.cameras, default "cameras" in the
 * working directory. Cameras detected earlier whose folder is gone are dropped.
 */
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaLocator;

import stubs.media.protocol.imagefolder.DataSource;

public class V4LAuto {
	public static final String CAMERAS = "secam.cameras";

	@SuppressWarnings("unchecked")
	public V4LAuto() {
		for (CaptureDeviceInfo info : new Vector<CaptureDeviceInfo>(CaptureDeviceManager.getDeviceList(null))) {
			if (DataSource.PROTOCOL.equals(info.getLocator().getProtocol()))
				CaptureDeviceManager.removeDevice(info);
		}
		File[] cameras = new File(System.getProperty(CAMERAS, "cameras")).listFiles(File::isDirectory);
		if (cameras == null) return;
		Arrays.sort(cameras);
		for (File camera : cameras) {
			try {
				Format[] formats = { DataSource.formatOf(camera) };
				MediaLocator locator = new MediaLocator(DataSource.PROTOCOL + ":" + camera.getAbsolutePath());
				CaptureDeviceManager.addDevice(new CaptureDeviceInfo(camera.getName(), locator, formats));
			} catch (java.io.IOException e) {
				System.err.println("Not a camera: " + e.getMessage());
			}
		}
	}
}
