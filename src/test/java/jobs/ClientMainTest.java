/*
 * Runs every window job against the client's main window class.
 */
package jobs;

public class ClientMainTest extends WindowJobs {
	protected Class<?> window() {
		return client.ClientMain.class;
	}
}
