/*
 * Gives the shared connection manager a second name that cannot itself be instantiated.
 */
package connection;

/**
 * The other window's name for DatabaseConnectionManager: ConnSingleton.getInstance() is the same
 * one instance.
 */
public final class ConnSingleton extends DatabaseConnectionManager
{
	private ConnSingleton() { }
}
