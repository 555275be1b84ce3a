/*
 * STAND-IN: the installer of JMF's performance pack, run by the build (pom.xml) after compiling.
 * Like the real installer it writes JMF's registry, jmf.properties, into the folder given (the
 * classes folder, where JMF looks for it on the class path): the protocol prefix "stubs" that finds
 * the camera stand-in, and the JPEG encoder stand-in as a codec.
 */
package stubs;

import java.io.File;
import java.util.Vector;

import javax.media.PackageManager;
import javax.media.PlugInManager;

import stubs.media.codec.video.jpeg.JpegEncoder;

public class PackInstaller {
	public static final String PREFIX = "stubs";

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		// JMF commits only to a registry file it found on the class path when it started.
		new File(args[0], "jmf.properties").createNewFile();
		Vector<String> prefixes = PackageManager.getProtocolPrefixList();
		if (!prefixes.contains(PREFIX)) {
			prefixes.add(PREFIX);
			PackageManager.setProtocolPrefixList(prefixes);
			PackageManager.commitProtocolPrefixList();
		}
		PlugInManager.addPlugIn(JpegEncoder.class.getName(), JpegEncoder.INPUT, JpegEncoder.OUTPUT,
				PlugInManager.CODEC);
		PlugInManager.commit();
	}
}
