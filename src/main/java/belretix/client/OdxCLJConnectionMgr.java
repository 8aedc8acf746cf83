package belretix.client;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Registry of the open connections, so the driver can close every connection pool at once.
 */
public final class OdxCLJConnectionMgr
{
	/**
	 * Every read and write of this list synchronizes on the list itself.
	 */
	private static final ArrayList<OdxCLJConnection> m_connections = new ArrayList<OdxCLJConnection>();

	private OdxCLJConnectionMgr()
	{
	}

	protected static void register(OdxCLJConnection conn)
	{
		synchronized(m_connections)
		{
			m_connections.add(conn);
		}
	}

	protected static void unregister(OdxCLJConnection conn)
	{
		synchronized(m_connections)
		{
			// Removing a connection that was never registered, or was already removed, changes
			// nothing.
			m_connections.remove(conn);
		}
	}

	/**
	 * Closes the pooled native connections of every open connection; each close unregisters its
	 * connection, so the registry is copied first and not held while closing.
	 */
	public static void close()
		throws SQLException
	{
		OdxCLJTrace.print("OdxCLJConnectionMgr.close");
		OdxCLJConnection[] conns;
		synchronized(m_connections)
		{
			conns = m_connections.toArray(new OdxCLJConnection[0]);
		}
		// A connection registered after the copy above is not closed by this call.
		for(OdxCLJConnection conn : conns)
			conn.close();
	}
}
