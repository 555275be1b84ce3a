/*
 * Runs every window job against quaravik.SysControlMain.
 */
package jobs;

public class SysControlMainTest extends WindowJobs {
	protected Class<?> window() {
		return quaravik.SysControlMain.class;
	}
}
