/*
 * Owns one native session (OdxCLJStatus) and acts as head of a pool of sibling connections opened
 * with the same URL and options. open must run first: it connects, saves the URL and options, adds
 * this connection to its own pool and registers it with OdxCLJConnectionMgr, and until then every
 * call that uses checkConnection throws. Statements made by createStatement are tracked so release
 * can clear them. lockConnection and unlockConnection hand out pool members, and close releases
 * every member, this one included. Access to the pool and the statement list is synchronized on
 * those lists.
 */
package belretix.client;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public final class OdxCLJConnection
{
	private String m_url;
	private Properties m_options;
	private OdxCLJPoolArray<OdxCLJConnection> m_connections;
	private ArrayList<OdxCLJStatement> m_statements;	// reference the statements created
	private OdxCLJStatus m_status;
	private boolean m_strictCheck;

	/**
	 * m_status is null before open and after release, so this guard turns use of an unopened or
	 * released connection into an SQLException.
	 */
	private void checkConnection() throws SQLException
	{
		if(m_status == null)
			throw OdxCLJException.error(OdxCLJException.DL_MSG_CONNECTION_NOT_OPEN);
	}

	/**
	 * Any session already held is disconnected first, so a reconnect never leaves two native
	 * sessions open.
	 */
	private void connect(String url, Properties options)
		throws SQLException
	{
		trace("connect");
		if(m_status != null)
		{
			m_status.disconnect();
			m_status = null;
		}
		m_status = new OdxCLJStatus();
		m_status.connect(url, options);
	}

	protected OdxCLJConnection lockConnection()
		throws SQLException
	{
		trace("lockConnection");
		OdxCLJConnection conn = null;
		synchronized(m_connections)
		{
			// Only the pool lookup is done under the lock; connecting a new member happens outside
			// it, so a slow connect does not block other threads using the pool.
			conn = m_connections.lock();
		}
		if(conn == null)
		{
			// When lock() returns no connection, a new one is opened with the URL and options
			// saved by open, then handed to the pool with addLock.
			conn = new OdxCLJConnection();
			conn.connect(m_url, m_options);
			synchronized(m_connections)
			{
				m_connections.addLock(conn);
			}
		}
		return conn;
	}

	protected void unlockConnection(OdxCLJConnection conn)
		throws SQLException
	{
		trace("unlockConnection");
		synchronized(m_connections)
		{
			m_connections.unlock(conn);
		}
	}

	protected void freeStatement(OdxCLJStatement stmt)
	{
		trace("freeStatement");
		synchronized(m_statements)
		{
			// Removes the statement from the tracking list, so a later release does not clear it
			// again.
			m_statements.remove(stmt);
		}
	}

	protected int getEndian()
		throws SQLException
	{
		checkConnection();
		return m_status.getEndian();
	}

	protected OdxCLJStatus getStatus()
	{
		return m_status;
	}

	private void release()
		throws SQLException
	{
		trace("release");
		synchronized(m_statements)
		{
			// Each tracked statement is cleared before the list is emptied, and only then is the
			// session disconnected, so statements are finished while the session is still up.
			for(OdxCLJStatement stmt : m_statements)
				stmt.clear();
			m_statements.clear();
		}
		if(m_status != null)
		{
			m_status.disconnect();
			m_status = null;
		}
	}

	private void trace(String method)
	{
		OdxCLJTrace.print(this, method);
	}

	public OdxCLJConnection()
	{
		trace(null);
		m_connections = new OdxCLJPoolArray<OdxCLJConnection>();		// keep a list of open connections
		m_statements = new ArrayList<OdxCLJStatement>();	// keep a list of open statements
	}

	public void open(String url, Properties options, boolean strictCheck)
		throws SQLException
	{
		trace("open");
		// Connecting happens first, so if it throws nothing is stored, pooled or registered.
		connect(url, options);
		m_url = url;
		m_strictCheck = strictCheck;
		// The given options become the defaults of a new Properties, so getProperty still finds
		// them through the default lookup.
		m_options = new Properties(options);
		synchronized(m_connections)
		{
			// The head connection is itself a pool member, which is why close releases it along
			// with the others.
			m_connections.add(this);
		}
		OdxCLJConnectionMgr.register(this);
	}

	public boolean isReadOnly()
		throws SQLException
	{
		checkConnection();
		return m_status.getReadOnly();
	}
 
	public OdxCLJStatement createStatement(int type, int concurrency, boolean noThread)
		throws SQLException
	{
		trace("createStatement");
		checkConnection();
		OdxCLJStatement stmt = new OdxCLJStatement(this);
		stmt.setResultSetType(type);
		stmt.setResultSetConcurrency(concurrency);
		stmt.setNoThread(noThread);
		synchronized(m_statements)
		{
			m_statements.add(stmt);
		}
		return stmt;
	}

	public OdxCLJResultSet createResultSet(int columns)
		throws SQLException
	{
		trace("createResultSet");
		checkConnection();
		OdxCLJResultSet rs = new OdxCLJResultSet();
		// Gives an empty result set with the requested column count and zero rows.
		rs.setRowCount(0);
		rs.setColumnCount(columns);
		return rs;
	}

	public void close()
		throws SQLException
	{
		trace("close");
		// Unregisters before releasing, then releases every pool member, this one included, and
		// empties the pool; afterwards checkConnection fails on this object.
		OdxCLJConnectionMgr.unregister(this);
		synchronized(m_connections)
		{
			for(Iterator<OdxCLJConnection> iter = m_connections.iterator(); iter.hasNext();)
			{
				OdxCLJConnection conn = iter.next();
				conn.release();
			}
			m_connections.clear();
		}
	}

	public String getURL()
	{
		return m_url;
	}

	public String getUserName()
	{
		// return the user name without anything else
		return m_options != null ? m_options.getProperty("user") : "";
	}

	/**
	 * Only stores the flag; it does not touch the session.
	 */
	public void setCheck(boolean strictCheck)
	{
		m_strictCheck = strictCheck;
	}

	public boolean isStrict()
	{
		return m_strictCheck;
	}

	public String getVersion()
		throws SQLException
	{
		checkConnection();
		return m_status.getVersion();
	}

	public String getEnvironmentFile()
		throws SQLException
	{
		checkConnection();
		return m_status.getEnvironmentFile();
	}

	public OdxCLJResultSet getEnvironment()
		throws SQLException
	{
		checkConnection();
		return new OdxCLJEnvironmentInfo().initialize(m_status);
	}

	public OdxCLJResultSet getDatabases()
		throws SQLException
	{
		checkConnection();
		return new OdxCLJDatabaseInfo().initialize(m_status);
	}

	public OdxCLJResultSet getTables(
		String catalog,
		String schemaPattern,
		String tableNamePattern,
		String types[])
		throws SQLException
	{
		checkConnection();
		return new OdxCLJTableInfo().initialize(m_status, catalog, schemaPattern, tableNamePattern, types);
	}

	public OdxCLJResultSet getTableTypes()
		throws SQLException
	{
		checkConnection();
		return new OdxCLJTableTypes().initialize();
	}

	public OdxCLJResultSet getColumns(
		String catalog,
		String schemaPattern,
		String tableNamePattern,
		String columnNamePattern)
		throws SQLException
	{
		checkConnection();
		return new OdxCLJColumnInfo().initialize(m_status, catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}

	public OdxCLJResultSet getPrimaryKeys(
		String catalog,
		String schema,
		String table)
		throws SQLException
	{
		checkConnection();
		return new OdxCLJPrimaryKeys().initialize(m_status, catalog, schema, table);
	}

	public OdxCLJResultSet getIndexes(
		String catalog,
		String schema,
		String table,
		boolean unique,
		boolean approximate)
		throws SQLException
	{
		checkConnection();
		return new OdxCLJIndexInfo().initialize(m_status, catalog, schema, table, unique, approximate);
	}

	public OdxCLJResultSet getIndexComponents(
		String catalog,
		String schema,
		String table,
		String index)
		throws SQLException
	{
		checkConnection();
		return new OdxCLJIndexComponentInfo().initialize(m_status, catalog, schema, table, index);
	}

	public char parseSqlEscapeOption(String oaDatatype)
		throws SQLException
	{
		checkConnection();
		return m_status.parseSqlEscapeOption(oaDatatype);
	}
}
