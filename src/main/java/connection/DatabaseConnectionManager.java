/*
 * Holds one process-wide JDBC connection behind a lazily made singleton: connect replaces it and
 * disconnect closes it. The two cursor values are plain fields kept alongside for other code to
 * read and set.
 */
package connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The one connection to the system's MariaDB server, the host it was made to, and the two cursors
 * that syscontrols.dat saves.
 */
public class DatabaseConnectionManager {
	private static DatabaseConnectionManager instance = null;

	private Connection connection = null;
	private String host = null;
	private int auditCursor = 0;
	private int streamCursor = 0;

	protected DatabaseConnectionManager() {
	}

	/**
	 * Synchronized so two first callers cannot make two instances; ConnSingleton.getInstance
	 * resolves to this same method.
	 */
	public static synchronized DatabaseConnectionManager getInstance() {
		if (instance == null)
			instance = new DatabaseConnectionManager();
		return instance;
	}

	/**
	 * Logs in to the MariaDB server at server ("host" or "host:port") with the user's own login. A
	 * refused login throws, with the server's reason, and leaves any earlier connection as it was.
	 */
	public synchronized void connect(String server, String user, String password) throws SQLException {
		Connection opened = DriverManager.getConnection("jdbc:mariadb://" + server + "/", user, password);
		this.disconnect();
		this.connection = opened;
		// Keeps only the text before the first colon, so a port is dropped and a server name
		// without one is kept whole.
		this.host = server.split(":")[0];
	}

	/** The host of the server logged in to, where the broadcast goes. */
	public synchronized String getHost() {
		return this.host;
	}

	/**
	 * A failing close is ignored and the field is cleared either way, so a later connect starts
	 * clean.
	 */
	public synchronized void disconnect() {
		try {
			if (this.connection != null)
				this.connection.close();
		} catch (SQLException ex) {
		}
		this.connection = null;
	}

	public int getAuditCursor() {
		return this.auditCursor;
	}

	public void setAuditCursor(int auditCursor) {
		this.auditCursor = auditCursor;
	}

	public int getStreamCursor() {
		return this.streamCursor;
	}

	public void setStreamCursor(int streamCursor) {
		this.streamCursor = streamCursor;
	}
}
